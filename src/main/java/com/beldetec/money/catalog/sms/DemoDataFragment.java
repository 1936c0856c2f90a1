/*
 * Shows the rows of table T29 in a catalog list. From the options menu it opens the SMS or push
 * parsing dialogs, or seeds T29 with sample folders and parsed-message records. Seeding first
 * picks a category, subcategory, account and project id from T6 and T2. Each country method then
 * finds or creates a top-level folder and a currency row, and each sender method finds or creates
 * a nested folder. Sample records are inserted only when no record with the same L69 name exists,
 * so repeated imports add only what is missing. Name lookups read getTableName(), which
 * onCreateView sets to T29. Two row-menu actions either clear C44 references to a row across five
 * tables after confirmation, or open a search screen for the row's identifier.
 */
package com.beldetec.money.catalog.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.selection.CatalogListFragment;
import com.beldetec.money.migration.SearchFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

/**
 * Demo data, samples import
 * and samples cleanup
 */
public class DemoDataFragment extends CatalogListFragment implements View.OnClickListener {

    /**
     * Load data samples
     */
    private void toggleListStyle() {
        // Category and subcategory both come from T6, with preferred ids 3 and 1. resolveId falls
        // back to the table's lowest id when the preferred row is absent, so the samples still
        // point at an existing row on a database where those ids are gone.
        long categoryId = resolveId(3L, "T6");
        long subCategoryId = resolveId(1L, "T6");

        // Account and project both come from T2, with preferred ids 2 and 3. The project id is
        // used only by the cash-withdrawal samples, where it fills the categoryLinkId slot stored
        // in L66.
        long account = resolveId(2L, "T2");
        long project = resolveId(3L, "T2");

        // Countries are seeded in this fixed order, each under its own top-level folder. The push
        // samples come last and sit under a "Push" folder rather than a country folder.
        importBelarusSamples(categoryId, subCategoryId, account, project);
        importRuSamples(categoryId, subCategoryId, account, project);
        importUaSamples(categoryId, subCategoryId, account, project);
        importFgbSamples(categoryId, subCategoryId, account, project);
        importPushSamples(categoryId, subCategoryId, account, project);
        // Reloads the list a single time after all inserts, so the new folders and records appear.
        refresh(getView(), false);
    }

