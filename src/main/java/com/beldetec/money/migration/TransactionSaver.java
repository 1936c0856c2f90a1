/*
 * Writes imported records into the app's SQLite tables: plain income and expense rows,
 * same-currency transfers, transfers with a second amount and currency, and loans. Each insert
 * opens a transaction on the writable database and resolves names to ids with findOrInsertId or
 * resolveHierarchicalId, creating missing rows. It then inserts one row and ends the transaction.
 * Afterwards it hands the new id to the matching screen fragment's afterSaveRecord for follow-up
 * work. Failures inside each insert and follow-up step are reported through postError or showError
 * rather than thrown, so an import loop keeps going after a bad record.
 */
package com.beldetec.money.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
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
 * Base class for migration fragments that store imported records in the database.
 */
abstract public class TransactionSaver extends BaseFragment {

    /**
     * Used by parseDateToMillis when the text has no colon: day, month, four-digit year, in the
     * app's current locale.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", AppUtils.getCurrentLocale());
    /**
     * Used when the text contains a colon: the same date followed by 24-hour hours and minutes.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", AppUtils.getCurrentLocale());

    /**
     * The lookup is by name alone with no parent filter, so the first row whose attrName column
     * equals the name is reused at any level; otherwise insertRecord adds one. Callers pass T4/C2
     * for currencies, T2/C8 for accounts, T6/C8 for categories, T8/C8 for contacts and T24/C8 for
     * merchants.
     */
    protected Long findOrInsertId(String elementName, String attrName, String tableName) {
        Long id = queryIdByName(elementName, attrName, tableName, null);
        if (id == null) {
            id = HandyApplication.getDatabase().insertRecord(tableName, elementName);
        }
        return id;
    }

    protected Long queryIdByName(String name, String attrName, String tableName, Long parentId) {
        // The C19 parent filter is added only when parentId is given, and args grows to match. A
        // null name is bound as the text "null" by String.valueOf.
        String sql = attrName + " = ? " +
                (parentId == null ? "" : " AND C19 = ? ");
        String[] args = parentId == null
                ? new String[]{String.valueOf(name)}
                : new String[]{String.valueOf(name), String.valueOf(parentId)};
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase()
                .query(tableName, null, sql, args, null, null, null);

        Long id = null;
        // Only the first matching row is read. A null cursor or an empty result leaves id null,
        // which callers treat as not found.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }
        return id;
    }

    protected Long resolveHierarchicalId(String valueFull, String attrName, String tableName, String divider) {
        // A null divider keeps the whole text as one flat name.
        if (divider == null) {
            // single level
            return findOrInsertId(valueFull, attrName, tableName);
        }

        int dividerIndex = valueFull.indexOf(divider);
        // A dividerIndex of 0 (divider at the start) or -1 (absent) keeps the whole text as one
        // top-level name.
        if (dividerIndex <= 0) {
            return findOrInsertId(valueFull, attrName, tableName);
        }
        // Only the first divider splits: Food:Lunch:Team with ":" gives parent Food and child
        // Lunch:Team, both trimmed.
        String parentStr = valueFull.substring(0, dividerIndex).trim();
        String subNodeStr = valueFull.substring(dividerIndex + divider.length()).trim();

        Long parentId = findOrInsertId(parentStr, attrName, tableName);
        // The child is looked up under this parent only, so the same child name under two parents
        // yields two rows.
        Long subNodeId = queryIdByName(subNodeStr, attrName, tableName, parentId);
        if (subNodeId == null) {
            // link the new sub node to its parent
            subNodeId = HandyApplication.getDatabase().insertRecord(tableName, subNodeStr);
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                SQLiteStatement statement = db.compileStatement("UPDATE " + tableName + " SET C19 =? " +
                        "WHERE id = ? ");
                statement.bindLong(1, parentId);
                statement.bindLong(2, subNodeId);
                statement.execute();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Tells propagateCount the parent gained one child. This runs only for a newly
            // inserted child, so an existing child is not counted again.
            propagateCount(tableName, HandyApplication.getDatabase().getWritableDatabase(),
                    parentId, 1);
        }
        return subNodeId;
    }

    protected void addTransaction(String amountStr,
                                  String date,
                                  String note,
                                  String currency,
                                  String account,
                                  String toAccount) {
        // A same-currency transfer with no merchant; addTransactionWithNote does the mapping.
        addTransactionWithNote(amountStr, date, note, currency, account, toAccount, null);
    }

