/*
 * Installs nothing itself: an instance reports a crash and then passes it on to the handler that
 * was the default when the instance was built, before ending the process. uncaughtException starts
 * reportCrash on a new Looper thread, waits three seconds, starts the earlier default handler on a
 * second Looper thread, and waits one more second. Its finally block then calls System.exit(0).
 * reportCrash always shows a toast. Outside an emulator it also logs to the database, opens a mail
 * chooser holding the stack trace through sendCrashReport, and writes the trace to external
 * storage when write permission is held.
 */
package com.beldetec.money.migration;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Read once in the constructor, so uncaughtException can hand the crash to the handler that
     * was the default before this object existed.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final HandyApplication application;

    public CrashHandler(HandyApplication application)
    {
        this.application = application;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Builds a mailto intent and opens it through a chooser. The subject carries the app version,
     * the API level and the current time, and the body carries device info, the package name and
     * the given error text. FLAG_ACTIVITY_NEW_TASK is required because the activity is started
     * from the application context rather than from an activity.
     */
    public static void sendCrashReport(HandyApplication application, String error)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "crash-reports@mail.example", null));

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", AppUtils.getCurrentLocale());
        Date currentDate = new Date(System.currentTimeMillis());

        String subject = "HM Crash Report, Version: " + HandyApplication.getVersionName() + ", API: " + Build.VERSION.SDK_INT + ", " + formatter.format(currentDate);
        String message = "Dear Example Ledger team, \n\n " + HandyApplication.getDeviceInfo() + "\n\n" + application.getPackageName() + "\n" + error;

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        Intent intent = Intent.createChooser(emailIntent, "Crash Report. Please.");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        application.startActivity(intent);
    }

    private void reportCrash(Thread thread, Throwable ex)
    {
        // Shown on every path. This works only because the caller runs this method on a thread
        // that has a prepared Looper, which Toast needs.
        Toast.makeText(application.getApplicationContext(), application.getString(R.string.crash_toast_text) + " - " + ex.getMessage(), Toast.LENGTH_LONG).show();

        // On an emulator the trace goes only to standard error, with no database entry, no mail
        // and no file.
        if (HandyApplication.isEmulator()) {
            ex.printStackTrace();
        }
        else {
            try {
                BaseActivity.logErrorToDatabase(application.getApplicationContext(), ex, "ERROR HANDLER");

                StringWriter stackTrace = new StringWriter();
                ex.printStackTrace(new PrintWriter(stackTrace));
                sendCrashReport(application, stackTrace.toString());

                // Without write permission the file step below is skipped; the database log and
                // the mail chooser have already been handled by then.
                if (!AppUtils.hasPermission(HandyApplication.getAppContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }
            catch (Exception e) {
                // Any failure while logging or sending ends the report here with a second toast,
                // so the file is not written either.
                Toast.makeText(application.getApplicationContext(), "MOTHER ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                String sExternalStorageDir = Environment.getExternalStorageDirectory().getPath();
                File logFile = new File(sExternalStorageDir + "/handy_money_crash_log.txt");

                // When a missing file cannot be created, this is turned into an exception, which
                // the empty catch below swallows like every other failure of this step.
                if (!logFile.exists() && !logFile.createNewFile()) {
                    throw new RuntimeException(application.getApplicationContext().getString(R.string.access_denied_error));
                }

                // PrintWriter on a File truncates any existing content, so the file holds only the
                // most recent crash.
                PrintWriter logFileWriter = new PrintWriter(logFile);
                ex.printStackTrace(logFileWriter);
                logFileWriter.flush();
                logFileWriter.close();
            }
            catch (Exception ignored) { }
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        try {
            // Looper.prepare gives the worker a message queue for the toast and the chooser, and
            // Looper.loop keeps that thread serving it while this thread sleeps.
            new Thread()
            {
                @Override
                public void run()
                {
                    Looper.prepare();
                    reportCrash(thread, ex);
                    Looper.loop();
                }
            }.start();

            try {
                // The report gets three seconds before the default handler runs. The worker is not
                // joined, so anything slower is cut off by the exit below.
                Thread.sleep(3000);
            }
            catch (InterruptedException ignored) { }

            new Thread()
            {
                @Override
                public void run()
                {
                    Looper.prepare();
                    try {
                        // Any throwable from the earlier handler is caught, so this thread still
                        // reaches Looper.loop in the finally block.
                        defaultHandler.uncaughtException(thread, ex);
                    }
                    catch (Throwable t) {
                        if (HandyApplication.isEmulator()) {
                            t.printStackTrace();
                        }
                    }
                    finally {
                        Looper.loop();
                    }
                }
            }.start();

            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                if (HandyApplication.isEmulator()) {
                    ex.printStackTrace();
                }
            }
        }
        finally {
            // Sits in finally, so the process ends with status 0 even if starting a thread or
            // sleeping throws.
            System.exit(0);
        }
    }
}
