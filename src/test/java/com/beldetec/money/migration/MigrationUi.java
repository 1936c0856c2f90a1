package com.beldetec.money.migration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.dashboard.NotificationDialog;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.sales.StoreTestSupport;
import com.beldetec.money.widget.SelectBox;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the migration tests do as a user: menu items, typing, taps; and reading the database back. */
final class MigrationUi {

    static final int MENU_BACKUP = Menu.FIRST + 5;
    static final int MENU_MAINTENANCE = Menu.FIRST + 6;
    static final int MENU_ABOUT = Menu.FIRST + 10;

    private MigrationUi() {
    }

    static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        TestHost.idle();
    }

    /** The page on screen: a page shown again is un-hidden (not re-added), so the visible one. */
    static Fragment page(MainActivity activity) {
        List<Fragment> all = activity.getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            if (f.getId() == R.id.container && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return TestHost.shownPage(activity);
    }

    /** A view of the page on screen, else of the activity (tabs, dialogs' owners). */
    static <T extends View> T view(MainActivity activity, int viewId) {
        T view = page(activity).getView().findViewById(viewId);
        return view != null ? view : activity.<T>findViewById(viewId);
    }

    static void type(MainActivity activity, int viewId, String text) {
        MigrationUi.<EditText>view(activity, viewId).setText(text);
    }

    static void tap(MainActivity activity, int viewId) {
        view(activity, viewId).performClick();
        TestHost.idle();
    }

    /**
     * The device's /data/data/<package> (where the backup reads the database) leads to the app's
     * data dir; the test class runs with DeviceDataDirectory as the Environment shadow.
     */
    static void deviceDataDirectory(MainActivity activity) throws IOException {
        File device = folder();
        new File(device, "data").mkdirs();
        Files.createSymbolicLink(new File(device, "data/" + activity.getPackageName()).toPath(), activity.getDataDir().toPath());
        DeviceDataDirectory.root = device;
    }

    /** Backup page: type the folder, backup. */
    static void backup(MainActivity activity, File folder) {
        menu(activity, MENU_BACKUP);
        type(activity, R.id.directory, folder.getPath() + "/");
        tap(activity, R.id.button_backup);
    }

    /** Maintenance page, then one of its buttons (import, migration, export, group processing). */
    static void maintenance(MainActivity activity, int buttonId) {
        menu(activity, MENU_MAINTENANCE);
        tap(activity, buttonId);
    }

    /** Platinum through the store (level 28, what CSV import and export ask for). */
    static void buyPlatinum(MainActivity activity) {
        StoreTestSupport.grantAllPermissions(activity);
        StoreTestSupport.buy(activity,
                AppConstants.PLATINUM, R.id.platinum_price, true);
    }

    /** Maintenance, import, type the file's path, import. */
    static void importCsv(MainActivity activity, File file) {
        maintenance(activity, R.id.import_data);
        type(activity, R.id.file_dump, file.getPath());
        tap(activity, R.id.button_restore);
    }

    /** Drawer "Currencies", add, type the code as name and code, save. */
    static void addCurrency(MainActivity activity, String code) {
        TestHost.openDrawerItem(activity, 1003);
        menu(activity, R.id.add);
        type(activity, R.id.name, code);
        type(activity, R.id.literal_code, code);
        tap(activity, R.id.save);
    }

    /** Maintenance, migration, the button of one app's import, type the file's path, proceed. */
    static void migrate(MainActivity activity, int buttonId, File file) throws Exception {
        maintenance(activity, R.id.migration);
        tap(activity, buttonId);
        type(activity, R.id.file_dump, file.getPath());
        tapAndAwait(activity, R.id.button_proceed);
    }

    /** A tap whose work the page hands to threads: waits until those threads are done. */
    static void tapAndAwait(MainActivity activity, int viewId) throws InterruptedException {
        awaitWorkers(() -> view(activity, viewId).performClick());
    }

    /** "Yes" in the confirmation dialog on screen. */
    static void confirm() {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shortIdle();
    }

    /** Runs the action, then waits for the threads it started, running the main looper meanwhile. */
    static void awaitWorkers(Runnable action) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (int i = 0; !before.contains(thread) && thread.isAlive() && i < 400; i++) {
                thread.join(50);
                shortIdle();
            }
        }
        shortIdle();
    }

    /** Runs what is due on the main looper; the snackbar shown last stays on screen. */
    static void shortIdle() {
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    }

    /** Configuration page: the base (and operational) currency and the other required defaults, saved. */
    static void configure(MainActivity activity, String currency) {
        menu(activity, Menu.FIRST + 4);
        choose(activity, R.id.currency, currency);
        choose(activity, R.id.operational_currency, currency);
        choose(activity, R.id.category, activity.getString(R.string.default_category_others));
        choose(activity, R.id.tax, "BankService");
        choose(activity, R.id.goods, activity.getString(R.string.goods_one));
        choose(activity, R.id.type, activity.getString(com.beldetec.money.tasktype.TaskType.NOTE.getLabelRes()));
        tap(activity, R.id.save);
    }

    /** Taps a date box and picks the day in the date picker, then OK. */
    static void pickDate(MainActivity activity, int viewId, Calendar day) {
        tap(activity, viewId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    /** Types a name into a select box and taps the first suggestion. */
    static void choose(MainActivity activity, int viewId, String name) {
        SelectBox box = view(activity, viewId);
        box.setText(name);
        TestHost.idle();
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Menu "notifications": the feed row with that title. */
    static View notice(MainActivity activity, String title) {
        menu(activity, Menu.FIRST);
        DialogFragment feed = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NotificationDialog.class.getName());
        RecyclerView list = feed.getDialog().findViewById(R.id.item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.item_text)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no notice " + title);
    }

    /** A long press on the feed row: what acts on the notice. */
    static void actOnNotice(MainActivity activity, String title) {
        notice(activity, title).performLongClick();
        TestHost.idle();
    }

    /** The entry with that id in the feed row's popup menu. */
    static void noticeMenu(MainActivity activity, String title, int entryId) {
        notice(activity, title).findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entryId));
        TestHost.idle();
    }

    /** Drawer "Projects", the row's popup menu, delete (to the recycle bin). */
    static void deleteProject(MainActivity activity, String name) {
        TestHost.openDrawerItem(activity, 1008);
        RecyclerView list = view(activity, R.id.item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.item_text);
            if (title != null && name.contentEquals(title.getText())) {
                row.findViewById(R.id.menu_icon).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                for (int j = 0; j < popup.getMenu().size(); j++) {
                    MenuItem item = popup.getMenu().getItem(j);
                    if (activity.getString(R.string.popup_delete).contentEquals(item.getTitle())) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                        TestHost.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Drawer "Projects", add, type the name, save. */
    static void addProject(MainActivity activity, String name) {
        TestHost.openDrawerItem(activity, 1008);
        menu(activity, R.id.add);
        type(activity, R.id.name, name);
        tap(activity, R.id.save);
    }

    /** The texts of the snackbars on screen (messages of showMessage and the paid-feature notice). */
    static String snackbars(MainActivity activity) {
        StringBuilder all = new StringBuilder();
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    static int count(String sql, String... args) {
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static File folder() throws IOException {
        return Files.createTempDirectory("i11").toFile();
    }

    static File gzip(File dir, String name, String content) throws IOException {
        File f = new File(dir, name);
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
            out.write(content.getBytes("UTF-8"));
        }
        return f;
    }

    static File write(File dir, String name, String content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }
}
