package com.beldetec.money.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 5, job 5: the quick actions of the bottom sheet, behind the tier checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class QuickActionsTest {

    @Test
    public void quickActionsStopAtTheTierCheckUntilBought() {
        MainActivity activity = AppInput.startWithWizard(true);
        AppInput in = new AppInput(activity);
        in.database("Family", "Family");
        in.dashboard();
        String notice = activity.getString(R.string.paid_functionality);

        // free tier: each action reaches its check and stops at the notice
        for (int action : new int[] {R.id.sms_image, R.id.backup_image, R.id.sync_image, 0}) {
            BottomSheetMenu sheet = in.quickActions();
            assertFalse(in.snackbarShows(notice));
            (action == 0 ? databaseIcon(sheet, "Family") : sheet.getView().findViewById(action)).performClick();
            TestHost.idle();
            assertTrue(in.snackbarShows(notice));
            in.dismissSnackbar();
        }
        assertEquals(0L, BaseActivity.getDefaultPrefs().getLong("B5", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1L, BaseActivity.getDefaultPrefs().getLong("S17", 1L));

        // the gold tier bought through the store: each action runs its job
        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.GOLD, R.id.gold_price, true);
        in.dashboard();
        in.quickActions().getView().findViewById(R.id.sms_image).performClick();
        TestHost.idle();
        assertTrue(BaseActivity.getDefaultPrefs().getLong("B5", 0) > 0);
        in.quickActions().getView().findViewById(R.id.backup_image).performClick();
        TestHost.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(chooser.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));
        in.quickActions().getView().findViewById(R.id.sync_image).performClick();
        TestHost.idle();
        assertEquals(activity.getString(R.string.select_google_account), in.latestToast());
        databaseIcon(in.quickActions(), "Family").performClick();
        TestHost.idle();
        assertEquals(2L, BaseActivity.getDefaultPrefs().getLong("S17", 1L));
        assertEquals("HandyMoney2.db", HandyApplication.getDatabase().getDatabaseName());
    }

    /** The icon above the database's title in the sheet's grid. */
    private static View databaseIcon(BottomSheetMenu sheet, String title) {
        ViewGroup grid = sheet.getView().findViewById(R.id.bottom_sheet_grid);
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                if (title.equals(((android.widget.TextView) cell.getChildAt(1)).getText().toString())) {
                    return cell.getChildAt(0);
                }
            }
        }
        throw new AssertionError("no database " + title + " in the sheet");
    }
}
