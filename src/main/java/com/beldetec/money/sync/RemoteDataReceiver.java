/*
 * Turns broadcasts into new rows in T14, T9, T18 or T19. Each broadcast carries a CALL extra
 * naming a create operation and a semicolon-separated DATA extra. onReceive acts only when the
 * default preference B90 is true; it then splits DATA, checks the minimum field count and passes
 * the fields to insertTransaction, insertDeal, addTransfer or addExchange. Names of currencies,
 * accounts and other entities become ids through findOrCreateId and findNestedId, which insert
 * missing rows along the way. Each row is written in its own database transaction, and the
 * matching fragment's afterSaveRecord then runs with the new id after that transaction has ended.
 */
package com.beldetec.money.sync;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Its only state is the two date formatters; everything else comes from HandyApplication's shared
 * database and from static preference and tier checks.
 */
public class RemoteDataReceiver extends BroadcastReceiver {
    
    /**
     * Pattern for date-only input: day, month and four-digit year separated by dots.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
            AppUtils.getCurrentLocale());
    
    /**
     * Pattern for input that also carries a 24-hour hour and minute after the date.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm",
            AppUtils.getCurrentLocale());
    
    /**
     * Chooses a formatter, parses the text and adds 5 to the resulting epoch milliseconds. If the
     * text cannot be parsed, the current time is returned, so a bad date never stops an import.
     */
    protected long parseDate(String date) {
        try {
            // Any colon in the text selects the date-time pattern. A colon-free string must then
            // match the date-only pattern exactly in its leading part.
            if (date.contains(":"))
                return dateTimeFormat.parse(date).getTime() + 5;
            else
                return dateFormat.parse(date).getTime() + 5;
        } catch (ParseException e) {
            // A malformed date stamps the record with the moment of import.
            return System.currentTimeMillis();
        }
    }

    /**
     * Looks for a row whose ownerName column equals name, ignoring any parent, and inserts one
     * through insertRecord when none exists. Repeated imports of the same name therefore reuse one
     * id. ownerName is used only for the lookup.
     */
    protected Long findOrCreateId(String name, String ownerName, String tableName) {
        Long id = findId(name, ownerName, tableName, null);
        if (id == null) {
            id = HandyApplication.getDatabase().insertRecord(tableName, name);
        }
        return id;
    }
    
