package com.beldetec.money.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 63: About (version, share to an app, share by email) and the FAQ opened from the feed. */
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
        MigrationUi.tap(activity, R.id.facebook);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        MigrationUi.tap(activity, R.id.email);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(HandyApplication.storeUrl));

        MigrationUi.actOnNotice(activity, activity.getString(R.string.read_faq));
        assertTrue(MigrationUi.page(activity) instanceof FaqFragment);
        assertTrue(BaseActivity.getDefaultPrefs().getBoolean("B29", false));
        GridLayout items = MigrationUi.view(activity, R.id.items);
        LinearLayout first = (LinearLayout) items.getChildAt(0);
        assertEquals(View.GONE, first.getChildAt(1).getVisibility());
        first.getChildAt(0).performClick();
        TestHost.idle();
        assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
    }
}
