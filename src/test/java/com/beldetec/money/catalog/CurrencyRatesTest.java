/*
 * Tests currencies and their rates in three ways: entries typed into the editor and the rate
 * dialog, downloads from the menu and on app start, and each RateProvider called directly. Results
 * are read from column C4 of T4, which holds the current rate, and from T5, which holds one
 * history row per stored rate keyed by the currency id in C46. The S50 preference picks which feed
 * a download reads. The feeds are reached through the address in the RateFeedServer.SETTING system
 * property, which the download test changes for a while and then puts back.
 */
package com.beldetec.money.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.RateFeeds;
import com.beldetec.money.TestHost;
import com.beldetec.money.currency.CurrencyEditor;
import com.beldetec.money.currency.CurrencyRateDialog;
import com.beldetec.money.currency.CurrencyRateListFragment;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.rates.CbrRateProvider;
import com.beldetec.money.rates.EcbRateProvider;
import com.beldetec.money.rates.NbrbRateProvider;
import com.beldetec.money.rates.NbuRateProvider;
import com.beldetec.money.rates.RateProvider;
import com.beldetec.money.settings.SettingsTest;
import com.beldetec.money.util.AppUtils;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ratefeeds.RateFeedServer;

/** Currencies and their rate history, the rate download (by hand and on opening), and how each feed is read. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyRatesTest {

    @Rule
    public RateFeeds feeds = new RateFeeds();

    @Test
    public void addCurrencySetRateByHandAndSeeTheHistory() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1003);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Euro");
        ui.type(R.id.literal_code, "EUR");
        ui.type(R.id.rate, "1.08");
        ui.save();
        // A USD currency with rate 1.0 is present before any is added. It is the base that the
        // feeds' rates are converted to.
        assertEquals(Arrays.asList("Euro | Code EUR. Rate 1.08", "USD | Code USD. Rate 1.0"), ui.rows());

        ui.tap("Euro");
        assertTrue(ui.shown() instanceof CurrencyEditor);
        ui.type(R.id.rate, "1.09");
        ui.save();
        assertEquals("Euro | Code EUR. Rate 1.09", ui.rows().get(0));

        ui.popup("Euro", R.string.popup_rates);
        assertTrue(ui.shown() instanceof CurrencyRateListFragment);
        ui.menu(R.id.add);
        // The rate dialog is found by its class name used as the fragment tag.
        DialogFragment editor = (DialogFragment) ui.activity.getSupportFragmentManager()
                .findFragmentByTag(CurrencyRateDialog.class.getName());
        Dialog dialog = editor.getDialog();
        ((TextView) dialog.findViewById(R.id.rate)).setText("1.10");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // The history keeps every rate given, including the one typed on creation and the edited
        // one. Values are shown to five places, with an arrow after each rise.
        assertEquals(Arrays.asList("1.08000", "1.09000↑", "1.10000↑"), ui.rateRows());
        long euro = CatalogUi.id("T4", "Euro");
        // Looked up at the current time, the latest rate is the one from the dialog, 1.10.
        assertEquals("1.10", BaseFragment.findRateValue(euro, System.currentTimeMillis()));

        // an unused currency leaves the recycle bin with its rate history
        ui.open(1003);
        ui.popup("Euro", R.string.popup_delete);
        ui.trash();
        ui.clean();
        assertEquals("Recycle bin cleaned: 1 deleted, 0 skipped, 0 failed", ui.snackbar());
        // Purging the currency also removes its T5 history rows, found by the euro's id.
        assertEquals("0", TestHost.value("SELECT COUNT(*) FROM T5 WHERE C46 = ?", String.valueOf(euro)));
    }

    @Test
    public void downloadRatesFromEachFeed() throws Exception {
        CatalogUi ui = CatalogUi.start();
        ui.open(1003);
        ui.menu(R.id.add);
        ui.type(R.id.name, "Euro");
        ui.type(R.id.literal_code, "EUR");
        ui.save();
        ui.menu(R.id.add);
        ui.type(R.id.name, "Yen");
        ui.type(R.id.literal_code, "JPY");
        ui.save();
        // USD per euro from each feed: ECB's euros per dollar inverted, 1 / (1 / 1.0850)
        String[][] feeds = {{"1", "1.085"}, {"2", "1.08485"}, {"3", "1.08497"}, {"4", "1.0841"}};
        for (String[] feed : feeds) {
            // Each pass selects one feed through S50 and downloads. The stored euro rate changes
            // with the feed chosen.
            BaseActivity.getDefaultPrefs().edit().putString("S50", feed[0]).commit();
            ui.download();
            assertEquals(feed[1], TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", "EUR"));
        }
        // a feed that cannot be read is reported
        String feedsAddress = System.getProperty(RateFeedServer.SETTING);
        // Appending "/gone" sends the next download to a path that cannot be read.
        System.setProperty(RateFeedServer.SETTING, feedsAddress + "/gone");
        ui.menu(R.id.download);
        String shown = "";
        // The download finishes outside the main looper, so the test polls up to 100 times at 50
        // ms, about five seconds, idling the looper each time until an error toast appears.
        for (int i = 0; i < 100 && !shown.startsWith("ERROR"); i++) {
            Thread.sleep(50);
            TestHost.idle();
            shown = String.valueOf(TestHost.latestToast());
        }
        // The shown text is also the failure message, so a wrong toast is printed.
        assertTrue(shown, shown.startsWith("ERROR: "));
        // Puts the working address back for the steps that follow.
        System.setProperty(RateFeedServer.SETTING, feedsAddress);
        // the last feed with a yen rate, CBR, quotes 60.15 roubles per 100 yen: 0.6015 / 92.50 per yen
        assertEquals("0.0065", TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", "JPY"));
        // The euro has five history rows after the downloads.
        assertEquals("5", TestHost.value("SELECT COUNT(*) FROM T5 WHERE C46 = ?", String.valueOf(CatalogUi.id("T4", "Euro"))));
        // The list keeps the rate it last loaded until it is refreshed. After the refresh it shows
        // the rate from the last feed in the loop.
        ui.menu(R.id.refresh);
        assertEquals("Euro | Code EUR. Rate 1.0841", ui.rows().get(0));

        // updated once a day on opening the app, from ECB: a day after the last update
        PreferenceFragment maintenance = SettingsTest.openHeader(SettingsTest.openSettings(ui.activity), "Maintenance");
        SettingsTest.choose(maintenance, "S50", "1");
        SettingsTest.choose(maintenance, "S74", "2");
        // S51 is set to the start of yesterday, so the check on opening sees a day has passed.
        BaseActivity.getDefaultPrefs().edit().putLong("S51", AppUtils.addDays(AppUtils.startOfDay(System.currentTimeMillis()), -1)).commit();
        // awaitRates gets the earlier S88 value to wait against.
        long before = BaseActivity.getDefaultPrefs().getLong("S88", 0L);
        Robolectric.buildActivity(MainActivity.class).setup();
        CatalogUi.awaitRates(before);
        assertEquals("1.085", TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", "EUR"));
        // The automatic update records exactly one T28 row with the AUTOUPDATE_RATES action.
        assertEquals("1", TestHost.value("SELECT COUNT(*) FROM T28 WHERE L20 = ?", NotificationAction.AUTOUPDATE_RATES.getValue()));
    }

    @Test
    public void eachFeedIsReadInItsOwnFormatAndConvertedToTheBaseCurrency() throws Exception {
        MainActivity activity = CatalogUi.start().activity;
        // Inserts six currencies straight into T4 with rate 1, so each provider finds them through
        // getOtherCurrencies.
        for (String code : new String[] {"EUR", "GBP", "UAH", "RUB", "BYN", "PLN"}) {
            ContentValues row = new ContentValues();
            row.put("C8", code);
            row.put("C2", code);
            row.put("C4", "1");
            HandyApplication.getDatabase().getWritableDatabase().insert("T4", null, row);
        }
        // base in the feed's own currency: values as given (NBU by element, NBRB per Cur_Scale units)
        assertEquals(4, fetch(new NbuRateProvider(activity), "UAH"));
        assertRates("USD", "41.25", "EUR", "44.75", "GBP", "52.1", "PLN", "10.38");
        assertEquals(4, fetch(new NbrbRateProvider(activity), "BYN"));
        assertRates("USD", "3.2757", "EUR", "3.5512", "RUB", "0.03541", "PLN", "0.8215");
        // another base: divided by the feed's value for it, the feed's own currency gets its
        // inverse, both kept to 5 places. CBR writes decimal commas; ECB gives attributes, in
        // units per euro, which are inverted first.
        assertEquals(2, fetch(new CbrRateProvider(activity), "EUR"));
        assertRates("USD", "0.92168", "RUB", "0.00996");
        assertEquals(3, fetch(new EcbRateProvider(activity), "USD"));
        // Under a dollar base, the euro gets the inverse of the feed's euros per dollar.
        assertRates("GBP", "1.28402", "PLN", "0.25174", "EUR", "1.085");
        // unchanged rates are not stored again; a base the feed lacks stores nothing
        assertEquals(0, fetch(new EcbRateProvider(activity), "USD"));
        // A base missing from the feed yields 0 and leaves the rates from the earlier CBR fetch in
        // place, as the RUB check shows.
        assertEquals(0, fetch(new CbrRateProvider(activity), "PLN"));
        assertEquals("0.00996", TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", "RUB"));
    }

    private static int fetch(RateProvider provider, String base) throws Exception {
        // Fetches every currency other than the base, passing true as both flags, and returns the
        // provider's count of stored rates.
        return provider.fetchRates(BaseFragment.getOtherCurrencies(base, true), base, true);
    }

    /**
     * The arguments alternate code and expected rate. The code doubles as the assertion message,
     * so a failure names the currency.
     */
    private static void assertRates(String... codeAndRate) {
        for (int i = 0; i < codeAndRate.length; i += 2) {
            assertEquals(codeAndRate[i], codeAndRate[i + 1],
                    TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", codeAndRate[i]));
        }
    }
}