    /**
     * Returns the id of the first row in tableName whose ownerName column equals name, narrowed to
     * rows whose C19 equals parentId when one is given. Returns null when nothing matches.
     */
    protected Long findId(String name, String ownerName, String tableName, Long parentId) {
        SQLiteDatabase sqlDatabase = HandyApplication.getDatabase().getReadableDatabase();
        // The number of arguments must match the placeholders built below: one for the name, plus
        // a second only when parentId is given. String.valueOf turns a null name into the text
        // null.
        String[] selectionArgs = parentId == null
                ? new String[]{String.valueOf(name)}
                : new String[]{String.valueOf(name), String.valueOf(parentId)};
        // ownerName is joined into the SQL as a column name rather than bound, so every caller
        // here passes a fixed column such as C2 or C8.
        Cursor cursor = sqlDatabase.query(
                tableName, 
                null, 
                ownerName + " = ? " +
                        (parentId == null ? "" : " AND C19 = ? "), 
                selectionArgs, 
                null,
                null, 
                null
        );
        Long id = null;
        // When several rows match, the first one the cursor yields wins, because no ordering is
        // requested.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            // The cursor is closed on both the found and the not-found paths before returning.
            cursor.close();
        }
        return id;
    }
    
    // Resolves "parent<delimiter>child" names, creating the child and linking it to its parent when missing.
    protected Long findNestedId(String categoryName, String ownerName, String tableName, String delimiter) {
        Long id = null;
        // With no delimiter, the whole name goes through the flat lookup.
        if (delimiter != null) {
            int pos = categoryName.indexOf(delimiter);
            // pos > 0 requires the delimiter to be present and not at the start. A name such as
            // :Food falls to the flat lookup with its full text.
            if (pos > 0) {
                // With delimiter :, the name Home : Rent gives prefix Home and suffix Rent after
                // trimming. Only the first delimiter splits, so A:B:C gives prefix A and suffix
                // B:C.
                String prefix = categoryName.substring(0, pos).trim();
                String suffix = categoryName.substring(pos + delimiter.length())
                        .trim();
                // The parent is resolved flat, so it is found or created by name alone, whatever
                // its own C19 holds.
                Long prefixId = findOrCreateId(prefix, ownerName, tableName);
                // The child is matched by name and by C19 equal to the parent id, so the same
                // child name under two parents yields two separate rows.
                id = findId(
                        suffix, 
                        ownerName, 
                        tableName, 
                        prefixId
                );
                if (id == null) {
                    // The new row is created by insertRecord first; the transaction that follows
                    // only sets its C19 link to the parent.
                    id = HandyApplication.getDatabase().insertRecord(tableName, suffix);
                    SQLiteDatabase writeDb = HandyApplication.getDatabase().getWritableDatabase();
                    writeDb.beginTransaction();
                    try {
                        // Both ids are bound as parameters; only the table name is built into the
                        // statement text.
                        SQLiteStatement stat = writeDb.compileStatement(
                                "UPDATE "
                                        + tableName
                                        + " SET C19 =? WHERE id = ? ");
                        stat.bindLong(1, prefixId);
                        stat.bindLong(2, id);
                        stat.execute();
                        // Without this call, endTransaction would roll the C19 update back.
                        writeDb.setTransactionSuccessful();
                    } finally {
                        writeDb.endTransaction();
                    }
                    // Runs only for newly created children and passes a delta of 1 for the parent
                    // id; reusing an existing child leaves the count untouched.
                    BaseFragment.propagateCount(
                            tableName, 
                            HandyApplication.getDatabase().getWritableDatabase(), 
                            prefixId.longValue(), 
                            1
                    );
                }
            } else {
                id = findOrCreateId(categoryName, ownerName, tableName);
            }
        } else {
            id = findOrCreateId(categoryName, ownerName, tableName);
        }
        return id;
    }

    /**
     * Resolves the currency code in T4 by C2 and both account names in T2 by C8 with : nesting,
     * then passes the parsed amount and date to insertTransfer. All of these lookups, and any rows
     * they create, happen before insertTransfer opens its transaction.
     */
    protected void addTransfer(String amountVal, String dateVal,
            String noteVal, String currencyCode, String accountName, String toAccountName,
            String personName) {
        insertTransfer(MoneyFormat.parseAmountOrZero(amountVal), parseDate(dateVal), noteVal,
                findOrCreateId(currencyCode, "C2", "T4"), findNestedId(accountName,
                        "C8", "T2", ":"), findNestedId(toAccountName, "C8",
                        "T2", ":"), personName);
    }
    
    /**
     * Builds a T14 row from text fields. The sign of the amount chooses the C74 direction, and L10
     * always stores the absolute value. The name lookups run after beginTransaction, inside the
     * same try block.
     */
    protected void insertTransaction(String amountVal, String dateVal,
            String noteVal, String currencyCode, String accountName, String categoryName,
            String partyName, String projectName, String personName) {
        // Stays 0 if anything throws before the insert, and that 0 is still passed to
        // afterSaveRecord below.
        long id = 0;
        SQLiteDatabase writeDb = HandyApplication.getDatabase().getWritableDatabase();
        writeDb.beginTransaction();
        try {
            
            // Parsed inside the try, so any exception here is handled by the same catch as the
            // rest of the row.
            BigDecimal amount = MoneyFormat.parseAmountOrZero(amountVal);

            ContentValues values = new ContentValues();
            // C96 receives the parsed date in epoch milliseconds; C25 below receives the time of
            // import.
            values.put(
                    "C96",
                    parseDate(dateVal)
            );
            values.put(
                    "L22",
                    0
            );
            values.put(
                    "C25",
                    System.currentTimeMillis()
            );
            // A null, empty or whitespace-only note leaves L23 out of the row instead of storing
            // blank text.
            if (noteVal != null && !"".equals(noteVal.trim())) {
                values.put("L23", noteVal);
            }
            // The currency is looked up flat, while the account uses : nesting in T2.
            values.put(
                    "C46",
                    findOrCreateId(currencyCode, "C2", "T4")
            );
            values.put(
                    "C75",
                    findNestedId(accountName, "C8", "T2", ":")
            );
            // Category, party, project and person are optional; a null or blank value leaves its
            // column out of the row.
            if (categoryName != null && !"".equals(categoryName.trim())) {
                values.put(
                        "C26",
                        findNestedId(categoryName, "C8", "T6", ":")
                );
            }
            if (partyName != null && !"".equals(partyName.trim())) {
                values.put(
                        "C83",
                        findNestedId(partyName, "C8", "T8", ":")
                );
            }
            // For example, -12.50 stores EXPENSE in C74 and the formatted 12.50 in L10. Zero and
            // positive amounts store INCOME.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                values.put(
                        "C74",
                        TransactionDirection.EXPENSE.getCode()
                );
                amount = amount.negate();
            } else {
                values.put(
                        "C74",
                        TransactionDirection.INCOME.getCode()
                );
            }
            // C53 is written as ANY only when isTierAtLeast28 is false; otherwise the column is
            // left out of the row.
            if (!PinLockActivity.isTierAtLeast28()) {
                values.put(
                        "C53",
                        TransactionDirection.ANY.getCode()
                );
            }
            // Formatted after the negation above, so the stored text is never negative.
            values.put(
                    "L10",
                    MoneyFormat.formatMoneyAmount(amount)
            );
            if (projectName != null && !"".equals(projectName.trim())) {
                values.put(
                        "C42",
                        findNestedId(projectName, "C8", "T24", ":")
                );
            }
            if (personName != null && !"".equals(personName.trim())) {
                values.put(
                        "L71",
                        findNestedId(personName, "C8", "T32",
                                ":")
                );
            }

            // SQLiteDatabase.insert returns -1 on a failed insert rather than throwing, and that
            // -1 becomes id.
            id = writeDb.insert(
                    "T14", 
                    null, 
                    values
            );

            // Reached only if nothing above threw; otherwise endTransaction rolls the row back.
            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are swallowed, and the stack trace is printed only on an emulator.
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        } finally {
            writeDb.endTransaction();
        }
        // A new fragment gets the application context and table T14, enough for afterSaveRecord to
        // work on the saved row. This runs even when the insert did not succeed.
        TransactionFragment transactionFragment = new TransactionFragment();
        transactionFragment.setContext(HandyApplication.getAppContext());
        transactionFragment.setTableName("T14");
        // A failure in the post-save step does not undo the row, which is already committed.
        try {
            transactionFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes a T19 row from ids and amounts that are already resolved. Unlike insertTransaction it
     * writes no C74 direction, and it drops the sign of amount.
     */
    protected void insertExchange(BigDecimal amount, long timeInMillis,
            String noteVal, Long currencyId, Long accountId, Long toAccountId,
            BigDecimal toAmount, Long toCurrencyId, String personName) {
        long id = 0;
        SQLiteDatabase writeDb = HandyApplication.getDatabase().getWritableDatabase();
        writeDb.beginTransaction();
        try {
            
            ContentValues values = new ContentValues();
            values.put(
                    "C96",
                    timeInMillis
            );
            values.put(
                    "L22",
                    0
            );
            values.put(
                    "C25",
                    System.currentTimeMillis()
            );
            if (noteVal != null && !"".equals(noteVal.trim())) {
                values.put("L23", noteVal);
            }
            values.put(
                    "C46",
                    currencyId
            );
            values.put(
                    "C75",
                    accountId
            );
            // Only the source amount is made non-negative here; toAmount is formatted unchanged
            // into L19.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = amount.negate();
            }
            if (!PinLockActivity.isTierAtLeast28()) {
                values.put(
                        "C53",
                        TransactionDirection.ANY.getCode()
                );
            }
            values.put(
                    "L10",
                    MoneyFormat.formatMoneyAmount(amount)
            );
            // The target side goes to L1 for the currency, C80 for the account and L19 for the
            // amount; the source side uses C46, C75 and L10.
            values.put(
                    "L1",
                    toCurrencyId
            );
            values.put(
                    "C80",
                    toAccountId
            );
            values.put(
                    "L19",
                    MoneyFormat.formatMoneyAmount(toAmount)
            );
            // The person is the only name still resolved inside this transaction; every other id
            // arrives from the caller.
            if (personName != null && !"".equals(personName.trim())) {
                values.put(
                        "L71",
                        findNestedId(personName, "C8", "T32",
                                ":")
                );
            }

            // Same -1 on failure as the other inserts; the result is passed on to afterSaveRecord
            // unchanged.
            id = writeDb.insert(
                    "T19", 
                    null, 
                    values
            );

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        } finally {
            writeDb.endTransaction();
        }
        // Post-save work runs against T19 with the id from above, outside the committed
        // transaction.
        ExchangeFragment exchangeFragment = new ExchangeFragment();
        exchangeFragment.setContext(HandyApplication.getAppContext());
        exchangeFragment.setTableName("T19");
        try {
            exchangeFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes a T18 row with one currency, accountId in C75 and toAccountId in C80. It has no
     * direction column, and the amount is stored as its absolute value.
     */
    protected void insertTransfer(BigDecimal amount, long timeInMillis,
            String noteVal, Long currencyId, Long accountId, Long toAccountId,
            String personName) {
        long id = 0;
        SQLiteDatabase writeDb = HandyApplication.getDatabase().getWritableDatabase();
        writeDb.beginTransaction();
        try {
            
            ContentValues values = new ContentValues();
            values.put(
                    "C96",
                    timeInMillis
            );
            values.put(
                    "L22",
                    0
            );
            values.put(
                    "C25",
                    System.currentTimeMillis()
            );
            if (noteVal != null && !"".equals(noteVal.trim())) {
                values.put("L23", noteVal);
            }
            if (!PinLockActivity.isTierAtLeast28()) {
                values.put(
                        "C53",
                        TransactionDirection.ANY.getCode()
                );
            }
            values.put(
                    "C46",
                    currencyId
            );
            values.put(
                    "C75",
                    accountId
            );
            // For example, -40 becomes 40 before formatting into L10.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = amount.negate();
            }
            values.put(
                    "L10",
                    MoneyFormat.formatMoneyAmount(amount)
            );
            values.put(
                    "C80",
                    toAccountId
            );
            if (personName != null && !"".equals(personName.trim())) {
                values.put(
                        "L71",
                        findNestedId(personName, "C8", "T32",
                                ":")
                );
            }

            // A failed insert leaves id as -1, or as 0 if an earlier step threw.
            id = writeDb.insert(
                    "T18", 
                    null, 
                    values
            );

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        } finally {
            writeDb.endTransaction();
        }
        // Post-save work runs against T18, even when the insert failed.
        TransferFragment transferFragment = new TransferFragment();
        transferFragment.setContext(HandyApplication.getAppContext());
        transferFragment.setTableName("T18");
        try {
            transferFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Follows the same steps as insertTransaction but writes to T9. It adds C99 and uses the deal
     * directions I_LEND and I_BORROW.
     */
    protected void insertDeal(String amountVal, String dateVal,
            String noteVal, String currencyCode, String accountName, String categoryName,
            String partyName, String projectName, String personName) {
        long id = 0;
        SQLiteDatabase writeDb = HandyApplication.getDatabase().getWritableDatabase();
        writeDb.beginTransaction();
        try {
            
            BigDecimal amount = MoneyFormat.parseAmountOrZero(amountVal);

            ContentValues values = new ContentValues();
            values.put(
                    "C96",
                    parseDate(dateVal)
            );
            // C99 is derived from the C96 value already stored, through AppUtils.endOfTomorrow.
            // Reading it back with getAsLong requires that C96 be put first.
            values.put(
                    "C99",
                    AppUtils.endOfTomorrow(values.getAsLong("C96"))
            );
            values.put(
                    "L22",
                    0
            );
            values.put(
                    "C25",
                    System.currentTimeMillis()
            );
            if (noteVal != null && !"".equals(noteVal.trim())) {
                values.put("L23", noteVal);
            }
            values.put(
                    "C46",
                    findOrCreateId(currencyCode, "C2", "T4")
            );
            values.put(
                    "C75",
                    findNestedId(accountName, "C8", "T2", ":")
            );
            if (categoryName != null && !"".equals(categoryName.trim())) {
                values.put(
                        "C26",
                        findNestedId(categoryName, "C8", "T6", ":")
                );
            }
            if (partyName != null && !"".equals(partyName.trim())) {
                values.put(
                        "C83",
                        findNestedId(partyName, "C8", "T8", ":")
                );
            }
            // For example, -100 stores I_LEND and the formatted 100 in L10; zero or a positive
            // amount stores I_BORROW.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                values.put(
                        "C74",
                        TransactionDirection.I_LEND.getCode()
                );
                amount = amount.negate();
            } else {
                values.put(
                        "C74",
                        TransactionDirection.I_BORROW.getCode()
                );
            }
            // The same tier rule as the other inserts: C53 is set to ANY only below the tier.
            if (!PinLockActivity.isTierAtLeast28()) {
                values.put(
                        "C53",
                        TransactionDirection.ANY.getCode()
                );
            }
            values.put(
                    "L10",
                    MoneyFormat.formatMoneyAmount(amount)
            );
            if (projectName != null && !"".equals(projectName.trim())) {
                values.put(
                        "C42",
                        findNestedId(projectName, "C8", "T24", ":")
                );
            }
            if (personName != null && !"".equals(personName.trim())) {
                values.put(
                        "L71",
                        findNestedId(personName, "C8", "T32",
                                ":")
                );
            }

            // The row is committed only if this insert and every lookup before it completed
            // without throwing.
            id = writeDb.insert(
                    "T9", 
                    null, 
                    values
            );

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        } finally {
            writeDb.endTransaction();
        }
        // Post-save work runs against T9 with whatever id resulted, including 0 or -1.
        DealFragment dealFragment = new DealFragment();
        dealFragment.setContext(HandyApplication.getAppContext());
        dealFragment.setTableName("T9");
        try {
            dealFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resolves both sides of an exchange and delegates to insertExchange. The source currency is
     * looked up flat, while the target currency goes through findNestedId with :, so a target code
     * containing a colon becomes a nested T4 entry.
     */
    protected void addExchange(String amountVal, String dateVal,
            String noteVal, String currencyCode, String accountName, String toAmountVal,
            String toCurrencyCode, String toAccountName, String personName) {
        insertExchange(MoneyFormat.parseAmountOrZero(amountVal), parseDate(dateVal),
                noteVal, findOrCreateId(currencyCode, "C2", "T4"),
                findNestedId(accountName, "C8", "T2", ":"),
                findNestedId(toAccountName, "C8", "T2", ":"),
                MoneyFormat.parseAmountOrZero(toAmountVal),
                findNestedId(toCurrencyCode, "C2", "T4", ":"), personName);
    }

    /**
     * Dispatches on the CALL extra; a missing or unknown CALL does nothing. In every layout, DATA
     * field 0 is the date and field 1 is the amount.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // B90 defaults to false, so broadcasts are ignored until that preference is set.
        if (!BaseActivity.getDefaultPrefs().getBoolean("B90", false)) {
            return;
        }
        if ("CREATE_TRANSACTION".equals(intent
                .getStringExtra("CALL"))) {
            String data = intent.getStringExtra("DATA");
            if (data != null) {
                // split drops trailing empty fields, so DATA ending in ;; counts fewer fields, and
                // the missing optional positions become null.
                String[] fields = data.split(";");
                // Transaction layout: 0 date, 1 amount, 2 currency code, 3 category, 4 account,
                // then the optional fields 5 party, 6 project, 7 note and 8 person.
                if (fields.length < 5) {
                    return;
                }
                insertTransaction(
                        fields[1], 
                        fields[0], 
                        fields.length > 7 ? fields[7] : null, 
                        fields[2], 
                        fields[4],
                        fields[3], 
                        fields.length > 5 ? fields[5] : null, 
                        fields.length > 6 ? fields[6] : null,
                        fields.length > 8 ? fields[8] : null
                );
            }
        } else if ("CREATE_DEAL".equals(intent
                .getStringExtra("CALL"))) {
            String data = intent.getStringExtra("DATA");
            if (data != null) {
                String[] fields = data.split(";");
                // Deals need six fields because the party at index 5 is required here; the other
                // positions match the transaction layout.
                if (fields.length < 6) {
                    return;
                }
                insertDeal(
                        fields[1], 
                        fields[0], 
                        fields.length > 7 ? fields[7] : null, 
                        fields[2], 
                        fields[4],
                        fields[3], 
                        fields[5],
                        fields.length > 6 ? fields[6] : null,
                        fields.length > 8 ? fields[8] : null
                );
            }
        } else if ("CREATE_TRANSFER".equals(intent
                .getStringExtra("CALL"))) {
            String data = intent.getStringExtra("DATA");
            if (data != null) {
                String[] fields = data.split(";");
                // Transfer layout: 0 date, 1 amount, 2 currency, 3 source account, 4 target
                // account, then the optional fields 5 note and 6 person.
                if (fields.length < 5) {
                    return;
                }
                addTransfer(
                        fields[1], 
                        fields[0], 
                        fields.length > 5 ? fields[5] : null, 
                        fields[2], 
                        fields[3],
                        fields[4], 
                        fields.length > 6 ? fields[6] : null
                );
            }
        } else if ("CREATE_EXCHANGE".equals(intent
                .getStringExtra("CALL"))) {
            String data = intent.getStringExtra("DATA");
            if (data != null) {
                String[] fields = data.split(";");
                // Exchange layout: 0 date, 1 amount, 2 currency, 3 source account, 4 target
                // account, 5 target amount, 6 target currency, then the optional fields 7 note and
                // 8 person.
                if (fields.length < 7) {
                    return;
                }
                addExchange(
                        fields[1], 
                        fields[0], 
                        fields.length > 7 ? fields[7] : null, 
                        fields[2], 
                        fields[3],
                        fields[5],
                        fields[6],
                        fields[4],
                        fields.length > 8 ? fields[8] : null
                );
            }
        }
    }

}
