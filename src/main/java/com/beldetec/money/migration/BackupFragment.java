/*
 * Backs up and restores the app's SQLite database file from a screen with four buttons: save to a
 * chosen directory, email the copy, upload through DriveBackup, and restore from a chosen .bkp
 * file. Before each copy, entries from the default shared preferences and from the "K1" store are
 * written into table T3 as rows of level "D" and "C", and the database is vacuumed, so the file
 * carries the settings too. A restore first stashes the current T27 rows as JSON in preference S64
 * and then overwrites the database file. It then rebuilds both preference stores from T3, merges
 * the stashed rows back and puts back S17 and S18. If the backup's S66 device name differs from
 * this device, it asks whether to relink contacts before restarting the activity.
 */
package com.beldetec.money.migration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.sync.DriveBackup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.TextBox;
import com.beldetec.money.widget.file.FileBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener and routes the four buttons in onClick; the static
 * methods are also callable from other classes with a MainActivity.
 */
public class BackupFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Snapshots every default shared preference into T3 with level "D". The device name goes into
     * S66 first with a synchronous commit, so the map returned by getAll includes it and
     * restorePreferences can later compare it with the restoring device.
     */
    public static void saveSettingsToDb() {
        Context context = HandyApplication.getAppContext();
        // check Shared Prefs
        SharedPreferences prefsBean = PreferenceManager.getDefaultSharedPreferences(context);
        // save device name - new device check on restore
        prefsBean.edit().putString("S66", HandyApplication.getDeviceName()).commit();
        Map<String, ?> keymap = prefsBean.getAll();
        insertPreferenceRows(keymap, "D");
    }

    /**
     * Despite the name, this also refills the table: after T3 is dropped and createLabelTable runs
     * in the same transaction, the "K1" store is inserted with level "C". openDatabaseForBackup
     * calls it before saveSettingsToDb, so each backup holds only the current settings.
     */
    public static void clearSettingsTable() {
        SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
        database.beginTransaction();
        database.execSQL("DROP TABLE IF EXISTS T3");
        HandyApplication.getDatabase().createLabelTable(database);
        database.setTransactionSuccessful();
        database.endTransaction();

        Context context = HandyApplication.getAppContext();
        Map<String, ?> keymap = context.getSharedPreferences("K1", Context.MODE_PRIVATE).getAll();
        insertPreferenceRows(keymap, "C");
    }

    /**
     * Copies every T27 row into a JSON array stored in S64, so the rows survive restoreDatabase
     * overwriting the database file and importAccounts can merge them back. Columns with a null
     * name or a NULL value are left out, and every value is read as a string. For example, a row
     * with id 3 and C13 "Home" becomes {"id":"3","C13":"Home"}. If anything throws, a toast is
     * shown and S64 keeps its earlier value.
     */
    public static void saveAccountsJson() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.* ")
                .append(" FROM ")
                .append("T27")
                .append(" a ");

        try {
            JSONArray newRowData = new JSONArray();
            Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[]{});
            if (c != null) {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            // Numbers become JSON strings here; the getInt and getString calls in
                            // importAccounts read them back from that form.
                            if (c.getColumnName(i) != null && c.getString(i) != null) {
                                row.put(c.getColumnName(i), c.getString(i));
                            }
                        }
                        newRowData.put(row);
                    }
                }
                c.close();
            }
            PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).edit()
                    .putString("S64", newRowData.toString())
                    .commit();
        } catch (Exception e) {
            BaseActivity.showCustomToast(HandyApplication.getAppContext(), "ERROR: Could not create DBs to copy", true, false);
        }
    }

    /**
     * createBackupFile returns null when validation fails or the file cannot be opened, and in
     * that case no send intent is started.
     */
    private void sendBackupByEmail() {
        Uri attachment = createBackupFile();

        if (attachment != null) {
            // The mailto URI has no address, so the user picks the recipient. It picks the email
            // apps, and the created backup file is attached as the stream of a send they may read.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "HandyMoney backup");
            emailIntent.putExtra(Intent.EXTRA_TEXT, ".");
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            startActivity(Intent.createChooser(emailIntent, "Send backup to ..."));
        }
    }

    private void uploadBackup() {
        new DriveBackup().start(getMainActivity(), false);
    }

    /**
     * Writes the live database, with settings saved into T3, to the chosen directory and returns a
     * FileProvider content Uri, or null if validation fails or a file cannot be opened.
     */
    private Uri createBackupFile() {
        Uri result = null;
        try {
            TextBox fileNameBox = (TextBox) getView().findViewById(R.id.file_name);
            // Both validate calls run before the && is evaluated, so both fields can show their
            // errors even when the name field already failed.
            boolean nameOk = fileNameBox.validate();
            FileBox fileBox = (FileBox) getView().findViewById(R.id.directory);
            if (fileBox.validate() && nameOk) {
                FileInputStream backupDatabase = openDatabaseForBackup(getMainActivity());
                String filePath = fileBox.getTextValue();
                // The directory is remembered in S65 so that onCreateView can prefill it and start
                // the restore picker there next time.
                BaseActivity.getDefaultPrefs().edit().putString("S65", filePath).apply();
                String fileName = fileNameBox.getTextValue() + ".bkp";
                // The name is appended to the directory text with no separator, so the directory
                // value must end in one, for example "/sdcard/Backups/" plus "Home_x.bkp".
                File backupFile = new File(filePath + fileName);
                FileChannel src = backupDatabase.getChannel();
                FileChannel dst = new FileOutputStream(backupFile).getChannel();
                // transferFrom writes src.size() bytes into the new file starting at position 0,
                // copying the whole database.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                // A content Uri from the packageName + ".fileprovider" authority lets the
                // receiving email app read the file under the read grant added in
                // sendBackupByEmail.
                result = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", backupFile);
                showMessage(getString(R.string.done_successfully));
            }
        } catch (FileNotFoundException e) {
            // Raised when either the database or the target file cannot be opened; the method then
            // returns null, so nothing is emailed.
            showError(getString(R.string.access_denied_error));
        } catch (Exception e) {
            showError("ERROR: " + e.getMessage());
            // Any other failure is shown and then rethrown, so the caller gets no return value.
            throw new RuntimeException(e);
        }
        return result;
    }

    private void restoreFromFile() {
        try {
            FileBox file = (FileBox) getView().findViewById(R.id.file_dump);
            // The restore starts only after the chosen file passes validation. Errors are shown
            // and logged.
            if (file.validate()) {
                restoreDatabase(getMainActivity(), file.getTextValue());
            }
        } catch (Exception e) {
            showError("ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the backup base name from the active account name and the current date.
     */
    public static String isTrashLearned() {
        String backupName = "HandyMoney";
        Context context = HandyApplication.getAppContext();
        // check Shared Prefs
        SharedPreferences prefsBean = PreferenceManager.getDefaultSharedPreferences(context);
        // The user's date pattern from B45 is shortened to a two-digit year and stripped of
        // "EEE-". With the default, the pattern becomes dd/MM/yy HH:mm, and removing slashes,
        // colons and dots and turning spaces into underscores leaves a ddMMyy_HHmm digit group in
        // the name.
        String dateFormat = prefsBean.getString("B45", "dd/MM/yyyy HH:mm");
        dateFormat = dateFormat.replace("yyyy", "yy");
        dateFormat = dateFormat.replace("EEE-", "");
        java.text.DateFormat cdf = new SimpleDateFormat(dateFormat, AppUtils.getCurrentLocale());
        String datePart = cdf.format(new Date()).replace(" ", "_").replace("/", "").replace(":", "");
        datePart = datePart.replace(".", "");
        long activeAccountId = prefsBean.getLong("S17", 1L);
        // A stored S17 of 0 is treated like a missing one and falls back to account 1.
        activeAccountId = activeAccountId != 0L ? activeAccountId : 1L;
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = null;
        cursor = db.query("T27", null, "id = '" + activeAccountId + "'", null, null, null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // C13 of the active T27 row replaces "HandyMoney"; when no row matches, the
                // default name stays.
                backupName = cursor.getString(cursor.getColumnIndex("C13"));
            }
            cursor.close();
        }
        return backupName + "_" + datePart;
    }

    /**
     * Returns the id of a contact on this phone that matches the row's C67 value as an email
     * address or, failing that, its trimmed C71 value as a phone number. It returns "" when
     * neither value is set or neither matches.
     */
    private static String findContactId(MainActivity activity, Cursor accountCurosr) {
        String contactId = "";
        String email = accountCurosr.getString(accountCurosr.getColumnIndex("C67"));
        if (email != null && !"".equals(email.trim())) {
            Cursor contacts = activity.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?",
                    new String[]{email}, null);
            if (contacts != null) {
                if (contacts.moveToFirst()) {
                    // Only the first matching contact is used when several share the value.
                    contactId = contacts.getString(0);
                }
                contacts.close();
            }
        }
        if (contactId == null || "".equals(contactId.trim())) {
            String tel = accountCurosr.getString(accountCurosr.getColumnIndex("C71"));
            if (tel != null && !"".equals(tel.trim())) {
                Cursor contacts = activity.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.CONTACT_ID},
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                        new String[]{tel.trim()}, null);
                if (contacts != null) {
                    if (contacts.moveToFirst()) {
                        contactId = contacts.getString(0);
                    }
                    contacts.close();
                }
            }
        }
        return contactId;
    }


    /**
     * The order of steps matters. S64 must be filled before the file copy replaces the current T27
     * rows, and S17 and S18 are read before restorePreferences clears the default store, so they
     * can be written back afterwards. Exceptions from the copy propagate to the caller.
     */
    public static void restoreDatabase(final MainActivity activity, final String filePath) throws IOException {
        File data = Environment.getDataDirectory();
        saveAccountsJson();
        // File treats the doubled slashes as single separators, so this resolves to the app's
        // databases directory under the data directory.
        String currentDBPath = "//data//" + activity.getPackageName() + "//databases//" + MoneyDatabase.currentDatabaseName(activity);
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(filePath);

        FileChannel src = new FileInputStream(backupDB).getChannel();
        FileChannel dst = new FileOutputStream(currentDB).getChannel();
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();

        // update preferences 
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();

        String accountJson = prefs.getString("S64", null);
        Long activeAccountId = prefs.getLong("S17", 0l);
        String activeAccountKey = prefs.getString("S18", null);

        restoreLocalPreferences(activity);
        String deviceName = restorePreferences(activity);
        // The stashed rows are merged into the database that was just restored from the file.
        importAccounts(activity, accountJson);

        // The account selection from before the restore wins over the backup's values, and the
        // five listed keys are removed.
        prefs.edit().putString("S18", activeAccountKey)
                .putLong("S17", activeAccountId)
                .remove("B18").remove("I35").remove("I62").remove("I61").remove("B19").commit();

        // A null device name means the backup had no S66 row, and the restore finishes at once.
        // The dialog does not block, so this method returns before the user answers; "yes" relinks
        // contacts and "no" only finishes.
        if (deviceName != null && !HandyApplication.getDeviceName().equals(deviceName.trim())) {
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("  " + activity.getString(R.string.confirm_msg))
                    .setMessage(activity.getString(R.string.new_device_backup_restoring) + " " + deviceName)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    linkContacts(activity);
                                    finishRestore(activity);
                                }
                            }

                    )
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishRestore(activity);
                                }
                            }

                    )
                    .show();
        } else {
            finishRestore(activity);
        }
    }

    /**
     * Inserts one T3 row per non-null entry, all in one transaction: key in C68, level in L24,
     * toString() in C69 and the runtime class name in L20. For example, a Long 5 stored under S17
     * becomes C69 "5" with L20 "java.lang.Long", and a set is stored in its "[a, b]" text form.
     */
    private static void insertPreferenceRows(final Map<String, ?> keymap, String level) {
        SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();

        database.beginTransaction();

        Iterator<?> it = keymap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();

            if (pairs.getValue() == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("C68", pairs.getKey());
            values.put("L24", level);
            values.put("C69", pairs.getValue().toString());
            values.put("L20", pairs.getValue().getClass().getName());
            database.insert("T3", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The .bkp extension matches the mask that onCreateView sets on the restore picker.
     */
    public static String getBackupFileName() {
        return isTrashLearned() + ".bkp";
    }

    /**
     * Stores contactID in C16 of the T8 row with the given id. On failure the transaction ends
     * without being marked successful, a toast is shown and the exception is rethrown.
     */
    private static void updateContactId(MainActivity activity, long accountId, String contactID) {
        SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues accValue = new ContentValues();
            accValue.put("C16", contactID);
            database.update("T8", accValue, " id = ? ", new String[]{String.valueOf(accountId)});

            database.setTransactionSuccessful();
        } catch (Exception e) {
            BaseActivity.showCustomToast(activity, "ERROR: " + e.getMessage(), true, false);
            throw new RuntimeException(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * For each stashed row, updates the T27 row with the same id in the restored database, or
     * inserts a new row when there is none. Missing fields default to "noname" or 1, and C25 is
     * set to the current time in milliseconds. Each row has its own transaction, so a failing row
     * only shows a toast and the loop continues. Invalid JSON, or a row without "id", reaches the
     * outer catch, which resets the S17, S18, S64, S68 and S69 keys and restarts the activity.
     */
    public static void importAccounts(MainActivity activity, String json) {
        Context context = HandyApplication.getAppContext();
        // check Shared Prefs
        SharedPreferences prefsBean = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            if (json != null && json.length() > 0) {
                JSONArray newRowData = new JSONArray(json);
                SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
                Cursor cursor;
                for (int i = 0; i < newRowData.length(); i++) {
                    JSONObject jsRow = newRowData.getJSONObject(i);
                    long currentId = 0;
                    String entityId = String.valueOf(jsRow.get("id"));
                    cursor = HandyApplication.getDatabase().getReadableDatabase().query(
                            "T27",
                            null,
                            "id = '" + entityId + "'", null, null, null, null
                    );
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // currentId stays 0 when no row has this id, so it selects the insert
                            // branch below. The id itself is never put into the values.
                            currentId = cursor.getLong(cursor.getColumnIndex("id"));
                        }
                        cursor.close();
                    }
                    database.beginTransaction();
                    try {
                        ContentValues accValue = new ContentValues();

                        accValue.put("C8", jsRow.has("C8") ? jsRow.getString("C8") : "noname");
                        // For the row with id "1", the existing C13, C12 and L27 are kept and only
                        // C8, C24 and C25 are overwritten.
                        if (!"1".equals(entityId)) {
                            accValue.put("C13", jsRow.has("C13") ? jsRow.getString("C13") : "noname");
                            accValue.put("C12", jsRow.has("C12") ? jsRow.getString("C12") : "noname");
                            accValue.put("L27", jsRow.has("L27") ? jsRow.getInt("L27") : 1);
                        }
                        accValue.put("C24", jsRow.has("C24") ? jsRow.getInt("C24") : 1);
                        accValue.put("C25", System.currentTimeMillis());

                        if (currentId > 0) {
                            database.update("T27", accValue, " id = ? ", new String[]{String.valueOf(currentId)});
                        } else {
                            database.insert("T27", null, accValue);
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        BaseActivity.showCustomToast(activity.getApplicationContext(), "ERROR ON UPDATE DB: " + e.getMessage(), true, false);
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            BaseActivity.showCustomToast(activity.getApplicationContext(), "ERROR: could not read DBs: " + e.getMessage(), true, false);
            prefsBean.edit().remove("S18").putLong("S17", 1L).
                    putLong("S68", 1L).remove("S69").remove("S64")
                    .commit();
            activity.restartActivity();
        }
    }


    /**
     * Rebuilds T3 from both preference stores, with "C" rows first and then "D" rows, and then
     * runs VACUUM. It returns an open stream over the live database file, which the caller must
     * close. A VACUUM failure is only reported and the stream is still returned, while
     * FileNotFoundException propagates.
     */
    public static FileInputStream openDatabaseForBackup(final MainActivity activity) throws FileNotFoundException {
        clearSettingsTable();
        saveSettingsToDb();
        try {
            SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
            database.execSQL("VACUUM");
        } catch (Exception e) {
            activity.showErrorMessage("ERROR: " + e.getMessage());
        }

        File data = Environment.getDataDirectory();
        String currentDBPath = "//data//" + activity.getPackageName() + "//databases//" + MoneyDatabase.currentDatabaseName(activity);

        File currentDB = new File(data, currentDBPath);

        return new FileInputStream(currentDB);
    }

    /**
     * Rebuilds the default preference store from the "D" rows of T3 and returns the S66 value
     * instead of storing it. The store is cleared only when such rows exist, and rows with C95
     * equal to 1 are skipped. Only Boolean, Long, Integer, String, ArraySet and HashSet type names
     * are restored. A value that does not parse for its type throws before commit, so none of
     * these changes are saved.
     */
    public static String restorePreferences(MainActivity activity) {
        Context context = HandyApplication.getAppContext();
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor c = db.query("T3", null, "L24 = 'D' ", null, null, null, null);
        String deviceName = null;
        if (c != null) {
            if (c.getCount() > 0) {
                preferencesEditor.clear();
                while (c.moveToNext()) {
                    String key = c.getString(c.getColumnIndex("C68"));
                    String value = c.getString(c.getColumnIndex("C69"));
                    String type = c.getString(c.getColumnIndex("L20"));
                    int active = c.getInt(c.getColumnIndex("C95"));
                    // S66 is checked before C95, so the device name is returned whatever that
                    // column holds.
                    if ("S66".equals(key)) {
                        deviceName = value;
                    } else if (active != 1) {
                        if (Boolean.class.getName().equals(type)) {
                            preferencesEditor.putBoolean(key, Boolean.valueOf(value));
                        } else if (Long.class.getName().equals(type)) {
                            preferencesEditor.putLong(key, Long.valueOf(value));
                        } else if (Integer.class.getName().equals(type)) {
                            preferencesEditor.putInt(key, Integer.valueOf(value));
                        } else if (String.class.getName().equals(type)) {
                            preferencesEditor.putString(key, value);
                        } else if (ArraySet.class.getName().equals(type)) {
                            preferencesEditor.putStringSet(key, parseStringSet(value));
                        } else if (HashSet.class.getName().equals(type)) {
                            preferencesEditor.putStringSet(key, parseStringSet(value));
                        }
                    }
                }
            }
            c.close();
        }
        preferencesEditor.commit();

        return deviceName;
    }

    /**
     * Like restorePreferences, but it fills the "K1" store from rows of level "C" and from rows
     * with a NULL or empty level, and it returns nothing.
     */
    public static void restoreLocalPreferences(MainActivity activity) {
        SharedPreferences.Editor preferencesEditor = activity.getSharedPreferences("K1", Context.MODE_PRIVATE).edit();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = db.query("T3", null,
                " (L24 = 'C' OR L24 IS NULL OR L24 = '' )"
                , null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                preferencesEditor.clear();
                while (cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex("C68"));
                    String value = cursor.getString(cursor.getColumnIndex("C69"));
                    int active = cursor.getInt(cursor.getColumnIndex("C95"));
                    String type = cursor.getString(cursor.getColumnIndex("L20"));
                    if (active != 1) {
                        if (Boolean.class.getName().equals(type)) {
                            preferencesEditor.putBoolean(key, Boolean.valueOf(value));
                        } else if (Long.class.getName().equals(type)) {
                            preferencesEditor.putLong(key, Long.valueOf(value));
                        } else if (Integer.class.getName().equals(type)) {
                            preferencesEditor.putInt(key, Integer.valueOf(value));
                        } else if (String.class.getName().equals(type)) {
                            preferencesEditor.putString(key, value);
                        } else if (ArraySet.class.getName().equals(type)) {
                            preferencesEditor.putStringSet(key, parseStringSet(value));
                        } else if (HashSet.class.getName().equals(type)) {
                            preferencesEditor.putStringSet(key, parseStringSet(value));
                        }
                    }
                }
            }
            cursor.close();
        }
        preferencesEditor.commit();
    }


    /**
     * Reverses the "[a, b]" text form of a set: it strips brackets, splits on commas, trims, and
     * parses each element as a Long and prints it again. For example, "[3, 012]" gives {"3", "12"}
     * and "[]" gives an empty set. A non-numeric element throws NumberFormatException.
     */
    private static ArraySet<String> parseStringSet(String value) {
        ArraySet<String> result = new ArraySet<>();
        String[] str = value.replace("[", "").replace("]", "").split(",");
        for (String s : str) {
            if (s != null && !"".equals(s.trim())) {
                result.add(Long.valueOf(s.trim()).toString());
            }
        }
        return result;
    }

    /**
     * Runs only when the user confirms the new-device dialog. It resets S67 to the system default
     * notification Uri and S13 to an empty set. With READ_CONTACTS granted, every T8 row with a
     * non-empty C16 gets the id of the matching contact on this phone, which is "" when nothing
     * matches.
     */
    private static void linkContacts(MainActivity activity) {
        // reset phone contact synchronization for correct restoring
        SharedPreferences.Editor prefEditor = BaseActivity.getDefaultPrefs().edit();
        prefEditor.putString("S67", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        prefEditor.putStringSet("S13", new ArraySet<String>());
        prefEditor.commit();


        if (AppUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {

            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            Cursor cursor = db.query("T8", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String contactPassportId = cursor.getString(cursor.getColumnIndex("C16"));
                        if (contactPassportId != null && !"".equals(contactPassportId.trim())) {
                            long contactId = cursor.getLong(cursor.getColumnIndex("id"));
                            String idOnPhone = findContactId(activity, cursor);
                            updateContactId(activity, contactId, idOnPhone);
                        }
                    }
                }
                cursor.close();
            }
        }
    }


    /**
     * The activity is restarted so it reloads from the restored database and preferences.
     */
    private static void finishRestore(MainActivity activity) {
        activity.showInfoMessage(activity.getString(R.string.done_successfully));
        activity.restartActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefills the file name with a generated name and the directory with S65. The restore
        // picker opens in that directory only when it is set and still exists.
        View v = inflater.inflate(R.layout.fragment_backup, container, false);

        ((TextView) v.findViewById(R.id.file_name)).setText(isTrashLearned());

        String dir = BaseActivity.getDefaultPrefs().getString("S65", "");
        ((FileBox) v.findViewById(R.id.directory)).setText(dir);
        final FileBox dump = ((FileBox) v.findViewById(R.id.file_dump));
        if (!"".equals(dir) && new File(dir).exists()) {
            dump.setDefaultPath(dir);
        }
        // The mask is a regular expression that matches names ending in .bkp, the extension
        // createBackupFile writes.
        dump.setFilesMask(".*\\.bkp");

        v.findViewById(R.id.button_backup).setOnClickListener(this);
        v.findViewById(R.id.button_email).setOnClickListener(this);
        v.findViewById(R.id.button_upload).setOnClickListener(this);
        v.findViewById(R.id.button_restore).setOnClickListener(this);

        return v;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.getId() == R.id.button_backup) {
            // The returned Uri is ignored here; the file is only written.
            createBackupFile();
        } else if (v.getId() == R.id.button_email) {
            sendBackupByEmail();
        } else if (v.getId() == R.id.button_upload) {
            uploadBackup();
        } else if (v.getId() == R.id.button_restore) {
            restoreFromFile();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While isPromoActive is true the menu is left as it is; otherwise it is cleared before
        // the superclass fills it.
        if (getMainActivity().isPromoActive()) return;
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.backup);
    }

}
