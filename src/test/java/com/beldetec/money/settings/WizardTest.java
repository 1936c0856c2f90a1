/*
 * Walks a fresh install through every page of the first-run wizard with the Ui helpers, asserting
 * at each step which page is shown and what it offers. It then reads back what the wizard stored:
 * the app and default preferences, the opening-balance document, the EUR currency row and the
 * dashboard text. The RateFeeds rule is in force for the whole run, and the rate asserted on the
 * rates page is the feed figure noted there.
 */
package com.beldetec.money.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.RateFeeds;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.wizard.WizardBalanceFragment;
import com.beldetec.money.wizard.WizardCategoryFragment;
import com.beldetec.money.wizard.WizardCurrencyFragment;
import com.beldetec.money.wizard.WizardFinalFragment;
import com.beldetec.money.wizard.WizardGreetingFragment;
import com.beldetec.money.wizard.WizardModesFragment;
import com.beldetec.money.wizard.WizardRatesFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first-run wizard on a fresh install, step by step, ending on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Rule
    public RateFeeds feeds = new RateFeeds();

    @Test
    public void freshInstallWalksTheWizardAndEndsOnTheDashboardWithTheChoices() throws Exception {
        MainActivity activity = TestHost.start().get();
        assertTrue(Ui.shown(activity) instanceof WizardGreetingFragment);
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardCurrencyFragment);
        // Before it is applied, the proposal names the locale's currency, USD.
        assertEquals("USD - " + activity.getString(R.string.currency_proposal_txt), Ui.text(activity, R.id.currency_proposal));
        Ui.tap(activity, R.id.currency_proposal_apply);
        // Applying the proposal sets USD, and EUR is then picked in the operational_currency box;
        // at the end K7 holds USD and K9 holds EUR.
        Ui.pick(activity, Ui.page(activity).findViewById(R.id.operational_currency), "EUR");
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardRatesFragment);
        Ui.tap(activity, R.id.button_update);
        LinearLayout log = Ui.page(activity).findViewById(R.id.logs);
        // The update finishes after the click returns, so the log is polled up to 100 times at 50
        // ms, about 5 s, idling each round; if nothing arrived, the assertion below fails.
        for (int i = 0; i < 100 && log.getChildCount() == 0; i++) {
            Thread.sleep(50);
            TestHost.idle();
        }
        // the ECB feed (1 EUR = 1.0850 USD): USD per euro for base USD
        assertEquals("EUR - USD -> 1.08500", TestHost.texts(log));
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardCategoryFragment);
        assertEquals("Others", Ui.text(activity, R.id.category));
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardBalanceFragment);
        // Same row layout as in Ui.startThroughWizard: the select box is child 0, and the amount
        // field sits inside child 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) Ui.page(activity).findViewById(R.id.content)).getChildAt(0);
        Ui.pick(activity, (TextView) row.getChildAt(0), "Wallet");
        ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).setText("150");
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardModesFragment);
        Ui.tap(activity, R.id.radio_expert);
        Ui.tap(activity, R.id.next_page);

        assertTrue(Ui.shown(activity) instanceof WizardFinalFragment);
        Ui.tap(activity, R.id.next_page);
        assertTrue(Ui.shown(activity) instanceof DashboardFragment);

        SharedPreferences app = activity.getAppPrefs();
        // K7 gets the applied proposal, K9 the picked currency, and K3 the category shown on the
        // category page.
        assertTrue(app.getBoolean("K22", false));
        assertEquals("USD", app.getString("K7", null));
        assertEquals("EUR", app.getString("K9", null));
        assertEquals("Others", app.getString("K3", null));
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean("S32", false));
        // The first row for the account named Wallet, with its L10 and C74 joined by '|', must
        // read 150|C: the amount typed on the balance page.
        assertEquals("150|C", TestHost.value("SELECT L10 || '|' || C74 FROM T14 t JOIN T2 a ON a.id = t.C75 WHERE a.C8 = ?", "Wallet"));
        // The EUR row's C4 keeps 1.085, the figure the rates page logged as 1.08500.
        assertEquals("1.085", TestHost.value("SELECT C4 FROM T4 WHERE C2 = ?", "EUR"));
        // The dashboard's texts come back joined by ' | '; passing screen as the assertion message
        // prints everything shown if a check fails.
        String screen = TestHost.texts(Ui.page(activity));
        assertTrue(screen, screen.contains("Finance balance | Menu | Total | 150.00 EUR"));
        assertTrue(screen, screen.contains("Currency rates | Menu | EUR - USD | 1.08500"));
    }
}