    protected void addTransactionWithNote(String amountStr,
                                          String date,
                                          String note,
                                          String currency,
                                          String account,
                                          String toAccount,
                                          String merchant) {
        BigDecimal amount = MoneyFormat.parseAmountOrZero(amountStr);

        // Hands ids to addTransfer by position: the currency id goes to C46, the account id to
        // C75, and the toAccount id to C80. When merchant is non-empty, the merchant id goes to
        // C42.
        addTransfer(amount,
                parseDateToMillis(date),
                note,
                findOrInsertId(currency, "C2", "T4"),
                findOrInsertId(account, "C8", "T2"),
                findOrInsertId(toAccount, "C8", "T2"),
                null,
                TextUtils.isEmpty(merchant) ? null :
                        findOrInsertId(merchant, "C8", "T24"));
    }

    protected void addTransactionWithSubcategory(String amountStr,
                                                 String date,
                                                 String note,
                                                 String currency,
                                                 String account,
                                                 String otherAmountStr,
                                                 String otherCurrency,
                                                 String otherAccount) {
        BigDecimal amount = MoneyFormat.parseAmountOrZero(amountStr);

        // Maps onto addTransferWithFee by position. Amount, currency and account go to L10, C46
        // and C75; otherAmount, otherCurrency and otherAccount go to L19, L1 and C80.
        addTransferWithFee(amount,
                parseDateToMillis(date),
                note,
                findOrInsertId(currency, "C2", "T4"),
                findOrInsertId(account, "C8", "T2"),
                findOrInsertId(otherAccount, "C8", "T2"),
                MoneyFormat.parseAmountOrZero(otherAmountStr),
                findOrInsertId(otherCurrency, "C2", "T4"),
                null,
                null);
    }

    /**
     * Each divider is passed on to resolveHierarchicalId, so a null divider keeps that name flat.
     * Blank note, category, contact and merchant are left out of the row, while currency and
     * account are always resolved.
     */
    protected void saveTransaction(
            String amountStr,
            String date,
            String note,
            String currency,
            String account,
            String category,
            String categoryDivider,
            String contact,
            String contactDivider,
            String merchant,
            String merchantDivider
    ) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

