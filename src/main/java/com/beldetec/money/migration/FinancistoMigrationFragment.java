/*
 * Imports a gzip-compressed, line-based export into the local SQLite tables on a background
 * thread, reading the file twice. Each line is a "key:value" pair, and a line starting with the
 * entity prefix ends the record gathered so far and passes it to importEntity, which routes it by
 * its $ENTITY value and the recount flag. The first pass writes categories, accounts, payees,
 * projects, currencies and rates, and fills the maps of currency ids, account currencies, location
 * titles and category bounds. The second pass inserts transactions and transfers using those maps,
 * so the passes must run in this order. After both passes, category parents are rebuilt from the
 * stored left/right bounds.
 */
package com.beldetec.money.migration;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountType;
import com.beldetec.money.party.DebtType;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.file.FileBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class FinancistoMigrationFragment extends TransactionSaver implements View.OnClickListener {
    /**
     * Exported amounts are whole minor units, so dividing by this at scale 2 turns, for example,
     * 12345 into 123.45.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Starts with the same text as the "$ENTITY" key that importEntity reads, so the line that
     * opens a record also supplies its type.
     */
    private final String entityPrefix = "$ENTITY:";
    /**
     * Maps an exported currency _id to the local T4 row id. Filled by importCurrency in pass one
     * and read whenever C46 is set.
     */
    private android.support.v4.util.ArrayMap<String, Long> currencyIds = new android.support.v4.util.ArrayMap<String, Long>();
    /**
     * Maps an exported account _id to its exported currency_id. An account's local currency takes
     * two lookups: this map, then currencyIds.
     */
    private android.support.v4.util.ArrayMap<String, String> accountCurrencies = new android.support.v4.util.ArrayMap<String, String>();
    /**
     * Each entry is [local category id, left, right], added by importCategory and used after pass
     * two to find each parent.
     */
    private ArrayList<ArrayList<Long>> categoryNodes = new ArrayList<ArrayList<Long>>();
    /**
     * Exported _id of the currency whose name equals the base currency code. It stays null until
     * that currency record is read, and importExchangeRate stores nothing while it is null.
     */
    private String baseCurrencyId = null;
    /**
     * Exported location _id mapped to its title. importTransaction puts the title in front of the
     * note.
     */
    private android.support.v4.util.ArrayMap<String, String> locationTitles = new android.support.v4.util.ArrayMap<String, String>();
    /**
     * Id of the "Closed" T2 row inserted between the passes. In pass two, inactive accounts get it
     * as their C19.
     */
    private Long closedAccountId = null;
    /**
     * Created on the first non-transfer transaction and reused for the rest of the import, bound
     * to table T14.
     */
    private TransactionFragment poster;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is built here but only shown when an import starts, and it is hidden from the
        // worker thread through runOnUiThread.
        View v = inflater.inflate(R.layout.fragment_migration_financisto, container, false);
        v.findViewById(R.id.button_proceed).setOnClickListener(this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);
        return v;
    }

    /**
     * These columns are blanked only once the file has been opened, so a rejected path leaves them
     * as they were.
     */
    private void isTrashLearned() {
        // If validation fails the method returns before the dialog opens or any state is cleared.
        final FileBox fileBox = (FileBox) getView().findViewById(R.id.file_dump);
        if (!fileBox.validate()) {
            return;
        }
        final String filePath = fileBox.getTextValue();
        progressDialog.show();
        // Empties the collections that pass one fills, so a repeated run does not parent
        // categories or map currencies from an earlier file.
        categoryNodes.clear();
        accountCurrencies.clear();
        currencyIds.clear();
        // All file and database work runs on a new thread, and the dialog stays up until the
        // finally block hides it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader br = null;
                try {
                    // First pass: reference data (categories, accounts, payees, projects, currencies, rates, locations)
                    android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
                    GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(new File(filePath)));
                    br = new BufferedReader(new InputStreamReader(gzis, "UTF-8"));
                    // Blanks C19, C17 and L43 on every T6 and T2 row before anything is imported.
                    // In T6, C19 is the parent link that is rebuilt at the end.
                    HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE " + "T6" + " SET " + "C19" + " = '', " + "C17" + " = '', " + "L43" + " = '' ");
                    HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE " + "T2" + " SET " + "C19" + " = '', " + "C17" + " = '', " + "L43" + " = '' ");
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // The value is all the text after the first colon, so "note:a:b" stores
                        // "a:b". A line like "note:" splits into one element and is skipped, so
                        // that key reads as null later.
                        String[] data = line.split(":");
                        if (data.length > 1) {
                            // The previous record is imported before this line is stored, because
                            // importEntity clears the map. The entity line then becomes the first
                            // key of the next record.
                            if (line.startsWith(entityPrefix)) {
                                importEntity(map, false);
                            }
                            map.put(data[0], line.substring(data[0].length() + 1));
                        }
                    }
                    // The last record has no entity line after it, so it is flushed here.
                    importEntity(map, false);
                    br.close();
                    // Setting K6, defaulting to 0, is the currency given to the "Closed" parent
                    // account.
                    long currencyId = getMainActivity().getSettings().getLong("K6", 0L);
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    // Parent account for inactive accounts
                    ContentValues values = new ContentValues();
                    values.put("C8", "Closed");
                    values.put("C25", System.currentTimeMillis());
                    values.put("C7", AppUtils.randomColorHex());
                    values.put("L20", AccountType.OTHER.getCode());
                    values.put("C46", currencyId);
                    values.put("C17", 1);
                    values.put("C52", 1);
                    values.put("L40", 1);
                    values.put("L41", 1);
                    values.put("L42", 1);
                    // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                    closedAccountId = db.insert("T2", null, values);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Second pass: transactions and account links
                    map = new android.support.v4.util.ArrayMap<String, String>();
                    gzis = new GZIPInputStream(new FileInputStream(new File(filePath)));
                    br = new BufferedReader(new InputStreamReader(gzis, "UTF-8"));
                    while ((line = br.readLine()) != null) {
                        String[] data = line.split(":");
                        if (data.length > 1) {
                            if (line.startsWith(entityPrefix)) {
                                // With recount true, only transaction records and account records
                                // act; every other type is discarded.
                                importEntity(map, true);
                            }
                            map.put(data[0], line.substring(data[0].length() + 1));
                        }
                    }
                    importEntity(map, true);
                    // Sets every category's C19 to NULL, so a category for which no parent is
                    // found below stays top-level.
                    HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE " + "T6" + " SET " + "C19" + " = NULL  ");
                    // Categories are stored as a nested set: the parent is the nearest node with a lower left and a greater right value
                    for (ArrayList<Long> category : categoryNodes) {
                        // y is the node's left bound and x is its right bound. For nodes A(1,10),
                        // B(2,5) and C(3,4), C scans j=2 and finds B (5 > 4), B scans j=1 and
                        // finds A, and A scans nothing and keeps no parent.
                        long y = category.get(1);
                        long x = category.get(2);
                        Long parentNodeId = null;
                        // Scanning downward from y-1 returns the closest enclosing node, not the
                        // root. The search is quadratic in the number of categories.
                        for (long j = y - 1; j > 0; j--) {
                            for (ArrayList<Long> possibleParent : categoryNodes) {
                                if (j == possibleParent.get(1) && possibleParent.get(2) > x) {
                                    parentNodeId = possibleParent.get(0);
                                    break;
                                }
                            }
                            if (parentNodeId != null)
                                break;
                        }
                        if (parentNodeId != null) {
                            // Adds 1 to the parent's count through BaseFragment.propagateCount
                            // before the child is linked.
                            BaseFragment.propagateCount("T6", HandyApplication.getDatabase().getWritableDatabase(), parentNodeId, 1);
                            // A statement is compiled per linked category and binds the parent id
                            // to C19 of the child row.
                            SQLiteStatement st = HandyApplication.getDatabase().getWritableDatabase().compileStatement("UPDATE " + "T6" + " SET " + "C19" + " =? WHERE " + "id" + " =? ");
                            st.bindLong(1, parentNodeId);
                            st.bindLong(2, category.get(0));
                            st.execute();
                        }
                    }
                    // The success message is only shown if the fragment is still attached and the
                    // activity is not closing.
                    if (getActivity() != null && isAdded() && !getMainActivity().isClosing()) {
                        getMainActivity().showMessage(getString(R.string.done_successfully));
                    }
                } catch (Exception e) {
                    if (HandyApplication.isEmulator()) {
                        e.printStackTrace();
                    }
                    // Any exception ends the whole import at the point reached. Rows already
                    // committed stay in place, and only the exception message is shown.
                    showMessage("ERROR: " + e.getMessage());
                } finally {
                    // The dialog is hidden on the UI thread, and only while an activity is still
                    // there to run it.
                    if (getActivity() != null && isAdded() && !getMainActivity().isClosing()) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.hide();
                            }
                        });
                    }
                    // Closing a BufferedReader that pass one already closed has no effect. This
                    // close covers a reader left open by an exception.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Called for non-template records whose to_account_id is not "0". from_amount is signed for
     * the source account and to_amount for the destination.
     */
    private void importTransfer(android.support.v4.util.ArrayMap<String, String> map) {
        final String sourceAccountId = map.get("from_account_id");
        final String destinationAccountId = map.get("to_account_id");
        final String sourceAmountValue = map.get("from_amount");
        final String destinationAmountValue = map.get("to_amount");
        final BigDecimal sourceAmount = MoneyFormat.parseAmountOrZero(sourceAmountValue).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        final BigDecimal destinationAmount = MoneyFormat.parseAmountOrZero(destinationAmountValue).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        String projectIdValue = map.get("project_id");
        // "0", "-1" and an empty string all mean no project. A missing key is already null.
        if ("0".equals(projectIdValue) || "-1".equals(projectIdValue) || "".equals(projectIdValue)) {
            projectIdValue = null;
        }
        String categoryIdValue = map.get("category_id");
        if ("0".equals(categoryIdValue) || "-1".equals(categoryIdValue) || "".equals(categoryIdValue)) {
            categoryIdValue = null;
        }
        // If the destination amount is exactly the negated source, for example -5000 and 5000
        // becoming -50.00 and 50.00, a plain transfer in the source currency is made. Otherwise,
        // for example -5000 and 4800, the fee variant records both amounts with each account's own
        // currency.
        if (sourceAmount.negate().compareTo(destinationAmount) == 0) {
            // Long.valueOf throws if datetime or either account id is missing, and the exception
            // propagates to run and stops the import.
            addTransfer(sourceAmount, Long.valueOf(map.get("datetime")).longValue(), map.get("note"),
                    currencyIds.get(accountCurrencies.get(sourceAccountId)), Long.valueOf(sourceAccountId), Long.valueOf(destinationAccountId),
                    categoryIdValue == null ? null : Long.valueOf(categoryIdValue), projectIdValue == null ? null : Long.valueOf(projectIdValue));
        } else {
            addTransferWithFee(sourceAmount, Long.valueOf(map.get("datetime")).longValue(), map.get("note"),
                    currencyIds.get(accountCurrencies.get(sourceAccountId)), Long.valueOf(sourceAccountId), Long.valueOf(destinationAccountId),
                    destinationAmount, currencyIds.get(accountCurrencies.get(destinationAccountId)),
                    categoryIdValue == null ? null : Long.valueOf(categoryIdValue), projectIdValue == null ? null : Long.valueOf(projectIdValue));
        }
    }

    /**
     * In pass one (recount false) reference types are written. In pass two (recount true)
     * transactions and a second handling of accounts run. Unknown or missing entity types are
     * ignored.
     */
    private void importEntity(android.support.v4.util.ArrayMap<String, String> map, boolean recount) {
        final String entity = map.get("$ENTITY");
        if ("category".equals(entity) && !recount) {
            importCategory(map);
        } else if ("account".equals(entity) && !recount) {
            importAccount(map);
        } else if ("payee".equals(entity) && !recount) {
            importPayee(map);
        } else if ("project".equals(entity) && !recount) {
            importProject(map);
        } else if ("currency".equals(entity) && !recount) {
            importCurrency(map);
        } else if ("transactions".equals(entity) && recount) {
            importTransaction(map);
        } else if ("currency_exchange_rate".equals(entity) && !recount) {
            importExchangeRate(map);
        } else if ("locations".equals(entity) && !recount) {
            locationTitles.put(map.get("_id"), map.get("title"));
        } else if ("account".equals(entity) && recount) {
            // By pass two currencyIds is complete, so the account's local currency is set now. A
            // missing or non-positive id leaves the default set by importAccount.
            Long currencyId = currencyIds.get(map.get("currency_id"));
            if (currencyId != null && currencyId > 0) {
                HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE T2 SET C46 = ? WHERE id = ? ",
                        new Object[]{String.valueOf(currencyId), map.get("_id")});
            }
            // Any value other than "1", including a missing flag, counts as inactive. The account
            // is moved under the Closed account, whose count rises by 1.
            if (!"1".equals(map.get("is_active"))) {
                HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE T2 SET C19 = ? WHERE id = ? ",
                        new Object[]{String.valueOf(closedAccountId), map.get("_id")});
                propagateCount("T2", HandyApplication.getDatabase().getWritableDatabase(), closedAccountId.longValue(), 1);
            }
        }
        // The map is cleared even for ignored records, so every record starts empty.
        map.clear();
    }

    private void importTransaction(android.support.v4.util.ArrayMap<String, String> map) {
        // Only records with is_template "0" are imported, transfers included. A missing flag is
        // skipped as well.
        if (!"0".equals(map.get("is_template"))) {
            return;
        }
        // A missing to_account_id also counts as not "0" and goes to importTransfer.
        if (!"0".equals(map.get("to_account_id"))) {
            importTransfer(map);
            return;
        }
        if (poster == null) {
            poster = new TransactionFragment();
            poster.setContext(getMainActivity());
            poster.setMainActivity(getMainActivity());
            poster.setTableName("T14");
        }
        final String parentId = map.get("parent_id");
        final String accountId = map.get("from_account_id");
        final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        long newId = 0L;
        try {
            BigDecimal amount = MoneyFormat.parseAmountOrZero(map.get("from_amount")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            String categoryIdValue = map.get("category_id");
            // "-1" sets the L77 flag. Both "0" and "-1" are replaced by the id of the default
            // "others" category, which findOrInsertId finds or creates by C8 in T6.
            boolean isTransfer = "-1".equals(categoryIdValue);
            if ("0".equals(categoryIdValue) || "-1".equals(categoryIdValue)) {
                categoryIdValue = String.valueOf(findOrInsertId(getString(R.string.default_category_others), "C8", "T6"));
            }
            String projectIdValue = map.get("project_id");
            if ("0".equals(projectIdValue)) {
                projectIdValue = null;
            }
            String payeeIdValue = map.get("payee_id");
            if ("0".equals(payeeIdValue)) {
                payeeIdValue = null;
            }
            String locationIdValue = map.get("location_id");
            if ("0".equals(locationIdValue)) {
                locationIdValue = null;
            }
            ContentValues values = new ContentValues();
            String orderTable = "T14";
            // parent_id "0" makes a top-level T14 row keyed by its own _id. Any other value makes
            // a split row in T36 linked through C1. A missing parent_id makes Long.valueOf throw,
            // which is reported as SAVE ERROR with newId left at 0.
            if ("0".equals(parentId)) {
                newId = Long.valueOf(map.get("_id"));
                values.put("L22", 0);
                values.put("L77", isTransfer ? 1 : 0);
                values.put("C25", System.currentTimeMillis());
                values.put("C96", map.get("datetime"));
            } else {
                newId = Long.valueOf(parentId);
                values.put("C1", parentId);
                orderTable = "T36";
                try {
                    // The parent's confirmation is revoked before a split row is added. A failure
                    // here is only reported, and the insert still goes ahead.
                    poster.revokeConfirmation(newId);
                } catch (Exception unposterError) {
                    if (HandyApplication.isEmulator()) {
                        unposterError.printStackTrace();
                    }
                    postError("UNPOST ERROR: " + unposterError.getClass().getSimpleName() + ": " + unposterError.getMessage());
                }
            }
            // With location "Home" and note "lunch" the value is "Home. lunch", and with no note
            // it is just "Home". Without a location it is the note alone, possibly null.
            values.put("L23", locationIdValue == null ? map.get("note") : locationTitles.get(locationIdValue) + (map.get("note") == null ? "" : ". " + map.get("note")));
            values.put("C46", currencyIds.get(accountCurrencies.get(accountId)));
            values.put("C75", accountId);
            values.put("C26", categoryIdValue);
            values.put("C83", payeeIdValue);
            values.put("C42", projectIdValue);
            // The sign picks the direction and the stored amount is always non-negative, so -12.50
            // becomes EXPENSE with 12.50.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                values.put("C74", TransactionDirection.EXPENSE.getCode());
                amount = amount.negate();
            } else {
                values.put("C74", TransactionDirection.INCOME.getCode());
            }
            values.put("L10", MoneyFormat.formatMoneyAmount(amount));
            // Reusing the exported _id as the row id keeps parent_id references from later split
            // rows pointing at this row.
            values.put("id", map.get("_id"));
            db.insert(orderTable, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Without setTransactionSuccessful the insert is rolled back, yet afterSaveRecord
            // below still runs for newId.
            db.endTransaction();
        }
        try {
            // For split rows newId is the parent's id, so the parent is processed again after each
            // of its parts is inserted.
            poster.afterSaveRecord(newId, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void importCurrency(android.support.v4.util.ArrayMap<String, String> map) {
        String currency = map.get("name");
        // A missing or empty name falls back to the literal "OOO".
        if (currency == null || "".equals(currency)) {
            currency = "OOO";
        }
        // An existing T4 row with the same C2 is reused, so no duplicate currency is created.
        Long currId = queryIdByName(currency, "C2", "T4", null);
        if (currId == null) {
            final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("C8", currency);
            values.put("C2", currency);
            values.put("C25", System.currentTimeMillis());
            values.put("C7", AppUtils.randomColorHex());
            // A new currency gets rate "1.0" in T4 plus a matching T5 rate row with a fixed
            // timestamp.
            values.put("C4", "1.0");
            currId = db.insert("T4", null, values);
            values = new ContentValues();
            values.put("C46", currId);
            values.put("C25", 384466501000L);
            values.put("C4", "1.00");
            db.insert("T5", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // The mapping is recorded for both reused and new currencies.
        currencyIds.put(map.get("_id"), currId);
        // Compares against the raw exported name, not the "OOO" fallback.
        if (getBaseCurrencyCode(getMainActivity()).equals(map.get("name"))) {
            baseCurrencyId = map.get("_id");
        }
    }

    private void importAccount(android.support.v4.util.ArrayMap<String, String> map) {
        final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("C8", map.get("title"));
        values.put("C25", System.currentTimeMillis());
        values.put("C7", AppUtils.randomColorHex());
        values.put("L20", AccountType.OTHER.getCode());
        // The exported _id is used as the local id, so the lookup decides between insert and
        // update.
        Long id = queryIdByName(map.get("_id"), "id", "T2", null);
        if (id == null) {
            // New accounts get the default currency from K6 until pass two sets the real one.
            values.put("C46", getMainActivity().getSettings().getLong("K6", 0L));
            values.put("id", map.get("_id"));
            values.put("C52", 1);
            values.put("L40", 1);
            values.put("L41", 1);
            values.put("L42", 1);
            db.insert("T2", null, values);
        } else {
            // For existing rows C24 is set to 0 and title, timestamp, color and type are
            // overwritten. Currency and id stay as they were.
            values.put("C24", 0);
            db.update("T2", values, " id = ? ", new String[]{String.valueOf(map.get("_id"))});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Recorded for both branches so that pass two can resolve each account's currency.
        accountCurrencies.put(map.get("_id"), map.get("currency_id"));
    }

    private void importCategory(android.support.v4.util.ArrayMap<String, String> map) {
        final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("C8", map.get("title"));
        values.put("C25", System.currentTimeMillis());
        values.put("C7", AppUtils.randomColorHex());
        Long id = queryIdByName(map.get("_id"), "id", "T6", null);
        if (id == null) {
            values.put("id", map.get("_id"));
            id = db.insert("T6", null, values);
        } else {
            values.put("C24", 0);
            db.update("T6", values, " id = ? ", new String[]{String.valueOf(map.get("_id"))});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        ArrayList<Long> category = new ArrayList<Long>();
        category.add(id);
        // Long.valueOf throws on a missing left or right value, which aborts the import.
        category.add(Long.valueOf(map.get("left")));
        category.add(Long.valueOf(map.get("right")));
        // Added for both inserted and updated categories, so every category read takes part in the
        // parent rebuild.
        categoryNodes.add(category);
    }

    private void importPayee(android.support.v4.util.ArrayMap<String, String> map) {
        final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("C8", map.get("title"));
        values.put("C25", System.currentTimeMillis());
        values.put("C7", AppUtils.randomColorHex());
        Long id = queryIdByName(map.get("_id"), "id", "T8", null);
        if (id == null) {
            values.put("id", map.get("_id"));
            // The debt type is set only for new payees. Updates keep the existing one.
            values.put("L20", DebtType.OTHER.getCode());
            db.insert("T8", null, values);
        } else {
            values.put("C24", 0);
            db.update("T8", values, " id = ? ", new String[]{String.valueOf(map.get("_id"))});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void importProject(android.support.v4.util.ArrayMap<String, String> map) {
        final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("C8", map.get("title"));
        values.put("C25", System.currentTimeMillis());
        values.put("C7", AppUtils.randomColorHex());
        Long id = queryIdByName(map.get("_id"), "id", "T24", null);
        if (id == null) {
            values.put("id", map.get("_id"));
            db.insert("T24", null, values);
        } else {
            values.put("C24", 0);
            db.update("T24", values, " id = ? ", new String[]{String.valueOf(map.get("_id"))});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void importExchangeRate(android.support.v4.util.ArrayMap<String, String> map) {
        // Only rates into the base currency are stored. Rates read before the base currency
        // record, while baseCurrencyId is still null, are skipped.
        if (map.get("to_currency_id").equals(baseCurrencyId)) {
            final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("C46", currencyIds.get(map.get("from_currency_id")));
            values.put("C25", Long.valueOf(map.get("rate_date")));
            // The rate is kept at full precision and is not divided by HUNDRED like amounts are.
            values.put("C4", MoneyFormat.formatPrecise(MoneyFormat.parseAmountOrZero(map.get("rate"))));
            db.insert("T5", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    @Override
    public void onClick(View v) {
        // Only the proceed button starts the import.
        switch (v.getId()) {
            case R.id.button_proceed:
                isTrashLearned();
                break;
        }
    }


}
