/*
 * Robolectric tests that run each Maintenance tool through its button. Both tests load the same
 * small dump, DUMP, built from rate() and doc() blocks, through the gzip migration. They then tap
 * the tools in turn with tool(), which confirms and waits for the background work. The first test
 * checks statistics, recalculation, currency renaming, and filling and shrinking rates. The second
 * checks sign-out, the study and permission resets, device detach and the cleaning tools. The
 * order inside each test matters, because later tools act on what earlier ones left, and clean_all
 * comes last because it sends the app back to the wizard.
 */
package com.beldetec.money.migration;

import static com.beldetec.money.migration.MigrationUi.count;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.wizard.WizardGreetingFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The maintenance tools, each from its button on the Maintenance page. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Two currencies, one account in each, three euro-to-dollar rates of 1.1, and two expenses:
     * -5000 on the euro account 52 and -2000 on the dollar account 50.
     */
    private static final String DUMP = "$ENTITY:currency\n_id:1\nname:USD\n$$\n$ENTITY:currency\n_id:2\nname:EUR\n$$\n"
            + "$ENTITY:account\n_id:50\ntitle:Purse\ncurrency_id:1\nis_active:1\n$$\n"
            + "$ENTITY:account\n_id:52\ntitle:Euro card\ncurrency_id:2\nis_active:1\n$$\n"
            + rate(1704067200000L) + rate(1706745600000L) + rate(1709251200000L)
            + doc(200, 52, -5000, 1705276800000L) + doc(201, 50, -2000, 1705708800000L);

    private static String rate(long date) {
        // Each entity is a block opened by $ENTITY and closed by $$. This block is a rate from
        // currency 2 to currency 1.
        return "$ENTITY:currency_exchange_rate\nfrom_currency_id:2\nto_currency_id:1\nrate_date:" + date + "\nrate:1.1\n$$\n";
    }

    private static String doc(int id, int account, int amount, long date) {
        // from_amount is in minor units, so -5000 is read as 5000 in the postings below and the
        // imported note is n plus the id.
        return "$ENTITY:transactions\n_id:" + id + "\nfrom_account_id:" + account + "\nto_account_id:0\nfrom_amount:" + amount
                + "\ncategory_id:0\ndatetime:" + date + "\nnote:n" + id + "\nis_template:0\nparent_id:0\n$$\n";
    }

    /** Taps a tool's button, says yes, and waits for the work it starts: its progress dialog is gone. */
    private static void tool(MainActivity activity, int buttonId) throws InterruptedException {
        MigrationUi.view(activity, buttonId).performClick();
        // awaitWorkers runs confirm and waits, so the dialog check that follows sees the finished
        // state.
        MigrationUi.awaitWorkers(MigrationUi::confirm);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statisticsRecalculationCurrencyAndRateToolsDoTheirWork() throws Exception {
        MainActivity activity = MigrationImportTest.startWithUsdBase();
        MigrationUi.migrate(activity, R.id.financisto_migration, MigrationUi.gzip(MigrationUi.folder(), "f.backup", DUMP));
        activity = TestHost.start().get();
        MigrationUi.menu(activity, MigrationUi.MENU_MAINTENANCE);
        String statistics = ((TextView) MigrationUi.view(activity, R.id.qty_statistics)).getText().toString();
        // The assertion message is the whole statistics text, so a failure shows what was actually
        // listed.
        assertTrue(statistics, statistics.contains("\nCurrency: 2/5\nAccount: 3\nCategory: 3\nParty: 0\nTransaction: 2/0\n"));

        String postings = "SELECT group_concat(x) FROM (SELECT L7||':'||C46||':'||L10||':'||L18 AS x FROM T23 ORDER BY L7)";
        // Each posting is L7, C46, L10 and L18. The euro document 200 of 5000 gives 5500 at the
        // 1.1 rate, and the dollar document 201 keeps 2000.
        assertEquals("200:2:5000:5500,201:1:2000:2000", value(postings));
        tool(activity, R.id.recalculate_all);
        // Recalculation must reproduce exactly the values the migration stored.
        assertEquals("200:2:5000:5500,201:1:2000:2000", value(postings));
        assertEquals(2, count("SELECT COUNT(*) FROM T14 WHERE L22 = 1 AND C24 = 0"));
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.done_successfully)));

        tool(activity, R.id.rename_currency);
        // Renaming replaces both codes with their symbols, and also updates the K7 preference.
        assertEquals("US$,€", value("SELECT group_concat(C8) FROM (SELECT C8 FROM T4 ORDER BY id)"));
        assertEquals("US$", activity.getAppPrefs().getString("K7", null));

        // fill: goes through the days with euro postings and no rate of their own, and ends
        String rates = "SELECT group_concat(C25) FROM (SELECT C25 FROM T5 WHERE C46 = 2 AND C25 < 1750000000000 ORDER BY C25)";
        tool(activity, R.id.fill_currency_rates);
        // Below the bound, only the three dumped rates remain, so fill added none in that range.
        assertEquals("1704067200000,1706745600000,1709251200000", value(rates));
        // shrink: a rate goes when no posting in its currency falls between it and the next one
        tool(activity, R.id.shrink_currency_rates);
        // The middle rate goes because no euro posting lies between 1706745600000 and
        // 1709251200000. The first rate stays because posting 1705276800000 follows it.
        assertEquals("1704067200000,1709251200000", value(rates));
    }

    @Test
    public void cleaningAndResetToolsDoTheirWork() throws Exception {
        MainActivity activity = MigrationImportTest.startWithUsdBase();
        MigrationUi.migrate(activity, R.id.financisto_migration, MigrationUi.gzip(MigrationUi.folder(), "f.backup", DUMP));
        MigrationUi.addProject(activity, "Old");
        MigrationUi.deleteProject(activity, "Old");
        // The L36 value is kept so it can be compared after detach.
        String device = value("SELECT L36 FROM T26 WHERE id = 1");
        // signed in to Google through the Drive backup (Backup, Upload, pick the account)
        MigrationUi.buyPlatinum(activity);
        MigrationUi.menu(activity, MigrationUi.MENU_BACKUP);
        MigrationUi.tapAndAwait(activity, R.id.button_upload);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        final MainActivity main = activity;
        // The sign-in result is delivered inside awaitWorkers, so any work it starts has finished
        // before the account is read.
        MigrationUi.awaitWorkers(() -> shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com")));
        assertEquals("me@example.com", GoogleSignIn.getLastSignedInAccount(activity).getEmail());
        MigrationUi.menu(activity, MigrationUi.MENU_MAINTENANCE);

        tool(activity, R.id.log_out);
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(activity));
        // Log out clears the Google account, empties S4 and resets the account line in the drawer
        // header.
        assertEquals("", BaseActivity.getDefaultPrefs().getString("S4", null));
        assertEquals(activity.getString(R.string.account_not_selected), ((TextView) ((NavigationView) activity.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.logged_in_account)).getText().toString());

        tool(activity, R.id.show_study);
        for (String key : new String[] {"B86", "B88", "B89"}) {
            // The default of true makes a missing key fail, so each flag must really be stored as
            // false.
            assertFalse(BaseActivity.getDefaultPrefs().getBoolean(key, true));
        }
        // the notice about notification access, muted in the feed, is listed again
        String access = "SELECT COUNT(*) FROM T28 WHERE L76 = '" + Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS + "'";
        // Muting the notification-access notice from its popup removes its T28 row, so
        // force_permission can be seen putting it back.
        MigrationUi.noticeMenu(activity, value("SELECT C8 FROM T28 WHERE L76 = ?", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                R.id.popup_not_disturb);
        assertEquals(0, count(access));
        MigrationUi.menu(activity, MigrationUi.MENU_MAINTENANCE);
        tool(activity, R.id.force_permission);
        // force_permission empties I48 and restores the notice row.
        assertEquals("", BaseActivity.getDefaultPrefs().getString("I48", null));
        assertEquals(1, count(access));

        tool(activity, R.id.detach_device);
        // Detach gives row 1 of T26 a new L36.
        assertNotEquals(device, value("SELECT L36 FROM T26 WHERE id = 1"));

        tool(activity, R.id.clean_trash);
        // The count after the dash is the one project deleted just before.
        assertTrue(MigrationUi.snackbars(activity).contains(activity.getString(R.string.done_successfully) + " - 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM T24 WHERE C8 = 'Old'"));

        tool(activity, R.id.clean_operations);
        // Documents and postings are gone, but accounts stay.
        assertEquals(0, count("SELECT COUNT(*) FROM T14") + count("SELECT COUNT(*) FROM T23"));
        assertEquals(1, count("SELECT COUNT(*) FROM T2 WHERE C8 = 'Purse'"));

        tool(activity, R.id.clean_all);
        // clean_all removes even the accounts, returns to the wizard greeting and puts the default
        // name back in T27.
        assertTrue(MigrationUi.page(activity) instanceof WizardGreetingFragment);
        assertEquals(0, count("SELECT COUNT(*) FROM T2"));
        assertEquals("HandyMoney", value("SELECT C8 FROM T27 WHERE id = 1"));
    }
}
