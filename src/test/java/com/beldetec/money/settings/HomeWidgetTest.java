/*
 * Places both home-screen widgets with ShadowAppWidgetManager, configures each through its
 * configuration activity, and taps their buttons to check which app page opens. tap clicks a
 * widget view a given number of times, waits past the 700 ms window, then returns the next started
 * activity. open feeds that intent to a new MainActivity to see which page it shows. The main
 * widget test also buys silver through StoreTestSupport, showing that balances appear only once
 * the tier allows them.
 */
package com.beldetec.money.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.moneybalance.MoneyBalanceFragment;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.screen.JustButtonWidget;
import com.beldetec.money.screen.JustButtonWidgetConfigActivity;
import com.beldetec.money.screen.MainWidget;
import com.beldetec.money.screen.MainWidgetConfigActivity;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.transaction.OperationPagerFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/** The home-screen widgets, placed by the host (ShadowAppWidgetManager) and tapped. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

    @Test
    public void mainWidgetShowsBalancesPastItsTierCheckAndItsButtonsOpenTheAppsPages() throws Exception {
        MainActivity app = Ui.startThroughWizard("Wallet", "150");
        // Called before the widget is created, so the configuration's update broadcast reaches
        // MainWidget alone.
        deliverOnlyTo(MainWidget.class);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(MainWidget.class, R.layout.screen_widget_main);
        MainWidgetConfigActivity config = Robolectric.buildActivity(MainWidgetConfigActivity.class,
                configure(id)).setup().get();
        // Links the widget's first account slot to the Wallet account that the wizard created with
        // 150.
        Ui.pick(config, config.findViewById(R.id.account1), "Wallet");
        config.findViewById(R.id.button_save).performClick();
        TestHost.idle();
        // RESULT_OK together with finishing is the answer the host expects before it keeps the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());

        // free tier: the widget reaches its check and shows no balances; a tap opens the app plainly
        assertEquals("", TestHost.texts(host.getViewFor(id).findViewById(R.id.balance_box)));
        Intent plain = tap(host.getViewFor(id), R.id.money_operation_btn, 1);
        assertEquals(MainActivity.class.getName(), plain.getComponent().getClassName());
        // A plain launch carries no MA1 extra, unlike a tap that asks for a page.
        assertFalse(plain.hasExtra("MA1"));

        // silver bought in the store; one tap on the settings button refreshes the widget
        StoreTestSupport.grantAllPermissions(app);
        StoreTestSupport.buy(app, AppConstants.SILVER, R.id.silver_price, true);
        // One tap on configuration_btn starts nothing (null) and only refreshes the widget; two
        // taps open MainWidgetConfigActivity, as the end of the test checks.
        assertEquals(null, tap(host.getViewFor(id), R.id.configuration_btn, 1));
        // After the refresh, the box lists the Wallet label and its 150.00 USD balance, which
        // TestHost.texts joins with " | ".
        assertEquals("Wallet:  | 150.00 USD", TestHost.texts(host.getViewFor(id).findViewById(R.id.balance_box)));

        // each button opens its page of the app
        assertTrue(open(tap(host.getViewFor(id), R.id.money_operation_btn, 1)) instanceof OperationPagerFragment);
        assertTrue(open(tap(host.getViewFor(id), R.id.task_btn, 1)) instanceof TaskDocumentFragment);
        // balance_box reaches MoneyBalanceFragment on a double tap, not a single one.
        assertTrue(open(tap(host.getViewFor(id), R.id.balance_box, 2)) instanceof MoneyBalanceFragment);
        Intent settings = tap(host.getViewFor(id), R.id.configuration_btn, 2);
        assertEquals(MainWidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
        // The config intent carries the widget id back, so the config activity edits this widget.
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void justButtonWidgetOpensANewDocument() throws Exception {
        TestHost.skipWizard();
        TestHost.start();
        deliverOnlyTo(JustButtonWidget.class);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = host.createWidget(JustButtonWidget.class, R.layout.screen_widget_just_button);
        JustButtonWidgetConfigActivity config = Robolectric.buildActivity(JustButtonWidgetConfigActivity.class,
                configure(id)).setup().get();
        // The transparent-background option is chosen before saving, to cover that path of the
        // config activity.
        config.findViewById(R.id.transparent_background).performClick();
        config.findViewById(R.id.button_save).performClick();
        TestHost.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        Intent single = tap(host.getViewFor(id), R.id.money_operation_btn, 1);
        // The single-tap intent carries the widget id, and the app opens TransactionFragment from
        // it.
        assertEquals(id, single.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(open(single) instanceof TransactionFragment);
        // several taps open the app without the document
        assertFalse(tap(host.getViewFor(id), R.id.money_operation_btn, 3).hasExtra("MA1"));
    }

    /**
     * The device hands a broadcast addressed to one provider (the configuration's update) to that
     * provider only; Robolectric hands it to every receiver whose filter matches, so the other
     * widget provider is left out.
     */
    private static void deliverOnlyTo(Class<? extends AppWidgetProvider> provider) {
        // Every registered AppWidgetProvider that is not an instance of provider is unregistered;
        // receivers that are not widget providers are left alone.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(receiver.broadcastReceiver)) {
                RuntimeEnvironment.getApplication().unregisterReceiver(receiver.broadcastReceiver);
            }
        }
    }

    /** What the host sends to the configuration activity the provider names. */
    private static Intent configure(int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Taps the widget's view times within the widget's 700 ms window; the activity it starts, if any. */
    private static Intent tap(View widget, int viewId, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            widget.findViewById(viewId).performClick();
            // The main looper is idled after each click, so every tap is handled before the next
            // one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A real 900 ms sleep, 200 ms past the 700 ms window; TestHost.idle then runs whatever the
        // window's end posted.
        Thread.sleep(900);
        TestHost.idle();
        // getNextStartedActivity returns null when nothing was started, which the single-tap
        // settings check relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The app started with the intent: the page it shows. */
    private static android.support.v4.app.Fragment open(Intent intent) {
        // The intent is used as MainActivity's launch intent, so the page it shows comes from that
        // intent's extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.idle();
        return TestHost.shownPage(activity);
    }
}
