/*
 * Checks the About page and the related help features end to end. It covers sharing the store link
 * to one installed app, sharing it by email, and sending feedback by email. It also covers the
 * rating notice the feed adds once the stored first-use day is old enough, and the FAQ page opened
 * from a feed notice. The package manager is given a single app that takes plain shared text, so
 * only that share target starts an activity. Each send leaves its intent on the activity's shadow
 * for the assertions to read.
 */
package com.beldetec.money.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.NotificationAction;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About (version, share to an app, share by email), feedback by email, the rating notice
 * and the FAQ opened from the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void aboutSharesTheStoreLinkAndTheFeedOpensTheFaq() throws Exception {
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        // a device with a Twitter app that takes shared text
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
        // Registering the activity with a `text/plain` SEND filter is what lets the share button
        // resolve to this app.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);

        MigrationUi.menu(activity, MigrationUi.MENU_ABOUT);
        String version = ((TextView) MigrationUi.view(activity, R.id.app_version)).getText().toString();
        assertTrue(version.contains(HandyApplication.getVersionName()));
        MigrationUi.tap(activity, R.id.twitter);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.twitter.android", shared.getPackage());
        assertEquals(HandyApplication.storeUrl, shared.getStringExtra(Intent.EXTRA_TEXT));
        // No app was registered for this button, so tapping it starts nothing.
        MigrationUi.tap(activity, R.id.facebook);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        MigrationUi.tap(activity, R.id.email);
        // The email share is wrapped in a chooser. The SENDTO intent inside carries the store link
        // at the end of its text.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(HandyApplication.storeUrl));

        // Feedback sits at menu position `Menu.FIRST + 11` and also opens a chooser around a
        // mailto intent.
        MigrationUi.menu(activity, Menu.FIRST + 11);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        assertEquals("mailto", ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());

        // the first start stored the day of first use; 43 days on, the feed asks for a rating
        String rateNotice = "SELECT COUNT(*) FROM T28 WHERE L20 = ?";
        String rateApp = NotificationAction.RATE_APP.getValue();
        long firstUse = BaseActivity.getDefaultPrefs().getLong("B17", 0);
        // The first-use time was written during this start, so it lies within the last 600000 ms
        // (ten minutes).
        assertTrue(System.currentTimeMillis() - firstUse < 600000L);
        assertEquals("0", TestHost.value(rateNotice, rateApp));
        // Moving the stored time back 43 × 86400000 ms makes the app look 43 days old. The next
        // activity start then writes the rating row into T28.
        BaseActivity.getDefaultPrefs().edit().putLong("B17", firstUse - 43 * 86400000L).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        assertEquals("1", TestHost.value(rateNotice, rateApp));

        // Acting on the FAQ notice opens the FAQ page and sets `B29`.
        MigrationUi.actOnNotice(activity, activity.getString(R.string.read_faq));
        assertTrue(MigrationUi.page(activity) instanceof FaqFragment);
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean("B29", false));
        GridLayout items = MigrationUi.view(activity, R.id.items);
        LinearLayout first = (LinearLayout) items.getChildAt(0);
        // Each FAQ entry's second child stays hidden until its first child is clicked.
        assertEquals(View.GONE, first.getChildAt(1).getVisibility());
        first.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
    }
}
