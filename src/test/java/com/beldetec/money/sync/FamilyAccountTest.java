/*
 * Walks the device list (drawer 1105) and the family account through its life. One T26 row is
 * inserted and marked active through its form. Account creation is then tried before and after
 * buying platinum: before the purchase, nothing is written to the files dir. After it,
 * firebase-auth.json, firebase-database.json and the I50 preference show the result. The account
 * is then used, has its password reset, and is deleted. A first delete is dismissed mid-sign-in
 * and a second is run fully. Last, the app is backgrounded and brought back, and the delete dialog
 * must be gone. Helpers open each options-menu dialog, press its buttons, and read the error_text
 * view where both errors and success messages appear.
 */
package com.beldetec.money.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.family.CreateFamilyAccountDialog;
import com.beldetec.money.family.DeleteFamilyAccountDialog;
import com.beldetec.money.family.FamilyPasswordDialog;
import com.beldetec.money.family.UseFamilyAccountDialog;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The device list (drawer 1105) and the family account made, used, its password reset, deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FamilyAccountTest {

    @Test
    public void deviceListAndFamilyAccountFromCreateToDelete() throws Exception {
        TestHost.skipWizard();
        ActivityController<MainActivity> controller = TestHost.start();
        MainActivity activity = controller.get();
        ContentValues tablet = new ContentValues();
        tablet.put("L36", "tablet-1");
        tablet.put("C8", "Tablet");
        // Only L36 and C8 are set. L27 is checked as "1" after the form saves.
        HandyApplication.getDatabase().getWritableDatabase().insert("T26", null, tablet);
        TestHost.openDrawerItem(activity, 1105);
        row(activity, "Tablet").performClick();
        TestHost.idle();
        CheckBox active = TestHost.shownPage(activity).getView().findViewById(R.id.active);
        active.setChecked(true);
        android.view.ViewGroup form = (android.view.ViewGroup) TestHost.shownPage(activity).getView();
        // The last child of the form page is clicked to store the checkbox. The L27 assertion
        // shows it took effect.
        form.getChildAt(form.getChildCount() - 1).performClick();
        TestHost.idle();
        assertEquals("1", TestHost.value("SELECT L27 FROM T26 WHERE L36 = ?", "tablet-1"));
        assertTrue(SyncHost.shows(row(activity, "Tablet"), activity.getString(R.string.active)));

        String paid = activity.getString(R.string.paid_functionality);
        View form2 = open(activity, R.id.create_family_account, CreateFamilyAccountDialog.class);
        // Without a purchase, the dialog shows the paid-functionality notice both on opening and
        // after proceeding.
        assertTrue(SyncHost.shows(activity.getWindow().getDecorView(), paid));
        type(form2, "ann@example.com", "secret1", "secret1");
        proceed(activity, CreateFamilyAccountDialog.class);
        assertTrue(SyncHost.shows(activity.getWindow().getDecorView(), paid));
        cancel(activity, CreateFamilyAccountDialog.class);
        // Cancelling the unpaid attempt leaves no auth file, so nothing was created.
        assertFalse(new File(activity.getFilesDir(), "firebase-auth.json").exists());

        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity, AppConstants.PLATINUM, R.id.platinum_price, true);
        // Goes back to the device list, whose options menu holds the family-account items.
        TestHost.openDrawerItem(activity, 1105);
        View account = open(activity, R.id.create_family_account, CreateFamilyAccountDialog.class);
        type(account, "ann@example.com", "secret1", "secret2");
        proceed(activity, CreateFamilyAccountDialog.class);
        // The form stays open after the mismatch, so the same view is retyped and reused below.
        assertEquals(activity.getString(R.string.password_mismatch), error(account));
        type(account, "ann@example.com", "secret1", "secret1");
        proceed(activity, CreateFamilyAccountDialog.class);
        assertEquals(activity.getString(R.string.done_successfully), error(account));
        assertEquals("ann@example.com", BaseActivity.getDefaultPrefs().getString("I50", null));
        JSONObject users = json(activity, "firebase-auth.json").getJSONObject("users");
        String uid = users.keys().next();
        JSONObject node = json(activity, "firebase-database.json").getJSONObject("u").getJSONObject(uid);
        assertEquals("ann@example.com", node.getString("e"));
        assertEquals(0, node.getInt("b"));
        // Worked example: p ends with "_" plus HandyApplication.getDeviceName().
        assertTrue(node.getString("p").endsWith("_" + HandyApplication.getDeviceName()));

        account = open(activity, R.id.use_family_account, UseFamilyAccountDialog.class);
        assertEquals("ann@example.com", ((EditText) account.findViewById(R.id.email)).getText().toString());
        // Proceeds with the prefilled email only. Success writes this device's p value into r.
        proceed(activity, UseFamilyAccountDialog.class);
        assertEquals(activity.getString(R.string.done_successfully), error(account));
        assertEquals(node.getString("p"), json(activity, "firebase-database.json").getJSONObject("u")
                .getJSONObject(uid).getString("r"));

        account = open(activity, R.id.change_family_password, FamilyPasswordDialog.class);
        proceed(activity, FamilyPasswordDialog.class);
        assertEquals(activity.getString(R.string.check_email), error(account));
        // A password change is answered by the check_email message and a resetRequested flag on
        // the user.
        assertTrue(json(activity, "firebase-auth.json").getJSONObject("users").getJSONObject(uid).has("resetRequested"));

        // closed while the sign-in runs: nothing is deleted and nothing fails
        open(activity, R.id.delete_family_account, DeleteFamilyAccountDialog.class);
        // No idle follows the click, so the sign-in is started but has not finished when the
        // dialog is dismissed.
        click(activity, DeleteFamilyAccountDialog.class, DialogInterface.BUTTON_POSITIVE);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DeleteFamilyAccountDialog.class.getName())).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        TestHost.idle();
        // The single user is still there after the dismissal.
        assertEquals(1, json(activity, "firebase-auth.json").getJSONObject("users").length());

        account = open(activity, R.id.delete_family_account, DeleteFamilyAccountDialog.class);
        ((EditText) account.findViewById(R.id.password)).setText("wrong!");
        proceed(activity, DeleteFamilyAccountDialog.class);
        assertEquals("The password is wrong", error(account));
        ((EditText) account.findViewById(R.id.password)).setText("secret1");
        click(activity, DeleteFamilyAccountDialog.class, DialogInterface.BUTTON_POSITIVE);
        // Runs the main looper so the delete's posted result reaches the form before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.done_successfully), error(account));
        assertEquals(0, json(activity, "firebase-auth.json").getJSONObject("users").length());
        assertFalse(BaseActivity.getDefaultPrefs().contains("I50"));
        // the app goes to the background before the dialog closes itself
        controller.pause().stop();
        TestHost.idle();
        controller.start().resume();
        TestHost.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DeleteFamilyAccountDialog.class.getName()));
    }

    /** The list row that shows this name. */
    private static View row(MainActivity activity, String name) {
        // A RecyclerView creates no children until it is measured and laid out. The 1080 by 6000
        // bounds let every row of this short list exist.
        RecyclerView list = TestHost.shownPage(activity).getView().findViewById(R.id.item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_text);
            // contentEquals compares the CharSequence text directly. Children without item_text
            // are skipped.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row shows the name.
        throw new AssertionError("no row " + name);
    }

    /** The options menu item of the device list: its dialog's form. */
    private static View open(MainActivity activity, int itemId, Class<?> dialog) {
        shadowOf(activity).clickMenuItem(itemId);
        TestHost.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog.getName());
        // The root view of error_text is the dialog's whole tree, so the email and password fields
        // can be found from it. Each dialog opened this way must contain error_text.
        return fragment.getDialog().findViewById(R.id.error_text).getRootView();
    }

    private static void type(View form, String email, String password, String password2) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.password2)).setText(password2);
    }

    private static void proceed(MainActivity activity, Class<?> dialog) {
        // Pressing a button and then idling lets the dialog's work finish before the form is read.
        click(activity, dialog, DialogInterface.BUTTON_POSITIVE);
        TestHost.idle();
    }

    private static void cancel(MainActivity activity, Class<?> dialog) {
        click(activity, dialog, DialogInterface.BUTTON_NEGATIVE);
        TestHost.idle();
    }

    private static void click(MainActivity activity, Class<?> dialog, int button) {
        // The dialog is found by the tag of its class name. The click does not idle, so the caller
        // chooses when work runs.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialog.getName());
        ((AlertDialog) fragment.getDialog()).getButton(button).performClick();
    }

    private static String error(View form) {
        // This view carries both the error text and the success text.
        return ((TextView) form.findViewById(R.id.error_text)).getText().toString();
    }

    private static JSONObject json(MainActivity activity, String file) throws Exception {
        // Reads a JSON file from the app's files dir as UTF-8. It throws when the file is missing.
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), file).toPath()), "UTF-8"));
    }
}
