/*
 * Walks the settings screens opened from MainActivity's options menu and changes one preference
 * per header through the rows and dialogs a user taps. It then restarts MainActivity to check that
 * theme, PIN lock, drawer, date format and defaults follow. The static helpers form a chain:
 * openSettings starts SettingsActivity, openHeader shows a header's PreferenceFragment, tap clicks
 * a preference's row, and choose and type answer the dialog tap opened. Other tests check the
 * default configuration page and how BaseActivity.getThemeStyle maps size and palette to a style.
 */
package com.beldetec.money.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PasswordFragment;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.DashboardFragment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens, opened from MainActivity's options menu, and the app following them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachSettingsScreenChangesWhatTheAppReads() {
        TestHost.skipWizard();
        MainActivity main = TestHost.start().get();
        SettingsActivity settings = openSettings(main);
        // The order matters because openHeader finds a header by its position in this list.
        assertEquals("[General, Security, Menu, Maintenance, Date and time, Actions, Notifications, Dashboard, Synchronization]",
                headers(settings).toString());

        PreferenceFragment general = openHeader(settings, "General");
        // Values are picked by what is stored; the summaries show the entries, so S3 "5" reads
        // "Sunset (dark)" and S2 "3" reads "Large".
        choose(general, "S3", "5");
        choose(general, "S2", "3");
        assertEquals("Sunset (dark) Large", general.findPreference("S3").getSummary() + " " + general.findPreference("S2").getSummary());

        PreferenceFragment security = openHeader(settings, "Security");
        // The PIN 4321 set here is typed later as keys four, three, two, one to unlock; its
        // summary only shows four stars.
        type(security, "S7", "4321");
        assertEquals("****", security.findPreference("S7").getSummary());

        PreferenceFragment menu = openHeader(settings, "Menu");
        // Tapping a checkbox row toggles it; S21 was on before, so it reads off now.
        tap(menu, "S21");
        assertFalse(((CheckBoxPreference) menu.findPreference("S21")).isChecked());

        PreferenceFragment dates = openHeader(settings, "Date and time");
        // This format is what the doc_date check after the restart matches.
        choose(dates, "S12", "yyyy-MM-dd HH:mm");

        PreferenceFragment actions = openHeader(settings, "Actions");
        type(actions, "S56", "60");
        assertEquals("60", actions.findPreference("S56").getSummary());

        PreferenceFragment notifications = openHeader(settings, "Notifications");
        tap(notifications, "S76");
        choose(notifications, "S78", "30");
        // Read straight from the default prefs, so the tap stored true there and not only in the
        // row.
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean("S76", false));
        assertEquals("30 minutes", notifications.findPreference("S78").getSummary());

        PreferenceFragment maintenance = openHeader(settings, "Maintenance");
        choose(maintenance, "S50", "2");
        assertEquals("National Bank of Ukraine", maintenance.findPreference("S50").getSummary());
        assertEquals("7 days", openHeader(settings, "Dashboard").findPreference("S93").getSummary());
        // S83's summary is the stored value itself, whatever it is.
        assertEquals(BaseActivity.getDefaultPrefs().getString("S83", null),
                openHeader(settings, "Synchronization").findPreference("S83").getSummary());

        // Up: MainActivity again, in a new task, with what was chosen
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Up does not return to the existing MainActivity; it starts a new one whose intent is
        // captured here.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Built from the captured intent so the new MainActivity reads the changed prefs; the
        // controller is kept to drive its lifecycle below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MainActivity again = controller.get();
        TestHost.idle();
        // S3 "5" and S2 "3" from the General screen give DarkTheme_Sunset_Large.
        assertEquals(R.style.DarkTheme_Sunset_Large, again.getThemeResId());
        // Child 1 of the flipper is shown because a PIN is now set.
        assertEquals(1, ((ViewFlipper) again.findViewById(R.id.password_flipper)).getDisplayedChild());
        assertNull(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(2));
        for (int key : new int[] {R.id.four, R.id.three, R.id.two, R.id.one}) {
            again.findViewById(key).performClick();
        }
        TestHost.idle();
        // The four keys in order unlock, and the flipper goes back to child 0.
        assertEquals(0, ((ViewFlipper) again.findViewById(R.id.password_flipper)).getDisplayedChild());
        again.findViewById(R.id.money_btn_vertical).performClick();
        TestHost.idle();
        String date = Ui.text(again, R.id.doc_date);
        // The new document's date follows S12, for example "2025-03-10 14:05".
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // back from the background, the PIN is asked again
        controller.pause().stop().restart().start().resume();
        TestHost.idle();
        assertTrue(Ui.shown(again) instanceof PasswordFragment);
        for (int key : new int[] {R.id.four, R.id.three, R.id.two, R.id.one}) {
            Ui.tap(again, key);
        }
        TestHost.idle();
        assertFalse(Ui.shown(again) instanceof PasswordFragment);
    }

    @Test
    public void defaultConfigurationSetsWhatNewDocumentsStartWith() {
        MainActivity main = Ui.startThroughWizard();
        // Menu.FIRST + 4 opens ConfigurationFragment.
        shadowOf(main).clickMenuItem(Menu.FIRST + 4);
        TestHost.idle();
        assertTrue(Ui.shown(main) instanceof ConfigurationFragment);
        View page = Ui.page(main);
        assertEquals("USD", Ui.text(main, R.id.currency));
        // The currency field shows USD and is disabled; only the operational currency can be
        // picked.
        assertFalse(page.findViewById(R.id.currency).isEnabled());
        Ui.pick(main, page.findViewById(R.id.operational_currency), "EUR");
        Ui.pick(main, page.findViewById(R.id.category), "Food");
        Ui.pick(main, page.findViewById(R.id.type), "Errand");
        ((ViewGroup) page).getChildAt(((ViewGroup) page).getChildCount() - 1).performClick();
        TestHost.idle();
        assertTrue(Ui.shown(main) instanceof DashboardFragment);
        assertEquals("EUR|Food|Errand", main.getAppPrefs().getString("K9", "") + "|"
                + main.getAppPrefs().getString("K3", "") + "|" + main.getAppPrefs().getString("K5", ""));

        // a new expense starts with the category and the currency; a new task with the type
        main.findViewById(R.id.money_btn_vertical).performClick();
        TestHost.idle();
        assertEquals("Food EUR", Ui.text(main, R.id.category) + " " + Ui.text(main, R.id.currency));
        main.onBackPressed();
        TestHost.idle();
        // Drawer item 19 leads to the page whose add item starts the new task checked below.
        TestHost.openDrawerItem(main, 19);
        shadowOf(main).clickMenuItem(R.id.add);
        TestHost.idle();
        assertEquals("Errand EUR", Ui.text(main, R.id.type) + " " + Ui.text(main, R.id.total_currency));
    }

    @Test
    public void themeChoiceFollowsPaletteAndTextSize() {
        // getThemeStyle takes size first and palette second: ("3", "7") gives Large Twilight, the
        // same order as the loop below.
        assertEquals(R.style.DarkTheme_Twilight_Large, BaseActivity.getThemeStyle("3", "7"));
        assertEquals(R.style.LightTheme_Sakura_Small, BaseActivity.getThemeStyle("1", "9"));
        assertEquals(R.style.DarkTheme_Sunset_Huge, BaseActivity.getThemeStyle("4", "5"));
        assertEquals(R.style.LightTheme_Rose_Normal, BaseActivity.getThemeStyle("2", "2"));
        // unknown or unset values: Cherry, Normal
        assertEquals(R.style.LightTheme_Cherry_Normal, BaseActivity.getThemeStyle(null, null));
        // A size of 7 and a palette of 10 are unknown, so they fall back to
        // LightTheme_Cherry_Normal.
        assertEquals(R.style.LightTheme_Cherry_Normal, BaseActivity.getThemeStyle("7", "10"));
        // each of the 9 palettes in each of the 4 sizes is a style of its own
        Set<Integer> styles = new HashSet<>();
        for (int palette = 1; palette <= 9; palette++) {
            for (int size = 1; size <= 4; size++) {
                styles.add(BaseActivity.getThemeStyle(String.valueOf(size), String.valueOf(palette)));
            }
        }
        // 9 × 4 = 36 distinct ids, so no two combinations share a style.
        assertEquals(36, styles.size());

        // a dark palette (Twilight) chosen: the settings screen gets the dark background too
        BaseActivity.getDefaultPrefs().edit().putString("S3", "7").commit();
        TestHost.skipWizard();
        MainActivity main = TestHost.start().get();
        assertTrue(BaseActivity.isDarkTheme());
        SettingsActivity settings = openSettings(main);
        // For the Twilight palette, the settings list gets the sunset_background color.
        assertEquals(main.getResources().getColor(R.color.sunset_background),
                ((ColorDrawable) settings.getListView().getBackground()).getColor());
    }

    public static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(Menu.FIRST + 3);
        // The click only records the intent; the settings activity is built from it by hand on the
        // next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static List<String> headers(SettingsActivity settings) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
            // Headers may hold a title resource instead of text, hence getTitle with the
            // resources.
            titles.add(((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).getTitle(settings.getResources()).toString());
        }
        return titles;
    }

    /** A tap on the header: its page of preferences is shown. */
    public static PreferenceFragment openHeader(SettingsActivity settings, String title) {
        int position = headers(settings).indexOf(title);
        // The position doubles as the id, and no row view is passed.
        settings.getListView().performItemClick(null, position, position);
        // Runs the pending fragment transaction now, so the new page is already in the list below.
        settings.getFragmentManager().executePendingTransactions();
        TestHost.idle();
        List<Fragment> shown = settings.getFragmentManager().getFragments();
        // The last fragment in the manager is taken as the page just shown.
        return (PreferenceFragment) shown.get(shown.size() - 1);
    }

    /** A tap on the preference's row. */
    public static void tap(PreferenceFragment page, String key) {
        Preference preference = page.findPreference(key);
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Identity comparison: the list adapter holds the fragment's own Preference objects.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                TestHost.idle();
                return;
            }
        }
        // Fails the test when the preference has no row in the visible list.
        throw new AssertionError("no row " + key);
    }

    /** Taps a list preference and, in its dialog, the entry that stands for value. */
    public static void choose(PreferenceFragment page, String key, String value) {
        tap(page, key);
        // findIndexOfValue maps the stored value to its entry position in the dialog list.
        int i = ((ListPreference) page.findPreference(key)).findIndexOfValue(value);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        TestHost.idle();
    }

    /** Taps a text preference, types into its dialog and presses OK. */
    static void type(PreferenceFragment page, String key, String text) {
        tap(page, key);
        ((EditTextPreference) page.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }
}
