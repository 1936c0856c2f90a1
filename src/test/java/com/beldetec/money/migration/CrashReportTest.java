/*
 * Checks that an uncaught error on a worker thread is handled by the app's `CrashHandler`. The
 * handler logs a row in the T28 feed, writes the trace to a log file in external storage, and
 * starts an email chooser from the application. The test installs a fresh `CrashHandler` and
 * starts a failing thread, blocking the process exit the handler asks for with a
 * `SecurityManager`. It then checks the feed row, the file, the email text and the notice that
 * sends the report again. The `SecurityManager` is removed in a `finally` block once the thread
 * has ended.
 */
package com.beldetec.money.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.StoreTestSupport;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught error is logged in the feed, written to the log file and offered by email. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void anUncaughtErrorIsLoggedWrittenAndOfferedForSending() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        StoreTestSupport.grantAllPermissions(activity);
        // `AppRule` recorded the handler present when the test began, which must be the app's
        // `CrashHandler`.
        assertTrue(app.installed instanceof CrashHandler);

        // The same handler the app installs, without the previous tests' handlers behind it; it
        // ends the process when done, which the test turns into an exception.
        HandyApplication application = (HandyApplication) RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(application));
        SecurityManager previous = System.getSecurityManager();
        // `checkExit` turns the handler's process exit into an exception. The empty
        // `checkPermission` lets every other operation through, including putting the previous
        // manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("no exit in a test");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            failing.start();
            // The join is bounded at 10 seconds, so a handler that never returns cannot hang the
            // test.
            failing.join(10000);
        } finally {
            System.setSecurityManager(previous);
        }
        TestHost.idle();

        // The feed row of type `O` holds the handler's text followed by the exception class and
        // message.
        assertEquals(1, MigrationUi.count("SELECT COUNT(*) FROM T28 WHERE L20 = 'O' AND L76 LIKE ?",
                "ERROR HANDLER%IllegalStateException: boom%"));
        File file = new File(Environment.getExternalStorageDirectory(), "handy_money_crash_log.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("IllegalStateException: boom"));
        // The chooser is started from the application, not the activity, since the handler holds
        // only the application.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("crash-reports@mail.example", email.getData().getSchemeSpecificPart());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        // Acting on the error notice in the feed offers the same report for sending again.
        MigrationUi.actOnNotice(activity, activity.getString(R.string.error_occurred));
        Intent again = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("crash-reports@mail.example", again.getData().getSchemeSpecificPart());
        assertTrue(again.getStringExtra(Intent.EXTRA_TEXT).contains("Exception"));
    }
}
