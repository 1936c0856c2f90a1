/*
 * Creates a second database from drawer item 1104, then switches between databases through the
 * dashboard's bottom sheet and checks that each keeps its own accounts. A switch that takes effect
 * restarts MainActivity, so switchTo hands back a new CatalogUi and the test must go on with the
 * returned one. A refused switch returns the same ui. On the free tier the switch is refused, and
 * it works only after the silver purchase.
 */
package com.beldetec.money.catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.BottomSheetMenu;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Custom databases, each with its own data, switched from the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void createADatabaseSwitchToItAndBack() {
        CatalogUi ui = CatalogUi.start();
        ui.open(1104);
        assertEquals(Arrays.asList("HandyMoney | Active. HandyMoney.db. HandyMoney."), ui.rows());
        ui.menu(R.id.add);
        assertEquals("HandyMoney2.db", ui.text(R.id.database));
        ui.type(R.id.name, "Business");
        ui.type(R.id.backup, "Business");
        ui.fab();
        assertEquals(Arrays.asList("Business | Active. HandyMoney2.db. Business.",
                "HandyMoney | Active. HandyMoney.db. HandyMoney."), ui.rows());
        account(ui, "Wallet");

        // free tier: the switch stops at the paid-feature notice
        switchTo(ui, "Business");
        assertEquals("This is a paid feature", ui.snackbar());
        // Reading S17 with 1 as the default passes whether it is unset or 1, so the refused switch
        // left no other value there.
        assertEquals(1L, BaseActivity.getDefaultPrefs().getLong("S17", 1L));

        StoreTestSupport.grantAllPermissions(ui.activity);
        StoreTestSupport.buy(ui.activity, AppConstants.SILVER, R.id.silver_price, true);
        ui = switchTo(ui, "Business");
        // S18 now names the new file.
        assertEquals("HandyMoney2.db", BaseActivity.getDefaultPrefs().getString("S18", null));
        ui.open(1004);
        // The new database starts without the Wallet account made in the first one.
        assertEquals(Collections.emptyList(), ui.rows());
        account(ui, "Shop till");

        ui = switchTo(ui, "HandyMoney");
        ui.open(1004);
        assertEquals(Arrays.asList("Wallet | Type Bank account. Currency USD"), ui.rows());
        ui = switchTo(ui, "Business");
        ui.open(1004);
        // the new file has no currencies of its own yet
        assertEquals(Arrays.asList("Shop till | Type Bank account"), ui.rows());
    }

    private static void account(CatalogUi ui, String name) {
        ui.open(1004);
        ui.menu(R.id.add);
        ui.type(R.id.name, name);
        ui.save();
    }

    /** Dashboard menu "quick actions", then the database's icon in the sheet's grid. */
    private static CatalogUi switchTo(CatalogUi ui, String database) {
        ui.open(1);
        // Clicked by its menu id Menu.FIRST + 1; the sheet it opens is then found by its class
        // name as the fragment tag.
        shadowOf(ui.activity).clickMenuItem(Menu.FIRST + 1);
        TestHost.idle();
        BottomSheetMenu sheet = (BottomSheetMenu) ui.activity.getSupportFragmentManager()
                .findFragmentByTag(BottomSheetMenu.class.getName());
        iconOf(sheet.getView(), database).performClick();
        TestHost.idle();
        // A started activity means the switch took effect and the app restarts. None means the
        // switch stopped, as at the paid-feature notice, and the same ui still applies.
        if (shadowOf(ui.activity).getNextStartedActivity() == null) {
            return ui;
        }
        // the activity restarts on the chosen database
        return new CatalogUi(TestHost.start().get());
    }

    private static View iconOf(View view, String database) {
        // A label matching the database name is taken to sit beside its icon, which must be the
        // first child of the label's parent.
        if (view instanceof TextView && database.equals(((TextView) view).getText().toString())) {
            return ((ViewGroup) view.getParent()).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View icon = iconOf(((ViewGroup) view).getChildAt(i), database);
                if (icon != null) {
                    return icon;
                }
            }
        }
        // The search is depth-first and the first match wins; null here makes the performClick in
        // switchTo throw.
        return null;
    }
}