        long id = 0;
        String tableCode = "T14";
        // Lookups, inserts of new names and the T14 insert all run inside this transaction. If
        // anything throws, setTransactionSuccessful is skipped and endTransaction rolls it back.
        db.beginTransaction();
        try {
            BigDecimal amount = MoneyFormat.parseAmountOrZero(amountStr);
            ContentValues values = new ContentValues();
            values.put("C96", parseDateToMillis(date));
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            if (note != null && !"".equals(note.trim())) {
                values.put("L23", note);
            }
            values.put("C46", findOrInsertId(currency, "C2", "T4"));
            values.put("C75", findOrInsertId(account, "C8", "T2"));
            if (category != null && !"".equals(category.trim())) {
                values.put("C26", resolveHierarchicalId(category, "C8", "T6", categoryDivider));
            }
            if (contact != null && !"".equals(contact.trim())) {
                values.put("C83", resolveHierarchicalId(contact, "C8", "T8", contactDivider));
            }
            // The sign picks the direction and is then dropped: -12.50 becomes EXPENSE with L10
            // built from 12.50, while zero and positive amounts are INCOME.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                values.put("C74", TransactionDirection.EXPENSE.getCode());
                amount = amount.negate();
            } else {
                values.put("C74", TransactionDirection.INCOME.getCode());
            }
            values.put("L10", MoneyFormat.formatMoneyAmount(amount));
            if (merchant != null && !"".equals(merchant.trim())) {
                values.put("C42", resolveHierarchicalId(merchant, "C8", "T24", merchantDivider));
            }
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            id = db.insert(tableCode, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction ends, whether or not the insert succeeded; id is still 0 when
        // an exception came before the insert.
        TransactionFragment fragment = new TransactionFragment();

        fragment.setContext(getMainActivity());
        fragment.setMainActivity(getMainActivity());
        fragment.setTableName(tableCode);

        try {
            fragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes one T19 row. currencyId goes to C46, toCurrencyId to C75, conversionGroupId to C80,
     * feeAccountId to L1 and the formatted fee to L19; feeContactId and feeProjectId go to C26 and
     * C42 only when non-null. No direction code is written.
     */
    protected void addTransferWithFee(BigDecimal amount,
                                      long millis, String note, Long currencyId, Long toCurrencyId,
                                      Long conversionGroupId, BigDecimal fee, Long feeAccountId,
                                      Long feeContactId, Long feeProjectId) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

        long id = 0;
        String tableCode = "T19";
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("C96", millis);
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            if (note != null && !"".equals(note.trim())) {
                values.put("L23", note);
            }
            values.put("C46", currencyId);
            values.put("C75", toCurrencyId);
            if (feeContactId != null) {
                values.put("C26", feeContactId);
            }
            if (feeProjectId != null) {
                values.put("C42", feeProjectId);
            }
            // Only the main amount loses its sign, so -100 becomes 100; fee is formatted as given.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = amount.negate();
            }
            values.put("L10", MoneyFormat.formatMoneyAmount(amount));
            values.put("L1", feeAccountId);
            values.put("C80", conversionGroupId);
            values.put("L19", MoneyFormat.formatMoneyAmount(fee));
            id = db.insert(tableCode, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Reported through showError, with no emulator stack trace in this branch.
            showError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        // ExchangeFragment does the follow-up here, again after the transaction ends.
        ExchangeFragment exchangeFragment = new ExchangeFragment();
        exchangeFragment.setContext(getMainActivity());
        exchangeFragment.setMainActivity(getMainActivity());
        exchangeFragment.setTableName(tableCode);
        try {
            exchangeFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes one T18 row with the same columns as addTransferWithFee except L1 and L19, followed
     * by TransferFragment's afterSaveRecord.
     */
    protected void addTransfer(BigDecimal amount,
                               long millis, String note, Long currencyId, Long toCurrencyId,
                               Long conversionGroupId, Long feeContactId, Long feeProjectId) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

        long id = 0;
        String tableCode = "T18";
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("C96", millis);
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            if (note != null && !"".equals(note.trim())) {
                values.put("L23", note);
            }
            values.put("C46", currencyId);
            values.put("C75", toCurrencyId);
            if (feeContactId != null) {
                values.put("C26", feeContactId);
            }
            if (feeProjectId != null) {
                values.put("C42", feeProjectId);
            }
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = amount.negate();
            }
            values.put("L10", MoneyFormat.formatMoneyAmount(amount));
            values.put("C80", conversionGroupId);
            // Like the other writers, the returned id is used for the follow-up below.
            id = db.insert(tableCode, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            showError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        TransferFragment exchangeFragment = new TransferFragment();
        exchangeFragment.setContext(getMainActivity());
        exchangeFragment.setMainActivity(getMainActivity());
        exchangeFragment.setTableName(tableCode);
        try {
            exchangeFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes one T9 row. Unlike saveTransaction, it also stamps C99 with the current time and
     * resolves category and merchant as flat names with no divider. It resolves contact even when
     * that value is blank.
     */
    protected void addLoan(String amountStr,
                           String date,
                           String note,
                           String currency,
                           String account,
                           String category,
                           String contact,
                           String merchant) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

        long id = 0;
        String tableCode = "T9";
        db.beginTransaction();
        try {
            BigDecimal amount = MoneyFormat.parseAmountOrZero(amountStr);
            ContentValues values = new ContentValues();
            values.put("C96", parseDateToMillis(date));
            values.put("C99", System.currentTimeMillis());
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            if (note != null && !"".equals(note.trim())) {
                values.put("L23", note);
            }
            values.put("C46", findOrInsertId(currency, "C2", "T4"));
            values.put("C75", findOrInsertId(account, "C8", "T2"));
            if (category != null && !"".equals(category.trim())) {
                values.put("C26", findOrInsertId(category, "C8", "T6"));
            }
            values.put("C83", findOrInsertId(contact, "C8", "T8"));
            // Negative amounts are I_LEND and zero or positive amounts are I_BORROW, with the
            // stored amount made positive: -300 gives I_LEND and 300.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                values.put("C74", TransactionDirection.I_LEND.getCode());
                amount = amount.negate();
            } else {
                values.put("C74", TransactionDirection.I_BORROW.getCode());
            }
            values.put("L10", MoneyFormat.formatMoneyAmount(amount));
            if (merchant != null && !"".equals(merchant.trim())) {
                values.put("C42", findOrInsertId(merchant, "C8", "T24"));
            }
            id = db.insert(tableCode, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        // DealFragment does the follow-up with the T9 id.
        DealFragment dealFragment = new DealFragment();
        dealFragment.setContext(getMainActivity());
        dealFragment.setMainActivity(getMainActivity());
        dealFragment.setTableName(tableCode);

        try {
            dealFragment.afterSaveRecord(id, false);
        } catch (Exception e) {
            if (HandyApplication.isEmulator()) {
                e.printStackTrace();
            }
            postError("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    protected long parseDateToMillis(String value) {
        try {
            // The presence of a colon picks the format, so text shaped like dd.MM.yyyy HH:mm goes
            // to dateTimeFormat and plain dd.MM.yyyy to dateFormat. Both results get 8
            // milliseconds added.
            if (value.contains(":")) {
                return dateTimeFormat.parse(value).getTime() + 8L;
            } else {
                return dateFormat.parse(value).getTime() + 8L;
            }
        } catch (ParseException e) {
            // A value that cannot be parsed is reported and replaced by the current time, so the
            // record is still saved, dated at the moment of import.
            postError("PARSE ERROR: " + e.getMessage());
            return System.currentTimeMillis();
        }
    }


}
