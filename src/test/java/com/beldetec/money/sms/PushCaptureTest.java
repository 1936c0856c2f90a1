/*
 * Tests the capture of other apps' notifications and the import of captured pushes. Fake apps are
 * installed into Robolectric's package manager, NotificationService is built directly, and pushes
 * reach it through onNotificationPosted as the system would deliver them. The monitor page, the
 * filter dialog and the template editor are driven through menu clicks and view lookups. The first
 * test follows a push from the chosen app into storage and the edit page, and shows that no
 * document appears without the paid tier. The second uses a stored push as a template sample and
 * checks one document per push only after the PLATINUM purchase.
 */
package com.beldetec.money.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.catalog.sms.PushParsingDialog;
import com.beldetec.money.notification.NotificationService;
import com.beldetec.money.notification2.AppFilterDialog;
import com.beldetec.money.notification2.NotificationEditFragment;
import com.beldetec.money.notification2.NotificationMonitorFragment;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push capture (drawer 1103) and the import of captured pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushCaptureTest {

    /**
     * Matches pushTemplate: account marker *1111, category word SHOP, and the amount 12.50 before
     * USD.
     */
    static final String PUSH = "Card *1111 Purchase 12.50 USD SHOP";

    @Before
    public void freshProcess() {
        // Without this, the database helper kept from an earlier test would still hold its rows.
        SmsHost.freshProcess();
    }

    @Test
    public void monitorCapturesTheChosenAppsNotificationsAndImportStopsAtTheTierCheck() {
        install("com.bank.app", "My Bank");
        install("com.chat.app", "Chat");
        // The bank push template exists before the activity starts, so captured pushes can match
        // it even though documents stay blocked.
        pushTemplate(SmsHost.userData());
        MainActivity activity = TestHost.start().get();
        TestHost.openDrawerItem(activity, 1103);
        assertTrue(TestHost.shownPage(activity) instanceof NotificationMonitorFragment);
        assertEquals("Not monitoring", text(activity, R.id.monitoring_status));
        assertEquals("No app to monitor", text(activity, R.id.monitoring_app));

        shadowOf(activity).clickMenuItem(R.id.application_filter);
        TestHost.idle();
        AlertDialog filter = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AppFilterDialog.class.getName())).getDialog();
        ListView apps = filter.getListView();
        // Clicks every entry labelled My Bank, the label install set; Chat stays unchecked.
        for (int i = 0; i < apps.getCount(); i++) {
            if ("My Bank".equals(apps.getItemAtPosition(i))) {
                shadowOf(apps).performItemClick(i);
            }
        }
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals("My Bank\n", text(activity, R.id.monitoring_app));

        shadowOf(activity).clickMenuItem(R.id.activate);
        // activate asks for the listener, and systemStartsListener plays the system's part and
        // returns the running service.
        NotificationService service = systemStartsListener(activity);
        assertEquals("Monitoring", text(activity, R.id.monitoring_status));
        service.onNotificationPosted(post("com.bank.app", 7, "My Bank", PUSH));
        // Chat was not chosen in the filter, so its push is not kept, and later only one stored
        // push exists.
        service.onNotificationPosted(post("com.chat.app", 8, "Ann", "Hi"));
        // the push template matches, but push import needs tier 28
        assertEquals(0, SmsHost.count("SELECT id FROM T14"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        TestHost.idle();
        // Opens the My Bank entry, then twice the last row, reaching the list whose My Bank row
        // shows the push text followed by its title.
        SmsHost.openListRow(TestHost.shownPage(activity), "My Bank");
        openLastRow(activity);
        openLastRow(activity);
        assertEquals(PUSH + " My Bank", SmsHost.rowDetails(TestHost.shownPage(activity), "My Bank"));
        SmsHost.openListRow(TestHost.shownPage(activity), "My Bank");
        assertTrue(TestHost.shownPage(activity) instanceof NotificationEditFragment);
        assertEquals("com.bank.app", text(activity, R.id.app_package));
        assertEquals("7", text(activity, R.id.notification_id));
        ((EditText) activity.findViewById(R.id.comment)).setText(PUSH + " (checked)");
        // On save the edited comment lands in L23, with the package in M46 and the id 7 in M45, as
        // the query below checks.
        SmsHost.click(activity.findViewById(R.id.save));
        assertEquals(1, SmsHost.count("SELECT id FROM T38 WHERE C17 = 0"));
        assertEquals(1, SmsHost.count("SELECT id FROM T38 WHERE L23 = ? AND M46 = ? AND M45 = 7",
                PUSH + " (checked)", "com.bank.app"));

        // After save_notifications is clicked, a new bank push with id 9 leaves the count of C17 =
        // 0 rows at one.
        shadowOf(activity).clickMenuItem(R.id.save_notifications);
        service.onNotificationPosted(post("com.bank.app", 9, "My Bank", "Card *1111 Purchase 1.00 USD SHOP"));
        assertEquals(1, SmsHost.count("SELECT id FROM T38 WHERE C17 = 0"));
    }

    @Test
    public void capturedPushesServeAsTemplateSamplesAndImportPastTier28() {
        install("com.bank.app", "My Bank");
        long[] ids = SmsHost.userData();
        pushTemplate(ids);
        // The monitored app is preset in the default prefs under I44, rather than picked in the
        // filter dialog as in the first test.
        BaseActivity.getDefaultPrefs().edit().putString("I44", "com.bank.app;-;'My Bank;:;'").commit();
        MainActivity activity = TestHost.start().get();
        // Built without a start intent; the push it receives is what the template editor later
        // offers as a sample.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(post("com.bank.app", 7, "My Bank", PUSH));

        TestHost.openDrawerItem(activity, 1102);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        // Page 1 of the editor's pager holds the data source spinner, and choosing entry 1 fills
        // the sms field with the captured push, text then title.
        View page = TestHost.shownPage(activity).getView();
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(1);
        TestHost.idle();
        ((Spinner) page.findViewById(R.id.data_source)).setSelection(1);
        TestHost.idle();
        assertEquals(PUSH + " My Bank", ((EditText) page.findViewById(R.id.sms)).getText().toString());
        // Back leaves the editor so the list's reload_push menu item is reachable.
        activity.onBackPressed();
        TestHost.idle();

        // Before any purchase, the re-parse only shows the paid-feature message.
        assertEquals("This is a paid feature", reparsePushes(activity));
        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.PLATINUM, R.id.platinum_price, true);
        // Reopens drawer item 1102 so its reload_push item is there after the purchase.
        TestHost.openDrawerItem(activity, 1102);
        assertEquals("1 new documents created", reparsePushes(activity));
        // A second re-parse of the same push creates nothing: each push yields at most one
        // document.
        assertEquals("0 new documents created", reparsePushes(activity));
        // A push arriving after the purchase is imported on arrival, without a re-parse, as the
        // 30.00 check shows.
        service.onNotificationPosted(post("com.bank.app", 9, "My Bank", "Card *1111 Purchase 30.00 USD SHOP"));
        String docs = "SELECT id FROM T14 WHERE C74 = 'B' AND L10 = ? AND C75 = ? AND C26 = ? AND C46 = ?";
        for (String amount : new String[] {"12.50", "30.00"}) {
            // Each amount must map to exactly one B document carrying the template's account
            // ids[1], category ids[2] and currency ids[0].
            assertEquals(1, SmsHost.count(docs, amount, String.valueOf(ids[1]), String.valueOf(ids[2]), String.valueOf(ids[0])));
        }
    }

    /**
     * Runs reload_push, confirms PushParsingDialog (found by its class-name tag) with the positive
     * button, and returns the snackbar text, or null when none shows.
     */
    private static String reparsePushes(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.reload_push);
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PushParsingDialog.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        return SmsImportTest.snackbar(activity);
    }

    /** An active push template of the bank app (data source P), as the editor saves one. */
    private static void pushTemplate(long[] ids) {
        // ids comes from SmsHost.userData in the order currency, account, category; L59 names the
        // bank package that post uses.
        SmsHost.insert("T29", "C8", "bank push", "L59", "com.bank.app", "L63", "*1111", "C75", String.valueOf(ids[1]),
                "L62", "SHOP", "C26", String.valueOf(ids[2]), "L61", "USD", "C46", String.valueOf(ids[0]),
                "L27", "1", "L12", "B", "M48", "P", "L20", "B");
    }

    /** The system binds the listener the app asked for and reports it running. */
    private static NotificationService systemStartsListener(MainActivity activity) {
        // Reads the service that activate started off the application's started-service queue; the
        // assertion fails if it is another service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();
        // Once the service is listed as running in the shadow ActivityManager, the page shows
        // Monitoring, as the caller asserts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        TestHost.idle();
        return service;
    }

    private static void openLastRow(MainActivity activity) {
        RecyclerView rows = TestHost.shownPage(activity).getView().findViewById(R.id.item_list);
        // Clicks the last laid-out row; with no rows attached, getChildAt returns null and the
        // click throws NullPointerException.
        SmsHost.click(rows.getChildAt(rows.getChildCount() - 1));
    }

    private static String text(MainActivity activity, int id) {
        // Searches the whole activity, not only the shown page; fails if the id is missing or is
        // not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the name the filter dialog lists and the monitor page shows.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A notification as the system hands it to a listener. */
    static StatusBarNotification post(String pkg, int id, String title, String text) {
        // Title and text set here are what the captured row shows later, text first and then
        // title.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.star_on).build();
        // Tag and override group key are null, uid and pid are 0, the user is this process's, and
        // the post time is now.
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }
}
