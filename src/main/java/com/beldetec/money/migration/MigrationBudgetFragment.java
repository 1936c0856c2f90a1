/*
 * Imports a budget database from an older app into the current database on a background thread
 * while a horizontal progress dialog counts seventeen steps. The user taps the proceed button;
 * startMigration checks storage permission and the file picker, then importDatabase opens the
 * chosen file and calls copyTable once per table. copyTable empties each target table, then
 * rebuilds each row by mapping old column names to new ones. It also splits taxed transactions
 * into detail rows, and it asks a document fragment to post each row marked posted.
 * migrateSettings moves stored configuration pairs into the app preferences, and
 * setProgressMessage sends each step's label to the UI thread.
 */
package com.beldetec.money.migration;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.file.FileBox;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Owns the progress dialog that both the UI thread and the import thread touch; the dialog must
 * exist, which onCreateView ensures, before the proceed button can start an import.
 */
public class MigrationBudgetFragment extends BaseFragment implements View.OnClickListener {

    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", AppUtils.getCurrentLocale());
    private DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", AppUtils.getCurrentLocale());

    /**
     * Runs on the UI thread from the proceed button and only starts the import; all database work
     * is handed to a new thread so the UI stays responsive during the copy.
     */
    private void startMigration() {
        // Without write access to external storage the method stops here; the snackbar action only
        // asks for the permission, so the user has to press proceed again once it is granted.
        if (!AppUtils.hasPermission(getMainActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showSnackbar(
                    getString(R.string.no_permission_to_access_external_storage),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getMainActivity().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }, getString(R.string.grant_action_txt));
            return;
        }
        // getView() is non-null here because this method is reached only through a click on a view
        // inside this fragment's layout.
        final FileBox box = ((FileBox) getView().findViewById(R.id.file_dump));
        // When the file box does not validate, nothing is shown or started and the dialog stays
        // hidden.
        if (box.validate()) {
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum of 17 matches the last setProgress call in importDatabase, so the bar
            // reaches full width exactly when every table and the settings have been copied.
            this.progressDialog.setMax(17);
            this.progressDialog.setProgress(0);
            this.progressDialog.setMessage(getString(R.string.in_progress) + " ...");
            this.progressDialog.show();
            // The FileBox is captured as final so the worker thread can read the chosen path; no
            // reference to the thread is kept, so it cannot be cancelled or joined.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MigrationBudgetFragment.this.importDatabase(box);
                }
            });
            thread.start();
        }
    }

    // Copies the old app's configuration entries into the preferences
    private void migrateSettings(SQLiteDatabase originalDatabase) {
        // Each row is a key_data/value_data pair; only the twelve keys tested below are copied,
        // and any other key is read and ignored.
        Cursor cursor = originalDatabase.rawQuery("SELECT * FROM configuration_data", null);
        if (cursor != null) {
            // The preference editor is created only if the table has at least one row, so an empty
            // configuration table leaves preferences untouched.
            if (cursor.moveToFirst()) {
                SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
                do {
                    String key = cursor.getString(cursor.getColumnIndex("key_data"));
                    String val = cursor.getString(cursor.getColumnIndex("value_data"));
                    if ("currency_id".equals(key)) {
                        // Long.valueOf throws NumberFormatException when an id value is null or
                        // not numeric; the exception leaves this method and is caught by
                        // importDatabase, which ends the whole import with an error toast.
                        editor.putLong("K6", Long.valueOf(val));
                    } else if ("operational_currency_id".equals(key)) {
                        editor.putLong("K8", Long.valueOf(val));
                    } else if ("category_id".equals(key)) {
                        editor.putLong("K2", Long.valueOf(val));
                    } else if ("tax_category_id".equals(key)) {
                        editor.putLong("K14", Long.valueOf(val));
                    } else if ("goods_id".equals(key)) {
                        editor.putLong("K12", Long.valueOf(val));
                    } else if ("default_task_type_id".equals(key)) {
                        editor.putLong("K4", Long.valueOf(val));

                    } else if ("currency_name".equals(key)) {
                        // Name values are stored as the raw strings read from the old table,
                        // including null when the column is null.
                        editor.putString("K7", val);
                    } else if ("operational_currency_name".equals(key)) {
                        editor.putString("K9", val);
                    } else if ("category_name".equals(key)) {
                        editor.putString("K3", val);
                    } else if ("tax_category_name".equals(key)) {
                        editor.putString("K15", val);
                    } else if ("goods_name".equals(key)) {
                        editor.putString("K13", val);
                    } else if ("default_task_type_name".equals(key)) {
                        editor.putString("K5", val);
                    }
                } while (cursor.moveToNext());
                // commit writes synchronously, so the settings are saved before importDatabase
                // moves on to the document tables.
                editor.commit();
            }
            cursor.close();
        }
    }

    /**
     * Replaces the contents of tableName with every row of oldTableName, renaming columns through
     * a fixed map; fragment is null for plain lookup tables and set for document tables whose
     * posted rows need extra processing after insert.
     */
    private void copyTable(SQLiteDatabase oldDB, SQLiteDatabase database, String tableName, String oldTableName, DocumentFormFragment fragment) {
        // The target is emptied first so old ids can be reinserted without clashing with rows
        // already present.
        database.execSQL("DELETE FROM " + tableName);
        // T14 rows can create detail rows in T36 below, so T36 is cleared together with T14 and
        // left with only rows made by this copy.
        if ("T14".equals(tableName)) {
            database.execSQL("DELETE FROM T36");
        }
        // SQLite cannot run VACUUM inside an open transaction, so copyTable must not be called
        // while one is active on this database.
        database.execSQL("VACUUM");
        String selectQuery = "SELECT * FROM " + oldTableName;
        // The old table is read in full in a single query; a missing table makes rawQuery throw,
        // which ends the import through the catch in importDatabase.
        Cursor cursor = oldDB.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The source table must have an id column; the old id is reused as the new
                    // row's id and as the C1 parent key of any T36 detail rows.
                    long oldId = cursor.getLong(cursor.getColumnIndex("id"));
                    ContentValues contentValues = new ContentValues();
                    // getColumnIndex returns -1 for a column the old table lacks, so each mapping
                    // below applies only to tables that have that column, and one method can serve
                    // every table; values are moved as strings.
                    if (cursor.getColumnIndex("store_id") > -1) {
                        contentValues.put("C83", cursor.getString(cursor.getColumnIndex("store_id")));
                    }
                    if (cursor.getColumnIndex("borrower_id") > -1) {
                        // store_id, borrower_id and party_id all write C83, and each later put
                        // replaces the earlier one; a row with both borrower_id 4 and party_id 9
                        // ends up with C83 set to 9.
                        contentValues.put("C83", cursor.getString(cursor.getColumnIndex("borrower_id")));
                    }
                    if (cursor.getColumnIndex("autocreation") > -1) {
                        contentValues.put("L44", cursor.getString(cursor.getColumnIndex("autocreation")));
                    }

                    if (cursor.getColumnIndex("doc_type") > -1) {
                        contentValues.put("L8", cursor.getString(cursor.getColumnIndex("doc_type")));
                    }

                    if (cursor.getColumnIndex("title") > -1) {
                        contentValues.put("L30", cursor.getString(cursor.getColumnIndex("title")));
                    }
                    if (cursor.getColumnIndex("repetition") > -1) {
                        contentValues.put("L29", cursor.getString(cursor.getColumnIndex("repetition")));
                    }
                    if (cursor.getColumnIndex("next_date") > -1) {
                        contentValues.put("L28", cursor.getString(cursor.getColumnIndex("next_date")));
                    }
                    if (cursor.getColumnIndex("reminder_type") > -1) {
                        contentValues.put("L17", cursor.getString(cursor.getColumnIndex("reminder_type")));
                    }
                    if (cursor.getColumnIndex("active") > -1) {
                        contentValues.put("L27", cursor.getString(cursor.getColumnIndex("active")));
                    }
                    if (cursor.getColumnIndex("reminder_date") > -1) {
                        contentValues.put("L16", cursor.getString(cursor.getColumnIndex("reminder_date")));
                    }
                    if (cursor.getColumnIndex("status") > -1) {
                        contentValues.put("L13", cursor.getString(cursor.getColumnIndex("status")));
                    }
                    if (cursor.getColumnIndex("priority") > -1) {
                        contentValues.put("L12", cursor.getString(cursor.getColumnIndex("priority")));
                    }
                    if (cursor.getColumnIndex("type_id") > -1) {
                        contentValues.put("C92", cursor.getString(cursor.getColumnIndex("type_id")));
                    }
                    if (cursor.getColumnIndex("due_date") > -1) {
                        contentValues.put("C97", cursor.getString(cursor.getColumnIndex("due_date")));
                    }
                    if (cursor.getColumnIndex("to_date") > -1) {
                        contentValues.put("C98", cursor.getString(cursor.getColumnIndex("to_date")));
                    }
                    if (cursor.getColumnIndex("ancestor_id") > -1) {
                        contentValues.put("C1", cursor.getString(cursor.getColumnIndex("ancestor_id")));
                    }
                    if (cursor.getColumnIndex("doc_sum") > -1) {
                        contentValues.put("C21", cursor.getString(cursor.getColumnIndex("doc_sum")));
                    }
                    if (cursor.getColumnIndex("price") > -1) {
                        contentValues.put("C23", cursor.getString(cursor.getColumnIndex("price")));
                    }
                    if (cursor.getColumnIndex("qty") > -1) {
                        contentValues.put("C22", cursor.getString(cursor.getColumnIndex("qty")));
                    }
                    if (cursor.getColumnIndex("return_date") > -1) {
                        contentValues.put("C99", cursor.getString(cursor.getColumnIndex("return_date")));
                    }
                    if (cursor.getColumnIndex("amount_to") > -1) {
                        contentValues.put("L19", cursor.getString(cursor.getColumnIndex("amount_to")));
                    }
                    if (cursor.getColumnIndex("currency_to_id") > -1) {
                        contentValues.put("L1", cursor.getString(cursor.getColumnIndex("currency_to_id")));
                    }

                    if (cursor.getColumnIndex("account_to_id") > -1) {
                        contentValues.put("C80", cursor.getString(cursor.getColumnIndex("account_to_id")));
                    }

                    if (cursor.getColumnIndex("tax_category_id") > -1) {
                        contentValues.put("L52", cursor.getString(cursor.getColumnIndex("tax_category_id")));
                    }
                    if (cursor.getColumnIndex("tax_currency_id") > -1) {
                        contentValues.put("L50", cursor.getString(cursor.getColumnIndex("tax_currency_id")));
                    }
                    if (cursor.getColumnIndex("tax_amount") > -1) {
                        contentValues.put("L49", cursor.getString(cursor.getColumnIndex("tax_amount")));
                    }
                    if (cursor.getColumnIndex("tax_direction") > -1) {
                        contentValues.put("L48", cursor.getString(cursor.getColumnIndex("tax_direction")));
                    }
                    if (cursor.getColumnIndex("sms_template_id") > -1) {
                        contentValues.put("C44", cursor.getString(cursor.getColumnIndex("sms_template_id")));
                    }
                    if (cursor.getColumnIndex("sms_id") > -1) {
                        contentValues.put("L54", cursor.getString(cursor.getColumnIndex("sms_id")));
                    }
                    if (cursor.getColumnIndex("amount") > -1) {
                        contentValues.put("L10", cursor.getString(cursor.getColumnIndex("amount")));
                    }
                    if (cursor.getColumnIndex("template_id") > -1) {
                        contentValues.put("C43", cursor.getString(cursor.getColumnIndex("template_id")));
                    }
                    if (cursor.getColumnIndex("doc_date") > -1) {
                        contentValues.put("C96", cursor.getString(cursor.getColumnIndex("doc_date")));
                    }
                    if (cursor.getColumnIndex("direction") > -1) {
                        contentValues.put("C74", cursor.getString(cursor.getColumnIndex("direction")));
                    }

                    // Tables without a posted column keep posted at 0, so their rows never reach
                    // afterSaveRecord; posted is read as an int because it is tested numerically
                    // below.
                    int posted = 0;
                    if (cursor.getColumnIndex("posted") > -1) {
                        posted = cursor.getInt(cursor.getColumnIndex("posted"));
                        contentValues.put("L22", posted);
                    }

                    // category_id is written to C26 here and again further down with the same
                    // value, so the second put changes nothing.
                    if (cursor.getColumnIndex("category_id") > -1) {
                        contentValues.put("C26", cursor.getString(cursor.getColumnIndex("category_id")));
                    }
                    if (cursor.getColumnIndex("account_id") > -1) {
                        contentValues.put("C75", cursor.getString(cursor.getColumnIndex("account_id")));
                    }
                    if (cursor.getColumnIndex("purse_id") > -1) {
                        contentValues.put("L66", cursor.getString(cursor.getColumnIndex("purse_id")));
                    }
                    if (cursor.getColumnIndex("life_event_id") > -1) {
                        contentValues.put("C42", cursor.getString(cursor.getColumnIndex("life_event_id")));
                    }
                    if (cursor.getColumnIndex("party_id") > -1) {
                        contentValues.put("C83", cursor.getString(cursor.getColumnIndex("party_id")));
                    }
                    if (cursor.getColumnIndex("goods_id") > -1) {
                        contentValues.put("C53", cursor.getString(cursor.getColumnIndex("goods_id")));
                    }
                    if (cursor.getColumnIndex("custom_data") > -1) {
                        contentValues.put("L69", cursor.getString(cursor.getColumnIndex("custom_data")));
                    }
                    if (cursor.getColumnIndex("terminate_part") > -1) {
                        contentValues.put("L65", cursor.getString(cursor.getColumnIndex("terminate_part")));
                    }
                    if (cursor.getColumnIndex("required_part") > -1) {
                        contentValues.put("L64", cursor.getString(cursor.getColumnIndex("required_part")));
                    }
                    if (cursor.getColumnIndex("account_part") > -1) {
                        contentValues.put("L63", cursor.getString(cursor.getColumnIndex("account_part")));
                    }
                    if (cursor.getColumnIndex("category_part") > -1) {
                        contentValues.put("L62", cursor.getString(cursor.getColumnIndex("category_part")));
                    }
                    if (cursor.getColumnIndex("currency_part") > -1) {
                        contentValues.put("L61", cursor.getString(cursor.getColumnIndex("currency_part")));
                    }
                    if (cursor.getColumnIndex("sms_content") > -1) {
                        contentValues.put("L60", cursor.getString(cursor.getColumnIndex("sms_content")));
                    }
                    if (cursor.getColumnIndex("from_col") > -1) {
                        contentValues.put("L59", cursor.getString(cursor.getColumnIndex("from_col")));
                    }
                    if (cursor.getColumnIndex("currency_sequence") > -1) {
                        contentValues.put("L58", cursor.getString(cursor.getColumnIndex("currency_sequence")));
                    }
                    if (cursor.getColumnIndex("notify_on_dash") > -1) {
                        contentValues.put("L57", cursor.getString(cursor.getColumnIndex("notify_on_dash")));
                    }
                    if (cursor.getColumnIndex("save_text_in_action") > -1) {
                        contentValues.put("L56", cursor.getString(cursor.getColumnIndex("save_text_in_action")));
                    }
                    if (cursor.getColumnIndex("save_for_review") > -1) {
                        contentValues.put("L55", cursor.getString(cursor.getColumnIndex("save_for_review")));
                    }
                    if (cursor.getColumnIndex("priority") > -1) {
                        contentValues.put("L12", cursor.getString(cursor.getColumnIndex("priority")));
                    }
                    if (cursor.getColumnIndex("active") > -1) {
                        contentValues.put("L27", cursor.getString(cursor.getColumnIndex("active")));
                    }
                    if (cursor.getColumnIndex("track_settlement") > -1) {
                        contentValues.put("L25", cursor.getString(cursor.getColumnIndex("track_settlement")));
                    }
                    if (cursor.getColumnIndex("address") > -1) {
                        contentValues.put("C70", cursor.getString(cursor.getColumnIndex("address")));
                    }
                    if (cursor.getColumnIndex("email") > -1) {
                        contentValues.put("C67", cursor.getString(cursor.getColumnIndex("email")));
                    }
                    if (cursor.getColumnIndex("work_phone") > -1) {
                        contentValues.put("C73", cursor.getString(cursor.getColumnIndex("work_phone")));
                    }
                    if (cursor.getColumnIndex("mobile") > -1) {
                        contentValues.put("C71", cursor.getString(cursor.getColumnIndex("mobile")));
                    }
                    if (cursor.getColumnIndex("type") > -1) {
                        contentValues.put("L20", cursor.getString(cursor.getColumnIndex("type")));
                    }
                    if (cursor.getColumnIndex("vis_on_dash") > -1) {
                        contentValues.put("L40", cursor.getString(cursor.getColumnIndex("vis_on_dash")));
                    }
                    if (cursor.getColumnIndex("inc_into_balance") > -1) {
                        contentValues.put("L41", cursor.getString(cursor.getColumnIndex("inc_into_balance")));
                    }
                    if (cursor.getColumnIndex("inc_into_stat") > -1) {
                        contentValues.put("L42", cursor.getString(cursor.getColumnIndex("inc_into_stat")));
                    }
                    if (cursor.getColumnIndex("multicurrency") > -1) {
                        contentValues.put("C52", cursor.getString(cursor.getColumnIndex("multicurrency")));
                    }
                    if (cursor.getColumnIndex("comment") > -1) {
                        contentValues.put("L23", cursor.getString(cursor.getColumnIndex("comment")));
                    }
                    if (cursor.getColumnIndex("currency_id") > -1) {
                        contentValues.put("C46", cursor.getString(cursor.getColumnIndex("currency_id")));
                    }
                    if (cursor.getColumnIndex("literal_code") > -1) {
                        contentValues.put("C2", cursor.getString(cursor.getColumnIndex("literal_code")));
                    }
                    if (cursor.getColumnIndex("numeral_code") > -1) {
                        contentValues.put("C3", cursor.getString(cursor.getColumnIndex("numeral_code")));
                    }
                    if (cursor.getColumnIndex("rate") > -1) {
                        contentValues.put("C4", cursor.getString(cursor.getColumnIndex("rate")));
                    }
                    if (cursor.getColumnIndex("category_id") > -1) {
                        contentValues.put("C26", cursor.getString(cursor.getColumnIndex("category_id")));
                    }
                    if (cursor.getColumnIndex("color_data") > -1) {
                        contentValues.put("C7", cursor.getString(cursor.getColumnIndex("color_data")));
                    }
                    if (cursor.getColumnIndex("hide_in_reports") > -1) {
                        contentValues.put("L46", cursor.getString(cursor.getColumnIndex("hide_in_reports")));
                    }
                    if (cursor.getColumnIndex("name") > -1) {
                        contentValues.put("C8", cursor.getString(cursor.getColumnIndex("name")));
                    }
                    if (cursor.getColumnIndex("cc_limit") > -1) {
                        contentValues.put("L45", cursor.getString(cursor.getColumnIndex("cc_limit")));
                    }
                    // The id is put after all the mapped columns, so the new row keeps the old
                    // primary key; copied references such as ancestor_id, parent_id and
                    // category_id therefore still point at the same rows.
                    contentValues.put("id", oldId);
                    if (cursor.getColumnIndex("modified") > -1) {
                        contentValues.put("C25", cursor.getString(cursor.getColumnIndex("modified")));
                    }
                    if (cursor.getColumnIndex("parent_id") > -1) {
                        contentValues.put("C19", cursor.getString(cursor.getColumnIndex("parent_id")));
                    }
                    if (cursor.getColumnIndex("sub_items_qty") > -1) {
                        contentValues.put("C20", cursor.getString(cursor.getColumnIndex("sub_items_qty")));
                    }
                    if (cursor.getColumnIndex("deletable") > -1) {
                        contentValues.put("C24", cursor.getString(cursor.getColumnIndex("deletable")));
                    }
                    if (cursor.getColumnIndex("folder") > -1) {
                        contentValues.put("C17", cursor.getString(cursor.getColumnIndex("folder")));
                    }
                    if (cursor.getColumnIndex("skip_sync") > -1) {
                        contentValues.put("C18", cursor.getString(cursor.getColumnIndex("skip_sync")));
                    }
                    // For T12 rows that have a doc_date column, C96 is replaced with the due_date
                    // value, overriding the doc_date value stored earlier in this loop.
                    if (cursor.getColumnIndex("doc_date") > -1 && "T12".equals(tableName)) {
                        contentValues.put("C96", cursor.getString(cursor.getColumnIndex("due_date")));
                    }
                    // A transaction with a tax amount is split into two detail rows: the main amount and the tax expense
                    if("T14".equals(tableName) && contentValues.get("L49") != null && !"".equals(contentValues.getAsString("L49")) && !"0".equals(contentValues.getAsString("L49")) && !"0.00".equals(contentValues.getAsString("L49"))) {
                        // L77 is set to "1" on the header row so it carries a marker that its
                        // amounts now live in the T36 detail rows.
                        contentValues.put("L77", "1");
                        // The first detail row carries the main amount: it copies the header's
                        // category, currency, account, C83, C42, direction and L10, so for the
                        // example above it holds 100.
                        ContentValues details1 = new ContentValues();
                        details1.put("C1", oldId);
                        if (contentValues.get("C26") != null) {
                            details1.put("C26", contentValues.getAsString("C26"));
                        }
                        if (contentValues.get("C46") != null) {
                            details1.put("C46", contentValues.getAsString("C46"));
                        }
                        if (contentValues.get("C75") != null) {
                            details1.put("C75", contentValues.getAsString("C75"));
                        }
                        if (contentValues.get("C83") != null) {
                            details1.put("C83", contentValues.getAsString("C83"));
                        }
                        if (contentValues.get("C42") != null) {
                            details1.put("C42", contentValues.getAsString("C42"));
                        }
                        if (contentValues.get("C74") != null) {
                            details1.put("C74", contentValues.getAsString("C74"));
                        }
                        if (contentValues.get("L10") != null) {
                            details1.put("L10", contentValues.getAsString("L10"));
                        }
                        // This is the same database handle importDatabase passes in as database,
                        // so the detail rows go into the database that T36 was cleared in.
                        HandyApplication.getDatabase().getWritableDatabase().insert("T36", null, details1);

                        // The second detail row carries the tax: its category and currency come
                        // from the tax fields L52 and L50, and its L10 is the tax amount, "5.00"
                        // in the example.
                        ContentValues details2 = new ContentValues();
                        details2.put("C1", oldId);
                        if (contentValues.get("L52") != null) {
                            details2.put("C26", contentValues.getAsString("L52"));
                        }
                        if (contentValues.get("L50") != null) {
                            details2.put("C46", contentValues.getAsString("L50"));
                        }
                        if (contentValues.get("C75") != null) {
                            details2.put("C75", contentValues.getAsString("C75"));
                        }
                        if (contentValues.get("C83") != null) {
                            details2.put("C83", contentValues.getAsString("C83"));
                        }
                        if (contentValues.get("C42") != null) {
                            details2.put("C42", contentValues.getAsString("C42"));
                        }
                        // The tax row's direction is always the expense code, whatever
                        // tax_direction (L48) held in the old row.
                        details2.put("C74", TransactionDirection.EXPENSE.getCode());
                        if (contentValues.get("L49") != null) {
                            details2.put("L10", contentValues.getAsString("L49"));
                        }
                        HandyApplication.getDatabase().getWritableDatabase().insert("T36", null, details2);
                        // The tax fields are dropped from the header after both detail rows are
                        // written, so the tax amount is stored only in T36 and not in both places.
                        contentValues.remove("L49");
                        if (contentValues.get("L52") != null) {
                            contentValues.remove("L52");
                        }
                        if (contentValues.get("L50") != null) {
                            contentValues.remove("L50");
                        }
                        if (contentValues.get("L48") != null) {
                            contentValues.remove("L48");
                        }

                    }
                    // SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
                    // for example by a constraint, so such a row is skipped and the loop
                    // continues.
                    database.insert(tableName, null, contentValues);
                    // Only rows with posted above 0 in a table that has a document fragment are
                    // passed to afterSaveRecord, keyed by the preserved old id, after the row
                    // itself has been inserted.
                    if (posted > 0 && fragment != null) {
                        fragment.afterSaveRecord(oldId, false);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Runs on the worker thread started by startMigration; each step uses the app's writable
     * database as target, and the order matters because later tables refer to ids copied by
     * earlier ones.
     */
    private void importDatabase(FileBox box) {
        SQLiteDatabase oldDB = null;
        try {
            // openOrCreateDatabase creates an empty database when the path does not exist; the
            // first query against it then fails and the import ends through the catch below.
            oldDB = SQLiteDatabase.openOrCreateDatabase(box.getTextValue(), null);
            BackupFragment.saveAccountsJson();
            // The accounts JSON is read back from the default preferences under S64 after
            // saveAccountsJson has run and passed to importAccounts; a missing entry yields null.
            String json = BaseActivity.getDefaultPrefs().getString("S64", null);
            // Import mode is switched on before any table is touched, and this method never
            // switches it off.
            getMainActivity().setImportMode(true);
            BackupFragment.importAccounts(getMainActivity(), json);

            setProgressMessage(getString(R.string.main_menu_category));
            // Lookup tables such as categories, goods, currencies, accounts, task types, life
            // events, parties and SMS templates are copied before any document table, so documents
            // inserted later find the ids they reference.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T6", "category", null);
            this.progressDialog.setProgress(1);
            setProgressMessage(getString(R.string.main_menu_goods));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T7", "goods", null);
            this.progressDialog.setProgress(2);
            setProgressMessage(getString(R.string.main_menu_currency));
            // Rate history is copied into T5 before the currency table T4; both are full
            // replacements, so their relative order only affects which is empty for a moment.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T5", "currency_rate_history", null);
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T4", "currency", null);
            // The static dashboard flag is raised here, in the middle of the import, so it is
            // already set even if a later step fails.
            DashboardFragment.refreshTasks = true;
            this.progressDialog.setProgress(3);
            setProgressMessage(getString(R.string.main_menu_account));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T2", "account", null);
            this.progressDialog.setProgress(4);
            setProgressMessage(getString(R.string.main_menu_task_type));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T1", "task_type", null);
            this.progressDialog.setProgress(5);
            setProgressMessage(getString(R.string.main_menu_project));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T24", "life_event", null);
            this.progressDialog.setProgress(6);
            setProgressMessage(getString(R.string.main_menu_party));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T8", "party", null);
            this.progressDialog.setProgress(7);
            setProgressMessage(getString(R.string.main_menu_sms_template));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T29", "sms_templates", null);
            this.progressDialog.setProgress(8);
            setProgressMessage(getString(R.string.configuration));
            // Settings move after the lookup tables, so the default ids they store already exist
            // in the copied tables.
            migrateSettings(oldDB);

            // The document fragments are created only as helpers for afterSaveRecord and are never
            // shown; each gets the activity and the table it posts for, matching the target passed
            // to copyTable below.
            final ExchangeFragment exchangeFragment = new ExchangeFragment();
            exchangeFragment.setMainActivity(getMainActivity());
            exchangeFragment.setTableName("T19");
            final TransferFragment transferFragment = new TransferFragment();
            transferFragment.setMainActivity(getMainActivity());
            transferFragment.setTableName("T18");
            final DealFragment dealFragment = new DealFragment();
            dealFragment.setMainActivity(getMainActivity());
            dealFragment.setTableName("T9");
            final PurchaseFragment purchaseFragment = new PurchaseFragment();
            purchaseFragment.setMainActivity(getMainActivity());
            purchaseFragment.setTableName("T10");
            final TransactionFragment transactionFragment = new TransactionFragment();
            transactionFragment.setMainActivity(getMainActivity());
            transactionFragment.setTableName("T14");

            this.progressDialog.setProgress(9);
            setProgressMessage(getString(R.string.main_menu_task));
            // Task rows (T13) are copied before tasks (T12), and the same rows-before-header order
            // is used for purchases and budgets below.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T13", "task_rows", null);
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T12", "task", null);
            this.progressDialog.setProgress(10);
            setProgressMessage(getString(R.string.main_menu_operation_template));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T17", "payment_template", null);
            this.progressDialog.setProgress(11);
            setProgressMessage(getString(R.string.main_menu_transaction));
            // Only this call gets the tax split and the T36 clearing inside copyTable, both keyed
            // on the table name T14.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T14", "cash_transaction", transactionFragment);
            this.progressDialog.setProgress(12);
            setProgressMessage(getString(R.string.main_menu_transfer));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T18", "cash_transfer", transferFragment);
            this.progressDialog.setProgress(13);
            setProgressMessage(getString(R.string.main_menu_exchange));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T19", "cash_exchange", exchangeFragment);
            this.progressDialog.setProgress(14);
            setProgressMessage(getString(R.string.main_menu_deal));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T9", "loan", dealFragment);
            this.progressDialog.setProgress(15);
            setProgressMessage(getString(R.string.main_menu_purchase));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T11", "purchase_rows", null);
            // purchase_rows is copied first, so when afterSaveRecord runs for a posted purchase
            // the rows already exist in T11.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T10", "purchase", purchaseFragment);
            this.progressDialog.setProgress(16);
            setProgressMessage(getString(R.string.main_menu_budget));
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T16", "budget_rows", null);
            // Budgets are copied with no fragment, so their rows are inserted as they are and
            // never posted.
            copyTable(oldDB, HandyApplication.getDatabase().getWritableDatabase(), "T15", "budget", null);
            this.progressDialog.setProgress(17);

            setProgressMessage(getString(R.string.done_successfully));
            SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
            // K22 is written only after every step has succeeded, because any exception jumps to
            // the catch before reaching this line.
            editor.putBoolean("K22", true);
            editor.apply();

            // The Handler is created inside the UI-thread runnable, so it binds to the main
            // looper; creating it on the worker thread, which has no looper, would throw.
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    // The success message stays visible for about two seconds before the dialog
                    // closes and the activity is told the data was imported.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MigrationBudgetFragment.this.progressDialog.dismiss();
                            getMainActivity().onDataImported();
                        }
                    }, 1999);
                }
            });
        } catch (final Exception ex) {
            // The stack trace is printed only on an emulator; on a device the failure appears only
            // as the toast below.
            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
            // Dialog and toast calls are posted to the UI thread because this catch runs on the
            // worker thread; steps that finished before the failure are not undone.
            getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MigrationBudgetFragment.this.progressDialog.dismiss();
                    BaseActivity.showCustomToast(getActivity(), "ERROR: " + ex.getMessage(), true, false);
                }
            });
        } finally {
            // The old database is closed on both success and failure; oldDB stays null when
            // opening itself threw, so the check skips the close.
            if (oldDB != null) {
                oldDB.close();
            }
        }
    }

    /**
     * Lets the worker thread change the dialog text by posting the change to the UI thread; the
     * message is final so the runnable can capture it.
     */
    private void setProgressMessage(final String message) {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MigrationBudgetFragment.this.progressDialog.setMessage(message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the proceed button starts the import; clicks from other views with this listener
        // are ignored.
        if (v.getId() == R.id.button_proceed) {
            startMigration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The proceed button is wired here, so the dialog built below exists before any click can
        // reach startMigration.
        View view = inflater.inflate(R.layout.fragment_migration_budget, container, false);
        view.findViewById(R.id.button_proceed).setOnClickListener(this);
        // A new dialog is built each time the view is created, replacing the shared field read by
        // both threads.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.processing));
        // Touches outside the dialog do not close it, so the progress display stays up while the
        // import thread runs.
        progressDialog.setCanceledOnTouchOutside(false);
        return view;
    }

}