    private void showReloadDialog() {
        // The dialog is shown through the activity's fragment manager, with its class name as the
        // fragment tag.
        SmsParsingDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), SmsParsingDialog.class.getName());
    }

    private void showReloadPushDialog() {
        PushParsingDialog.newInstance().show(getMainActivity().getSupportFragmentManager(), PushParsingDialog.class.getName());
    }

    /**
     * Returns id when a row with that id exists in tableName, otherwise the lowest id in the
     * table. Example: resolveId(3, "T6") returns 3 if row 3 exists; if T6 holds only ids 5 and 9,
     * it returns 5. An id of 0 always takes the fallback, because 0 doubles as the not-found
     * marker.
     */
    private long resolveId(long id, String tableName){
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor categoryCursor = db.query(
                tableName,
                null,
                "id = '" + id +"'",
                null,
                null,
                null,
                null);

        // An empty result resets id to 0, which triggers the MIN(id) fallback below; a null cursor
        // leaves id unchanged.
        if (categoryCursor != null){
            if (categoryCursor.getCount() == 0){
                id = 0l;
            }
            categoryCursor.close();
        }

        //falls back to the minimum id value of the table
        if (id == 0l){
            // MIN is an aggregate, so this query yields one row even for an empty table, and in
            // that case the value in the row is SQL NULL.
            Cursor minIdCursor =
                    HandyApplication
                            .getDatabase()
                            .getReadableDatabase()
                            .rawQuery("SELECT MIN(id) AS id " +
                                            " FROM " + tableName,
                                    new String[]{}
                            );
            if (minIdCursor != null && minIdCursor.getCount() > 0){
                minIdCursor.moveToNext();
                id = minIdCursor.getLong(minIdCursor.getColumnIndex("id"));
            }
            if (minIdCursor != null) {
                minIdCursor.close();
            }
        }

        // The result is either the caller's id, confirmed to exist, or whatever MIN(id) produced.
        return id;
    }

    /**
     * Creates a folder-like row in T29 whose display name (C8) and lookup key (L69) are both the
     * given identifier; findRecordIdByName later matches on that L69 value. C20 and C17 get the
     * fixed values 0 and 1.
     */
    private long insertRecord(String systemidentifier, Long parentId){
        long result;
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        // The single insert runs in its own transaction. On any exception the error is shown and
        // rethrown unchecked, and endTransaction in finally then rolls back, because
        // setTransactionSuccessful was never reached.
        db.beginTransaction();

        try {
            ContentValues notesValues = new ContentValues();
            notesValues.put("C8", systemidentifier); //name
            notesValues.put("L69", systemidentifier); //systemidentifier
            notesValues.put("C20", 0);
            notesValues.put("C17", 1);

            //specifies, if it will be nested directory
            if(parentId != null) {
                // With a null parent, C19 stays unset and the row is top-level. Country folders
                // pass null; sender folders pass their country folder's id.
                notesValues.put("C19", parentId); //folderId
            }

            //update timestamp (Time Modified)
            notesValues.put("C25", System.currentTimeMillis());

            // The new row id is returned; SQLiteDatabase.insert yields -1 when an insert fails
            // without throwing.
            result = db.insert("T29", null, notesValues);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            showError("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Writes one sample message record into T29. Each positional argument maps to the column noted
     * beside its put, so calls must be read by position. For example, the AndroidPay call stores
     * the sender "AndroidPay" in L59, the message text in L60, "USD" in L62, 1 in L78, the EXPENSE
     * code in L20 and the push source code in M48.
     */
    private long insertTransaction(String description,
                                   Long folderId,
                                   String currencyCode,
                                   String originAmount,
                                   String merchant,
                                   long categoryId,
                                   String accountNumber,
                                   long account,
                                   String originCurrencyCode,
                                   long originCurrencyId,
                                   int fee,
                                   String exchangeRateCurrencyCode,
                                   long exchangeRateDestinationCurrencyId,
                                   int direction,
                                   long destinationAccountId,
                                   String reference,
                                   String operationCode,
                                   Long categoryLinkId,
                                   int confirmation,
                                   String originData,
                                   int template){
        long result;
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues notesValues = new ContentValues();
            notesValues.put("C8", description); //name
            notesValues.put("L69", description); //systemidentifier
            notesValues.put("L59", currencyCode);
            notesValues.put("L60", originAmount);
            // M48 is put here and again below. ContentValues keeps the last put for a key, so the
            // stored value is decided by the originData branch.
            notesValues.put("M48", DataSource.SMS.getCode()); //sourcecode
            notesValues.put("L62", merchant); //merchant
            notesValues.put("C26", categoryId); //category

            notesValues.put("L63", accountNumber); //account number
            notesValues.put("C75", account); //account
            notesValues.put("L61", originCurrencyCode); //origin currency code
            notesValues.put("C46", originCurrencyId); //origin currency

            notesValues.put("L58", fee); //Fee
            notesValues.put("L81", exchangeRateCurrencyCode); //ExchangeRateFromCode
            notesValues.put("L82", exchangeRateDestinationCurrencyId); //ExchangeRateToId
            notesValues.put("L84", destinationAccountId); //ExchangeRateSecondaryId

            notesValues.put("L78", direction); //direction
            //grouped by default
            notesValues.put("L57", 1); //grouped
            notesValues.put("M13", confirmation); //confirmation
            notesValues.put("L20", operationCode);
            notesValues.put("M49", template); //template
            // A null originData stores the SMS source code. The only callers that pass a value are
            // the two AndroidPay samples, which pass DataSource.PUSH's code.
            if (originData == null){
                notesValues.put("M48", DataSource.SMS.getCode()); //originCode
            } else {
                notesValues.put("M48", originData); //originCode
            }

            // L64 and L66 are written only when non-null. The withdrawal samples are the only
            // callers that pass a non-null categoryLinkId, namely the project id.
            if (reference != null) {
                notesValues.put("L64", reference);
            }

            if (categoryLinkId != null) {
                notesValues.put("L66", categoryLinkId); //categoryLinkId
            }

            //specifies, if it will be nested directory
            if(folderId != null) {
                notesValues.put("C19", folderId); //folderId
            }

            //update timestamp (Time Modified)
            notesValues.put("C25", System.currentTimeMillis());

            // Every caller in this class ignores the returned id and relies on the title lookup to
            // find the row again.
            result = db.insert("T29", null, notesValues);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            showError("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Ensures a top-level "Push" folder and a USD currency row, then hands both to the AndroidPay
     * seeding. An existing folder is reused, so rerunning the import creates no second folder.
     */
    private void importPushSamples(long categoryId, long subCategoryId, long account, long project){
        long id = findRecordIdByName("Push");
        if (id == 0l) {
            id = insertRecord("Push", null);
        }

        long usdCurrencyId = resolveCurrencyId("USD");

        importAndroidPaySamples(categoryId, subCategoryId, account, project, id, usdCurrencyId);
    }

    /**
     * Finds or creates the "AndroidPay" folder under folderId, calling propagateCount on the
     * parent with 1 only when the folder is new. It then inserts each sample whose title is not
     * yet present and calls propagateCount on the AndroidPay folder once per insert.
     */
    private void importAndroidPaySamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("AndroidPay");
        if (id == 0l) {
            id = insertRecord("AndroidPay", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        // The title is the duplicate key through L69, so the lookup must match it exactly,
        // including the trailing space.
        String title = "AndroidPay Purchase ";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "AndroidPay",
                    "2 650,00 USD" +
                            " from card MasterCard ••• 1111",
                    "USD",
                    categoryId,
                    "MasterCard ••• 1111",
                    account,
                    "USD",
                    currencyId,
                    0,
                    null,
                    currencyId,
                    1,
                    subCategoryId,
                    null,
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    DataSource.PUSH.getCode(),
                    0
            );
            // propagateCount runs only after an actual insert, so an import that finds every title
            // already present makes no propagateCount calls for this folder.
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // Differs from the first push sample only in its title, its message text and the final
        // argument 1, which insertTransaction stores in M49.
        title = "AndroidPay Complex Purchase ";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "AndroidPay",
                    "Shop 3 USD 12 345,67" +
                            " from card MasterCard ••• 1111",
                    "USD",
                    categoryId,
                    "MasterCard ••• 1111",
                    account,
                    "USD",
                    currencyId,
                    0,
                    null,
                    currencyId,
                    1,
                    subCategoryId,
                    null,
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    DataSource.PUSH.getCode(),
                    1
            );

            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * Detaches all records linked to the specified record
     */
    private void clearLinkedRecords(long linkedRecordId){
        // All five updates share one transaction, so either every table is cleared or none is. An
        // exception leaves the method before the success message is shown.
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            clearReferences(linkedRecordId, db, "T14");
            clearReferences(linkedRecordId, db, "T18");
            clearReferences(linkedRecordId, db, "T19");
            clearReferences(linkedRecordId, db, "T9");
            clearReferences(linkedRecordId, db, "T10");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        showMessage(getString(R.string.done_successfully));
    }

    /**
     * Sets C44 to an empty string on every row of tableName whose C44 equals linkedRecordId; rows
     * that point elsewhere are left alone. The table name is concatenated into the SQL, so it must
     * be one of the fixed names passed by clearLinkedRecords.
     */
    private void clearReferences(long linkedRecordId, SQLiteDatabase db, String tableName) {
        SQLiteStatement stmt = db.compileStatement("UPDATE " + tableName + " SET C44 =? WHERE C44 = ? ");
        stmt.bindString(1, "");
        stmt.bindLong(2, linkedRecordId);

        stmt.execute();
    }

    /**
     * Seeds a top-level "AE" folder with an AED currency row, then the FGB samples under it.
     */
    private void importFgbSamples(long categoryId, long subCategoryId, long account, long project){
        long id = findRecordIdByName("AE");
        if (id == 0l) {
            id = insertRecord("AE", null);
        }

        long aedCurrencyId = resolveCurrencyId("AED");
        importFgbTransactions(categoryId, subCategoryId, account, project, id, aedCurrencyId);
    }

    private void importFgbTransactions(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("FGB");
        if (id == 0l) {
            id = insertRecord("FGB", folderId);
            // A new sender folder increments its parent folder through propagateCount, matching
            // the per-record calls made inside the folder.
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "FGB Purchase ";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "FGB",
                    "Credit Card Purchase\n" +
                            "Card No XXXX8888\n" +
                            "AED 195.50\n" +
                            "DUBAI DUTY FREE 803 Dubai AE\n" +
                            "13/03/17 06:13\n" +
                            "Available Balance AED 12345.67\n",
                    "DUBAI DUTY FREE 803",
                    categoryId,
                    "Card No XXXX8888",
                    account,
                    "AED",
                    currencyId,
                    0,
                    "AED",
                    currencyId,
                    1,
                    subCategoryId,
                    "Credit Card Purchase",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // The SAR currency row is resolved here, and created if missing, only when this sample is
        // absent. The AED id stays as the exchange-rate target (L82) with "AED" in L81. Unlike the
        // local purchase above, this call passes 0 for L78 and 1 for M13.
        title = "FGB Foreign Purchase";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            long sarCurrencyId = resolveCurrencyId("SAR");
            //Credit Card Purchase Card No XXXX8888, SAR 195.50, CAREEM TRANS CO. Jeddah SA, 13/03/17 06:13, Available Balance AED 12345.67
            insertTransaction(
                    title,
                    id,
                    "FGB",
                    "Credit Card Purchase\n" +
                            "Card No XXXX8888\n" +
                            "SAR 195.50\n" +
                            "CAREEM TRANS CO. Jeddah SA\n" +
                            "13/03/17 06:13\n" +
                            "Available Balance AED 12345.67\n",
                    "CAREEM TRANS",
                    categoryId,
                    "Card No XXXX8888",
                    account,
                    "SAR",
                    sarCurrencyId,
                    0,
                    "AED",
                    currencyId,
                    0,
                    subCategoryId,
                    "Credit Card Purchase",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    1,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * Seeds a top-level "UA" folder with a UAH currency row. The Aval folder is keyed by the
     * sender number "10901" rather than a bank name.
     */
    private void importUaSamples(long categoryId, long subCategoryId, long account, long project){
        long id = findRecordIdByName("UA");
        if (id == 0l) {
            id = insertRecord("UA", null);
        }

        long uahCurrencyId = resolveCurrencyId("UAH");
        importAvalSamples(categoryId, subCategoryId, account, project, id, uahCurrencyId);
    }

    private void importAvalSamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("10901");
        if (id == 0l) {
            id = insertRecord("10901", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "Aval Pokupka";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            // Vasha operatsija: 18.10.2016 10:18:02 Visa Premium/1111 74.50 UAH Produkty4555 dostupna suma 2847.21 UAH
            insertTransaction(
                    title,
                    id,
                    "10901",
                    "1234.88" +
                            "Vasha operatsija: 18.10.2016 10:18:02 Visa Premium/1111 74.50 UAH Produkty4555 dostupna suma 2847.21 UAH",
                    "Produkty4555",
                    categoryId,
                    "Visa Premium/1111",
                    account,
                    "UAH",
                    currencyId,
                    0,
                    "UAH",
                    currencyId,
                    1,
                    subCategoryId,
                    null,
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // Cash-withdrawal shape: an empty merchant, category 0, the project id in the
        // categoryLinkId slot and the TRANSFER_FROM code. The Belinvest, Sberbank and UBRR
        // withdrawals use the same shape.
        title = "Aval Gotivka";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "10901",
                    "Vasha operatsija: 16.09.2016 12:59:39 Visa Premium/1111 3000.00 UAH ATM1046 FARENGEIT FK dostupna suma 3919.26 UAH",
                    "",
                    0L,
                    "Visa Premium/1111",
                    account,
                    "UAH",
                    currencyId,
                    0,
                    "UAH",
                    currencyId,
                    1,
                    subCategoryId,
                    "ATM",
                    TransactionDirection.TRANSFER_FROM.getCode(),
                    project,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * Returns the T4 id for a currency code held in C2. When none exists it inserts a T4 row with
     * the code in C8 and C2, a random color in C7, C24 = 1 and C4 "1.0", plus a T5 row linked
     * through C46 with C4 "1.0" and a fixed C25. Example: the first import on a database without
     * "AED" adds one T4 and one T5 row; later imports find the row and insert nothing.
     */
    private long resolveCurrencyId(String currencyCode) {
        long currencyId = 0;
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor currencyCursor = db.query(
                "T4",
                null,
                "C2 = '" + currencyCode +"'",
                null,
                null,
                null,
                null);

        // The first matching row wins; a null or empty cursor leaves currencyId at 0, which routes
        // to the insert branch.
        if (currencyCursor != null) {
            if (currencyCursor.getCount() > 0) {
                currencyCursor.moveToFirst();
                currencyId = currencyCursor.getLong(currencyCursor.getColumnIndex("id"));
            }
            currencyCursor.close();
        }

        // On an exception the error is shown and currencyId is returned as it stood at that point:
        // 0 if the T4 insert did not complete, otherwise the new id.
        if (currencyId == 0l){
            try {
                db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                ContentValues bufferValues = new ContentValues();
                bufferValues.put("C8", currencyCode);
                //setting time of entry creation
                bufferValues.put("C25", System.currentTimeMillis());
                bufferValues.put("C7", AppUtils.randomColorHex());

                bufferValues.put("C24", 1);
                bufferValues.put("C2", currencyCode);
                bufferValues.put("C4", "1.0");
                // currencyId becomes the new T4 row id, and the T5 rate row is linked to that same
                // value.
                currencyId = db.insert("T4", null, bufferValues);

                ContentValues currencyRateValues = new ContentValues();
                currencyRateValues.put("C46", currencyId);
                currencyRateValues.put("C25", 384466501000L);
                currencyRateValues.put("C4", "1.0");
                db.insert("T5", null, currencyRateValues);
                db.setTransactionSuccessful();

                db.endTransaction();
            } catch (Exception e) {
                showError("ERROR " + e.getMessage());
            }
        }
        return currencyId;
    }

    /**
     * Seeds a top-level "BY" folder with a BYN currency row, then the Belinvest samples under it.
     */
    private void importBelarusSamples(long categoryId, long subCategoryId, long account, long project){
        long id = findRecordIdByName("BY");
        if (id == 0l) {
            id = insertRecord("BY", null);
        }

        long bynCurrencyId = resolveCurrencyId("BYN");

        importBelinvestSamples(categoryId, subCategoryId, account, project, id, bynCurrencyId);
    }

    /**
     * Four Belinvest samples cover a purchase, a second purchase, a cash withdrawal and a top-up,
     * all under one "Belinvest" folder.
     */
    private void importBelinvestSamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("Belinvest");
        if (id == 0l) {
            id = insertRecord("Belinvest", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "Belinvest Oplata";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "Belinvest",
                    "BANK *1111 \n" +
                            "21:39:27\n" +
                            "OPLATA\n" +
                            "SUMMA=13.59 BYN\n" +
                            "OST=605.78 BYN\n" +
                            "TERM=GIPPO TRADE CENTRE>MINSK              BY",
                    "GIPPO TRADE CENTRE",
                    categoryId,
                    "BANK *1111",
                    account,
                    "BYN",
                    currencyId,
                    0,
                    "BYN",
                    currencyId,
                    1,
                    subCategoryId,
                    "OPLATA",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // Carries the same message and fields as the first sample under a different title, so the
        // title check lets both rows exist.
        title = "Belinvest Oplata 2";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "Belinvest",
                    "BANK *1111 \n" +
                            "21:39:27\n" +
                            "OPLATA\n" +
                            "SUMMA=13.59 BYN\n" +
                            "OST=605.78 BYN\n" +
                            "TERM=GIPPO TRADE CENTRE>MINSK              BY",
                    "GIPPO TRADE CENTRE",
                    categoryId,
                    "BANK *1111",
                    account,
                    "BYN",
                    currencyId,
                    0,
                    "BYN",
                    currencyId,
                    1,
                    subCategoryId,
                    "OPLATA",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        title = "Belinvest Nalichnye";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "Belinvest",
                    "BANK *1111 \n" +
                            "21:22:51\n" +
                            "NALICHNYE\n" +
                            "SUMMA=20 BYN\n" +
                            "OST=528.63 BYN\n" +
                            "TERM=ATM N192 GOPERU BIB>MINSK             BY",
                    "",
                    0L,
                    "BANK *1111",
                    account,
                    "BYN",
                    currencyId,
                    0,
                    "BYN",
                    currencyId,
                    1,
                    subCategoryId,
                    "NALICHNYE",
                    TransactionDirection.TRANSFER_FROM.getCode(),
                    project,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // Income shape: "*" as merchant, the subcategory id in the category slot (C26) and the
        // INCOME code. The Sberbank and UBRR income samples follow the same shape.
        title = "Belinvest Popolnenie";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "Belinvest",
                    "BANK *1111 \n" +
                            "17:23:36\n" +
                            "POPOLNENIE\n" +
                            "SUMMA=700 BYN\n" +
                            "OST=1 483.62 BYN\n" +
                            "TERM=PVN PRK CBU N538 BIB>MINSK            BY",
                    "*",
                    subCategoryId,
                    "BANK *1111",
                    account,
                    "BYN",
                    currencyId,
                    0,
                    "BYN",
                    currencyId,
                    1,
                    subCategoryId,
                    "POPOLNENIE",
                    TransactionDirection.INCOME.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * Returns the id of the first row in the current table whose L69 equals name and whose C24 is
     * not '1' or is NULL, or 0 when none matches. Rows with C24 = '1' are skipped, so they never
     * block a re-insert. The name is placed inside a quoted SQL literal, so it must not contain a
     * single quote. The table is getTableName(), which is T29 once onCreateView has run.
     */
    private long findRecordIdByName(String name) {
        long id = 0;
        Cursor categoryCursor = HandyApplication.getDatabase().getReadableDatabase().query(
                getTableName(),
                null,
                "L69 = '" + name +"' AND (C24 != '1'" +
                        " OR C24" +
                        " IS NULL) ",
                null,
                null,
                null,
                null);

        if (categoryCursor != null){
            if (categoryCursor.getCount() > 0){
                categoryCursor.moveToNext();
                id = categoryCursor.getLong(categoryCursor.getColumnIndex("id"));
            }
            categoryCursor.close();
        }
        return id;
    }

    /**
     * The RU folder holds three senders that share one RUB currency id, seeded in the order
     * Sberbank, UBRR, Tinkoff.
     */
    private void importRuSamples(long categoryId, long subCategoryId, long account, long project){
        long id = findRecordIdByName("RU");
        if (id == 0l) {
            id = insertRecord("RU", null);
        }

        long rubCurrencyId = resolveCurrencyId("RUB");

        importSberbankSamples(categoryId, subCategoryId, account, project, id, rubCurrencyId);
        importUbrrSamples(categoryId, subCategoryId, account, project, id, rubCurrencyId);
        importTinkoffSamples(categoryId, subCategoryId, account, project, id, rubCurrencyId);
    }

    /**
     * A single purchase sample under a "Tinkoff" folder, following the same find-or-create
     * pattern.
     */
    private void importTinkoffSamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("Tinkoff");
        if (id == 0l) {
            id = insertRecord("Tinkoff", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "Tinkoff Pokupka";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "Tinkoff",
                    "Pokupka. Karta *1111. 2,001,088 RUB. APTEKA. CITY. 07.07.17 11:22. Dostupno 12,345.67 RUB. Tinkoff.ru",
                    "APTEKA",
                    categoryId,
                    "*1111",
                    account,
                    "RUB",
                    currencyId,
                    0,
                    "RUB",
                    currencyId,
                    1,
                    subCategoryId,
                    "Pokupka",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * The folder is keyed "Sberbank_900", while its samples store "900" as the sender in L59 and
     * "р" as the currency code in L61 and L81, as written in their messages.
     */
    private void importSberbankSamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("Sberbank_900");
        if (id == 0l) {
            id = insertRecord("Sberbank_900", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "900 покупка";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "900",
                    "VISA1111 17.10.16 12:33 покупка 6500р HOFF Баланс: 12238.72р",
                    "HOFF",
                    categoryId,
                    "VISA1111",
                    account,
                    "р",
                    currencyId,
                    0,
                    "р",
                    currencyId,
                    1,
                    subCategoryId,
                    "покупка",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // Withdrawal sample: like the other withdrawals, it carries the project id in the
        // categoryLinkId slot.
        title = "900 выдача наличных";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "900",
                    "VISA1111 21.10.16 06:28 выдача наличных 6000р ATM 191264 Баланс: 6238.72р",
                    "",
                    0L,
                    "VISA1111",
                    account,
                    "р",
                    currencyId,
                    0,
                    "р",
                    currencyId,
                    1,
                    subCategoryId,
                    "выдача наличных",
                    TransactionDirection.TRANSFER_FROM.getCode(),
                    project,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        title = "900 зачисление";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            insertTransaction(
                    title,
                    id,
                    "900",
                    "ECMC2222 24.10.16 16:41 зачисление 1987р Баланс: 4444.11р",
                    "*",
                    subCategoryId,
                    "ECMC2222",
                    account,
                    "р",
                    currencyId,
                    0,
                    "р",
                    currencyId,
                    1,
                    subCategoryId,
                    "зачисление",
                    TransactionDirection.INCOME.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    /**
     * Four UBRR samples cover a purchase, a withdrawal, a balance top-up and a deposit. The
     * comment lines above each call reproduce its message layout.
     */
    private void importUbrrSamples(long categoryId, long subCategoryId, long account, long project, long folderId, long currencyId){
        long id = findRecordIdByName("UBRR");
        if (id == 0l) {
            id = insertRecord("UBRR", folderId);
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), folderId, 1);
        }

        String title = "UBRR Pokupka";
        long recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            // Pokupka
            // 19.10.16 20:28
            // 1111****2222
            // Summa: 242.93 RUB
            // Ostatok: 31594.33 RUB
            // Term: ELISEY
            // Tel:88001000200
            // Internet-bank: i.ubrr.ru
            insertTransaction(
                    title,
                    id,
                    "UBRR",
                    "Pokupka \n" +
                            "19.10.16 20:28 \n" +
                            "1111****2222 \n" +
                            "Summa: 242.93 RUB \n" +
                            "Ostatok: 31594.33 RUB \n" +
                            "Term: ELISEY \n" +
                            "Tel:88001000200 \n" +
                            "Internet-bank: i.ubrr.ru",
                    "ELISEY",
                    categoryId,
                    "1111****2222",
                    account,
                    "RUB",
                    currencyId,
                    0,
                    "RUB",
                    currencyId,
                    1,
                    subCategoryId,
                    "Pokupka",
                    TransactionDirection.EXPENSE.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        title = "UBRR Snjatie nalichnyh";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            // Snjatie nalichnyh
            // 10.10.16 18:40
            // 1111****2222
            // Summa: 8000.00 RUB
            // Ostatok: 5726.94 RUB
            // Term: UBRD
            // Tel:88001000200
            // Internet-bank: i.ubrr.ru
            insertTransaction(
                    title,
                    id,
                    "UBRR",
                    "Snjatie nalichnyh \n" +
                            "10.10.16 18:40 \n" +
                            "1111****2222 \n" +
                            "Summa: 8000.00 RUB \n" +
                            "Ostatok: 5726.94 RUB \n" +
                            "Term: UBRD \n" +
                            "Tel:88001000200 \n" +
                            "Internet-bank: i.ubrr.ru",
                    "",
                    0L,
                    "1111****2222",
                    account,
                    "RUB",
                    currencyId,
                    0,
                    "RUB",
                    currencyId,
                    1,
                    subCategoryId,
                    "Snjatie nalichnyh",
                    TransactionDirection.TRANSFER_FROM.getCode(),
                    project,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        // This is the only sample that passes 1 in the fee slot (L58), and it passes 0 for L78.
        // Its message reports the balance with the credited sum in parentheses.
        title = "UBRR Popolnenie";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            // !Ostatok
            // 14.10.2016 14:21
            // schet:
            // 11112222****3333
            // dostupno:
            // 10955.71 RUB
            // (+7852.37 RUB)
            // Tel:88001000200
            // Internet-bank: i.ubrr.ru
            insertTransaction(
                    title,
                    id,
                    "UBRR",
                    "!Ostatok \n" +
                            "14.10.2016 14:21 \n" +
                            "schet: \n" +
                            "11112222****3333 \n" +
                            "dostupno: \n" +
                            "10955.71 RUB \n" +
                            "(+7852.37 RUB) \n" +
                            "Tel:88001000200 \n" +
                            "Internet-bank: i.ubrr.ru",
                    "*",
                    subCategoryId,
                    "11112222****3333",
                    account,
                    "RUB",
                    currencyId,
                    1,
                    "RUB",
                    currencyId,
                    0,
                    subCategoryId,
                    "!Ostatok",
                    TransactionDirection.INCOME.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }

        title = "UBRR Depozit";
        recordPk = findRecordIdByName(title);
        if (recordPk  == 0l) {
            // Depozit
            // 19.10.16 20:16
            // 1111****2222
            // Summa: 20000.00 RUB
            // Ostatok: 31837.26 RUB
            // Term: UBRD
            // Tel:88001000200
            // Internet-bank: i.ubrr.ru
            insertTransaction(
                    title,
                    id,
                    "UBRR",
                    "Depozit \n" +
                            "19.10.16 20:16 \n" +
                            "1111****2222 \n" +
                            "Summa: 20000.00 RUB \n" +
                            "Ostatok: 31837.26 RUB \n" +
                            "Term: UBRD \n" +
                            "Tel:88001000200 \n" +
                            "Internet-bank: i.ubrr.ru",
                    "*",
                    subCategoryId,
                    "1111****2222",
                    account,
                    "RUB",
                    currencyId,
                    0,
                    "RUB",
                    currencyId,
                    1,
                    subCategoryId,
                    "Depozit",
                    TransactionDirection.INCOME.getCode(),
                    null,
                    0,
                    null,
                    0
            );
            propagateCount("T29", HandyApplication.getDatabase().getWritableDatabase(), id, 1);
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.reload_and_catalog_list;
    }

    /**
     * Builds a row title by joining the non-null values of L59, L63, L62, L61 and L64 in that
     * order, each followed by a dot. Example: the "Belinvest Oplata" sample gives "Belinvest.BANK
     * *1111.GIPPO TRADE CENTRE.BYN.OPLATA.". insertTransaction writes the account number to L63
     * and the reference to L64.
     */
    @Override
    public String describeTitle(Context context, Cursor cursor) {
        String originData = cursor.getString(cursor.getColumnIndex("L64"));
        String currencyCode = cursor.getString(cursor.getColumnIndex("L63"));
        String systemName = cursor.getString(cursor.getColumnIndex("L59"));
        String merchant = cursor.getString(cursor.getColumnIndex("L62"));
        String categoryCode = cursor.getString(cursor.getColumnIndex("L61"));
        int template = cursor.getInt(cursor.getColumnIndex("L27"));
        String at = "";
        // Only rows with L27 = 1 read L12. It is mapped through PriorityLevel and the app color to
        // a hex string, which colors the up-arrow prefix.
        if (template == 1){
            String priorityColor = cursor.getString(cursor.getColumnIndex("L12"));
            priorityColor = ColorPickerBox.toHex(AppUtils.getAppColor(PriorityLevel.fromCode(priorityColor)));
            at = AppUtils.colorizeHtml(priorityColor, "&uarr; ");
        }
        return at +
                (systemName == null ? "" : systemName + ".") +
                (currencyCode == null ? "" : currencyCode + ".") +
                (merchant == null ? "" : merchant + ".") +
                (categoryCode == null ? "" : categoryCode + ".") +
                (originData == null ? "" : originData + ".");
    }

    @Override
    public String adjustLabel(String label, Cursor cursor) {
        return label;
    }

    /**
     * The projection argument is used as the WHERE condition. Each row is left-joined to T26 on
     * L36, so rows without a match still appear with M9 null. Example: buildQuery("C24 IS NULL",
     * "C8") gives "SELECT x.*,sd.L43 AS M9 FROM T29 x LEFT JOIN T26 sd ON x.L36 = sd.L36 WHERE C24
     * IS NULL ORDER BY C8".
     */
    @Override
    public String buildQuery(String projection, String orderBy) {
        return "SELECT x.*,sd.L43 AS M9 FROM " + getTableName() + " x " +
            "LEFT JOIN T26 sd ON x.L36 = sd.L36 " +
            "WHERE " + projection + " ORDER BY " + orderBy;
    }

    /**
     * Adds two row actions whose ids are dispatched in onCustomAction.
     */
    @Override
    public void prepareMenu(Menu menu) {
        menu.add(0, R.id.popup_detach_actions, 0, getString(R.string.popup_detach_actions));
        menu.add(0, R.id.popup_show_actions, 0, getString(R.string.popup_show_actions));
    }

    /**
     * Detach asks for confirmation and clears C44 references only on Yes; No just closes the
     * dialog. Show actions opens SearchFragment with a MoneyRecord whose currency field carries
     * the row's system identifier. Any other id returns false.
     */
    @Override
    public boolean onCustomAction(int menuItemId, final long id, String systemIdentifier) {
        if (menuItemId == R.id.popup_detach_actions) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("  " + getString(R.string.confirm_msg))
                    .setMessage(R.string.would_you_like_to_proceed)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // id is final so the anonymous listener can capture it. The clear runs
                            // when Yes is tapped, on the thread that delivers dialog clicks.
                            clearLinkedRecords(id);
                        }
                    }).setNegativeButton(R.string.no, null);
            dlg.show();
            return true;
        } else if (menuItemId == R.id.popup_show_actions) {
            // Only the currency field is set, using the system identifier passed in rather than
            // the row id.
            MoneyRecord record = new MoneyRecord();
            record.currency = systemIdentifier;

            getMainActivity().showFragment(
                    SearchFragment.class,
                    true,
                    record);

            return true;
        }
        return false;
    }

    /**
     * Reports a row visible only when its L27 column equals 1.
     */
    @Override
    public boolean isRowVisible(Cursor cursor) {
        int template = cursor.getInt(cursor.getColumnIndex("L27"));
        return template == 1;
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_sms_template);
    }

    /**
     * Returns the string resource id of the menu title, the same resource that getAppName
     * resolves.
     */
    @Override
    public int getPosition() {
        return R.string.main_menu_sms_template;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * performHaptic receives a null view. The three handled ids return true, and any other item
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic((View) null);
        int i = item.getItemId();
        if (i == R.id.reload) {
            showReloadDialog();
            return true;
        } else if (i == R.id.reload_push) {
            showReloadPushDialog();
            return true;
        } else if (i == R.id.import_data) {
            // The import item runs toggleListStyle, which seeds every sample set and refreshes the
            // list.
            toggleListStyle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The table name must be set before initList and before any import, because the list query
        // and findRecordIdByName both read getTableName(); T29 is also the table the inserts write
        // to.
        setTableName("T29");
        View view = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        initList(view, SmsTemplateFragment.class);

        // Opening this screen closes the navigation drawer if it is still open.
        if (getMainActivity().isDrawerOpen()) {
            getMainActivity().closeDrawer();
        }

        return view;
    }
}
