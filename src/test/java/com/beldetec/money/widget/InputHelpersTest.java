/*
 * Checks the five input helpers from real forms: the calculator on an amount, the date and time
 * picker, the colour picker on an account, the file selection dialog on the backup screen, and the
 * selection dialog on a category box. Each test starts a fresh MainActivity in startApp. It opens
 * a helper through its box with the WidgetTestSupport helpers, drives it and confirms. It then
 * checks the box, and also the stored row where the form is saved. shownDialog is given the
 * helper's class name and returns null when no such dialog is shown.
 */
package com.beldetec.money.widget;

import static com.beldetec.money.widget.WidgetTestSupport.fab;
import static com.beldetec.money.widget.WidgetTestSupport.newTransactionForm;
import static com.beldetec.money.widget.WidgetTestSupport.pick;
import static com.beldetec.money.widget.WidgetTestSupport.press;
import static com.beldetec.money.widget.WidgetTestSupport.row;
import static com.beldetec.money.widget.WidgetTestSupport.shownDialog;
import static com.beldetec.money.widget.WidgetTestSupport.tap;
import static com.beldetec.money.widget.WidgetTestSupport.tapIcon;
import static com.beldetec.money.widget.WidgetTestSupport.touch;
import static com.beldetec.money.TestHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.file.FileBox;
import com.beldetec.money.widget.file.FileSelectionDialog;
import java.io.File;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The five input helpers, each opened from a form field reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class InputHelpersTest {

    /**
     * A new activity is assigned before every test.
     */
    private MainActivity activity;

    @Before
    public void startApp() {
        // The database handle is static and outlives a test in this JVM: open this test's file.
        HandyApplication.reopenDatabase();
        TestHost.skipWizard();
        // Runs after the reopen and skipWizard, so the activity starts on this test's database
        // past the wizard.
        activity = TestHost.start().get();
    }

    @Test
    public void calculatorComputesTheTypedExpressionIntoTheAmountThatIsSaved() {
        // Cash and USD are inserted straight into T2 and T4, so the pickers below select existing
        // entries; Others already exists with id 3.
        HandyApplication.getDatabase().insertRecord("T2", "Cash");
        HandyApplication.getDatabase().insertRecord("T4", "USD");
        View form = newTransactionForm(activity);
        pick(activity, (SelectBox) form.findViewById(R.id.account), "Cash");
        pick(activity, (SelectBox) form.findViewById(R.id.currency), "USD");
        pick(activity, (SelectBox) form.findViewById(R.id.category), "Others");

        CalculatorBox amount = form.findViewById(R.id.amount);
        tapIcon(amount);
        Dialog calculator = shownDialog(activity, CalculatorDialog.class.getName());
        // The keys enter 1 2 + 3 0 × 2, shown as "12+30*2"; multiplication goes first, so 12 + 30
        // × 2 = 12 + 60 = 72.
        for (int key : new int[] {R.id.one, R.id.two, R.id.plus, R.id.three, R.id.zero, R.id.mul, R.id.two}) {
            calculator.findViewById(key).performClick();
        }
        assertEquals("12+30*2", ((EditText) calculator.findViewById(R.id.calc_screen)).getText().toString());
        press(calculator, Dialog.BUTTON_POSITIVE);
        assertEquals("72", amount.getText().toString());

        // The FAB saves the form; the row is found by C26 = "3", the entity id that Others has.
        fab(form).performClick();
        TestHost.idle();
        assertEquals("72", value("SELECT L10 FROM T14 WHERE C26 = ?", "3"));
    }

    @Test
    public void dateTimePickerWritesThePickedDateAndTimeIntoTheBox() {
        View form = newTransactionForm(activity);
        DateTimeBox date = form.findViewById(R.id.doc_date);
        date.performClick();
        TestHost.idle();
        Dialog picker = shownDialog(activity, DateTimePickerDialog.class.getName());
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MARCH, 15);
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(9);
        time.setMinute(30);
        assertEquals("15/03/2024 09:30", ((TextView) picker.findViewById(R.id.alertTitle)).getText().toString());
        press(picker, Dialog.BUTTON_POSITIVE);

        assertEquals("15/03/2024 09:30", date.getText().toString());
        // The stored time is read back through a Calendar in the default time zone.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(date.getTime());
        assertEquals(2024, picked.get(Calendar.YEAR));
        assertEquals(15, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(30, picked.get(Calendar.MINUTE));
    }

    @Test
    public void colorPickerSetsTheColourOfAnAccount() {
        // Add in drawer 1004 opens an account editor, whose save writes T2.
        TestHost.openDrawerItem(activity, 1004);
        shadowOf(activity).clickMenuItem(R.id.add);
        TestHost.idle();
        View editor = TestHost.shownPage(activity).getView();
        ColorPickerBox color = editor.findViewById(R.id.color_id);
        tapIcon(color);
        Dialog picker = shownDialog(activity, ColorPickerBox.class.getName());
        // Top of the hue bar is red; the top right corner of the palette is full colour.
        touch(picker.findViewById(R.id.colorpicker_viewHue), 5, 0);
        View palette = picker.findViewById(R.id.colorpicker_viewSatBri);
        touch(palette, palette.getWidth(), 0);
        assertEquals("#FF0000", ((TextView) picker.findViewById(R.id.color_text)).getText().toString());
        press(picker, Dialog.BUTTON_POSITIVE);
        assertEquals("#FF0000", color.getTextValue());

        ((EditText) editor.findViewById(R.id.name)).setText("Wallet");
        // USD is inserted only now, just before the currency pick needs it.
        HandyApplication.getDatabase().insertRecord("T4", "USD");
        pick(activity, (SelectBox) editor.findViewById(R.id.currency), "USD");
        // This editor is saved by its own save button, not a menu item.
        editor.findViewById(R.id.save).performClick();
        TestHost.idle();
        assertEquals("#FF0000", value("SELECT C7 FROM T2 WHERE C8 = ?", "Wallet"));
    }

    @Test
    public void fileSelectionBrowsesIntoAFolderAndPicksABackupFile() throws Exception {
        // The folder holds one .bkp and one .txt file; once inside, the list shows one row, so the
        // .txt file is not listed.
        File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "money.bkp").createNewFile());
        assertTrue(new File(folder, "notes.txt").createNewFile());
        // Menu item Menu.FIRST + 5 opens the backup page.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
        TestHost.idle();
        View backup = TestHost.shownPage(activity).getView();

        FileBox restoreFile = backup.findViewById(R.id.file_dump);
        tapIcon(restoreFile);
        Dialog files = shownDialog(activity, FileSelectionDialog.class.getName());
        // Tapping a folder row's content opens that folder and updates current_path.
        row(files, "Backups").findViewById(R.id.content).performClick();
        TestHost.idle();
        assertEquals(folder.getPath(), ((TextView) files.findViewById(R.id.current_path)).getText().toString());
        assertEquals(1, ((RecyclerView) files.findViewById(R.id.item_list)).getAdapter().getItemCount());
        row(files, "money.bkp").findViewById(R.id.content).performClick();
        TestHost.idle();
        // Picking a file dismisses the dialog and writes the file's full path into the box.
        assertFalse(files.isShowing());
        assertEquals(new File(folder, "money.bkp").getPath(), restoreFile.getTextValue());

        FileBox directory = backup.findViewById(R.id.directory);
        tapIcon(directory);
        files = shownDialog(activity, FileSelectionDialog.class.getName());
        row(files, "Backups").findViewById(R.id.content).performClick();
        TestHost.idle();
        // For the directory box, opening a folder already sets the value: the folder path with a
        // trailing separator.
        assertEquals(folder.getPath() + File.separator, directory.getTextValue());
    }

    @Test
    public void selectionDialogPicksACategoryAndAddsANewOne() {
        View form = newTransactionForm(activity);
        SelectBox category = form.findViewById(R.id.category);
        // Picking an existing name sets the text and id 3 and leaves no selection dialog open.
        pick(activity, category, "Others");
        assertEquals("Others", category.getText().toString());
        assertEquals(Long.valueOf(3), category.getEntityId());
        assertNull(shownDialog(activity, SelectionDialog.class.getName()));

        tapIcon(category);
        Dialog selection = shownDialog(activity, SelectionDialog.class.getName());
        // Add reveals the new_item box inside the selection dialog.
        selection.findViewById(R.id.add).performClick();
        TestHost.idle();
        SelectBox newItem = selection.findViewById(R.id.new_item);
        newItem.setText("Pets");
        TestHost.idle();
        // No row matches, so the box offers its save icon on the left; its first use asks once.
        tap(newItem, 2);
        Dialog firstUse = shownDialog(activity, SelectBox.class.getName());
        // The first-use question may or may not be shown, so it is confirmed only when present.
        if (firstUse != null) {
            press(firstUse, Dialog.BUTTON_POSITIVE);
        }

        String id = value("SELECT id FROM T6 WHERE C8 = ?", "Pets");
        // Saving hides the new-item box again and leaves four rows in the list, Pets among them.
        assertEquals(View.GONE, selection.findViewById(R.id.new_item_box).getVisibility());
        assertEquals(4, ((RecyclerView) selection.findViewById(R.id.item_list)).getAdapter().getItemCount());
        // Tapping the Pets row sets both the box's text and its entity id to the new row's id.
        row(selection, "Pets").performClick();
        TestHost.idle();
        assertEquals("Pets", category.getText().toString());
        assertEquals(Long.valueOf(id), category.getEntityId());
    }
}
