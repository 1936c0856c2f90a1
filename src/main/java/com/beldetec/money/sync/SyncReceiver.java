/*
 * Receives sync messages from a peer as JSON strings and writes their rows into the local SQLite
 * database. onMessageReceived runs each message on its own thread under a one-permit semaphore, so
 * messages are applied one at a time. dispatchTable reads the table name in "tbl" and sends rows
 * either to receiveRecords, to receiveConfiguration, or to receiveSyncData, or it calls a subclass
 * hook for control codes. receiveRecords uses mergeRecord to turn peer references into local ids,
 * then updates or inserts each row with its child rows and calls the cached document handlers.
 * saveSyncState records per-device, per-table times in T25 and T26.
 */
package com.beldetec.money.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.budget.document.BudgetDocumentFragment;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;

import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract so that subclasses can supply the transport and the hooks below. This class owns
 * parsing, storage and logging of received rows.
 */
public abstract class SyncReceiver extends SyncFragment {

    /**
     * Filled lazily by getHandler and kept for the life of this object, so each table's handler is
     * built only once, and its dashboard refresh flags are set only at that first build.
     */
    private final android.support.v4.util.ArrayMap<String,DocumentFormFragment> handlerCache = new android.support.v4.util.ArrayMap<>(); //document handlers cached per table
    /**
     * Has one permit, so at most one message thread parses and stores data at any time. The others
     * block in tryAcquire.
     */
    protected Semaphore syncLock = new Semaphore(1);
    /**
     * Set on the caller's thread for every incoming message. Only the "SF" and "SRF" control codes
     * in dispatchTable clear it.
     */
    protected boolean active; // a peer's packets are arriving, or the page is shown (setActive)

    /**
     * Of these hooks, dispatchTable calls isTrashLearned, onContinueRequested and onReceiveFailed
     * for control codes, and onMessageReceived calls onReceiveFinished. This class never calls the
     * rest.
     */
    protected abstract void isTrashLearned();
    protected abstract void onContinueRequested();
    protected abstract void onReceiveFinished();
    protected abstract void onReceiveFailed();
    protected abstract void sendNotifyMessage();
    protected abstract void startNextThread();
    public abstract void reduceDocSize();
    protected abstract void startInitialSync();
    protected abstract void respondToSync();
    protected abstract void finishSync();

    @Override
    public void onMessageReceived (String endpoint, final String str, boolean b){
        active = true;
        new Thread(new Runnable() {
            public void run() {
                boolean finish = false;
                boolean acquired = false;
                try{
                    // A message that cannot get the permit within five minutes is logged through
                    // the catch below and dropped. acquired stays false, so the finally block does
                    // not release a permit it never took.
                    if (!(acquired = syncLock.tryAcquire(5, TimeUnit.MINUTES))) {
                        throw new RuntimeException("Waiting time out ...");
                    }
                    JSONObject json = new JSONObject(str);
                    // "wn" is read before dispatch, so onReceiveFinished still runs if
                    // dispatchTable throws. If the string is not valid JSON, finish stays false
                    // and the hook is skipped.
                    if(json.has("wn")){
                        finish = json.getBoolean("wn");
                    }
                    dispatchTable(json);
                }catch (Exception ex){
                    addLogRow("ERROR: " + ex.getMessage());
                    BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC RECEIVE IN THREAD");
                }finally {
                    // Runs while the permit is still held, so the next queued message cannot start
                    // until the hook returns.
                    if(finish) onReceiveFinished();
                    if(acquired) syncLock.release();
                }
                // Runs after the permit is released, even when the message failed.
                scrollLogToBottom();
            }
        }).start();
    }

    /**
     * Throws JSONException if "tbl" is missing. For example, {"tbl":"T5","dt":[...]} stores the T5
     * rows and then raises DashboardFragment.refreshTasks.
     */
    public void dispatchTable(JSONObject json) throws JSONException{
        String table = json.getString("tbl");
        switch (table) {
            case "T1": receiveTaskTypes(table, json); break;
            case "T2": receiveAccounts(table, json); break;
            case "T3": receiveConfiguration(json); break;
            case "T4": receiveCurrencies(table, json); break;
            // The flag is set even when storing failed, because receiveRecords catches its own
            // errors and does not rethrow them unless logging is enabled.
            case "T5": receiveCurrencyRates(table, json); DashboardFragment.refreshTasks = true; break;
            case "T6": receiveCategories(table, json); break;
            case "T7": receiveGoods(table, json); break;
            case "T8": receiveParties(table, json); break;
            case "T9": receiveLoans(table, json); break;
            case "T10": receivePurchases(table, json); break;
            case "T12": receiveTasks(table, json); break;
            case "T14": receiveTransactions(table, json); break;
            case "T15": receiveBudgets(table, json); break;
            case "T17": receiveOperationTemplates(table, json); break;
            case "T18": receiveTransfers(table, json); break;
            case "T19": receiveExchanges(table, json); break;
            case "T24": receiveEvents(table, json); break;
            case "T25": receiveSyncData(table, json); break;
            case "T29": receiveSmsTemplates(table, json); break;
            case "T32": receiveFamilyMembers(table, json); break;
            case "T33": receiveQuotes(table, json); break;

            // Control codes carry no rows. Only a finished or failed sync marks the receiver
            // inactive.
            case "SF": notifySyncFinished(); active = false; break;
            case "SWR": isTrashLearned(); break;
            case "SRF": onReceiveFailed(); active = false; break;
            case "MRWN": onContinueRequested(); break;

            // An unknown name is only logged, and no hook is called, so a finish flag in the same
            // message still fires.
            default:
                addLogRow("ERROR: unknown " + table); break;
        }
    }

    /**
     * This and the wrappers below only choose the caption shown in the log. The table name is
     * passed to receiveRecords unchanged.
     */
    private void receiveFamilyMembers(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_family_members);
    }

    private void receiveQuotes(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_quotes);
    }

    private void receiveSmsTemplates(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_sms_templates);
    }

    private void receiveTransactions(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_transactions);
    }

    private void receiveBudgets(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_budgets);
    }

    private void receivePurchases(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_purchases);
    }

    private void receiveCurrencyRates(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_currency_rates);
    }

    private void receiveOperationTemplates(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_operation_templates);
    }

    private void receiveTasks(String table, JSONObject json) {
        receiveRecords(table, json, R.string.receiving_tasks);
    }

    private void receiveTransfers(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_transfers);
    }

    private void receiveExchanges(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_exchanges);
    }

    private void receiveLoans(String table, JSONObject json) {
        receiveRecords(table, json, R.string.receiving_loans);
    }

    private void receiveEvents(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_events);
    }

    private void receiveGoods(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_goods);
    }

    private void receiveParties(String table, JSONObject json) {
        receiveRecords(table, json, R.string.receiving_parties);
    }

    private void receiveCurrencies(String table, JSONObject json) {
        receiveRecords(table, json, R.string.receiving_currencies);
    }

    private void receiveCategories(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_categories);
    }

    private void receiveTaskTypes(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_task_types);
    }

    private void receiveAccounts(String table, JSONObject json){
        receiveRecords(table, json, R.string.receiving_accounts);
    }

    /**
     * Each row names a table in L38 and may carry a time in L35. That time is passed as lpst, so
     * it is stored in the local L34 column for currentId. For example, {"L38":"T14","L35":"1700"}
     * becomes saveSyncState("T14", currentId, 0, 1700). A row without L35 passes two zeros, and
     * saveSyncState then does nothing.
     */
    private void receiveSyncData(String table, JSONObject json) {
        logResource(R.string.receiving_sync_data);
        try {
            JSONArray dataRows = json.getJSONArray("dt");
            for(int i = 0; i < dataRows.length(); i++) {
                JSONObject dataRow = dataRows.getJSONObject(i);
                long lastSyncTime = 0;
                if(dataRow.has("L35")){
                    // A value that is not numeric throws here, which ends the loop. Rows already
                    // saved stay saved.
                    lastSyncTime = Long.valueOf(dataRow.getString("L35"));
                }
                saveSyncState(dataRow.getString("L38"), currentId, 0, lastSyncTime);
            }
            // The log text is built with getString only while the fragment is attached to an
            // activity.
            if(getActivity() != null){
                logMessage(" (" + dataRows.length() + ") " + getString(R.string.done));
            }
        }catch (Exception ex){
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC RECEIVE SYNC");
            if(getActivity() != null){
                logError(getString(R.string.error_occurred) + " - " + ex.getMessage());
            }
        }
    }

    /**
     * All writes go to one editor, which is applied only after every row has been read. If any row
     * throws, nothing is saved, not even K22.
     */
    private void receiveConfiguration(JSONObject json) {
        SharedPreferences.Editor prefs = HandyApplication.getAppContext().getSharedPreferences("K1", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("K22", true);
        logResource(R.string.receiving_configuration);
        try {
            JSONArray dataRows = json.getJSONArray("dt");
            for (int i = 0; i < dataRows.length(); i++) {
                JSONObject dataRow = dataRows.getJSONObject(i);
                String tag = null;
                // C15 holds the peer's tag for the referenced record, and C69 holds its value.
                // Rows without C69 are skipped.
                if(dataRow.has("C15")){
                    tag = dataRow.getString("C15");
                }
                String val = null;
                if(dataRow.has("C69")){
                    // String.valueOf accepts both numeric and string JSON values.
                    val = String.valueOf(dataRow.get("C69"));
                    // C68 picks the table to search and the pair of preference keys to fill. For
                    // example, a "K6" row is looked up in T4 and writes the record id to K6 and
                    // its C8 text to K7. Unknown C68 values are ignored. If C69 is present but C68
                    // is missing, getString throws.
                    if ("K6".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T4", tag, val, "K6", "K7");
                    } else if ("K8".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T4", tag, val, "K8", "K9");
                    } else if ("K2".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T6", tag, val, "K2", "K3");
                    } else if ("K14".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T6", tag, val, "K14", "K15");
                    } else if ("K12".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T7", tag, val, "K12", "K13");
                    } else if ("K4".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T1", tag, val, "K4", "K5");
                    } else if ("K39".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T32", tag, val, "K39", "K40");
                    } else if ("K31".equals(dataRow.getString("C68"))) {
                        storeRefPrefs(prefs, "T33", tag, val, "K31", "K32");
                    }
                }
            }
            prefs.apply();
            if(getActivity() != null) logMessage(" (" + dataRows.length() + ") " + getString(R.string.done));
        } catch (Exception ex) {
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC RECEIVE CONFIG");
            if(getActivity() != null) logError(getString(R.string.error_occurred) + " - " + ex.getMessage());
            if(HandyApplication.isDebugMode()) ex.printStackTrace();
        }
    }

    /**
     * Looks the record up with findRecord and, if it is found, stores its id and its C8 column
     * under the two given keys. If no record matches, the existing preferences are left untouched.
     */
    private void storeRefPrefs(SharedPreferences.Editor editor, String table, String rowId, String val, String prefId, String prefName){
        Cursor cursor = findRecord(table, rowId, val);
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                editor.putLong(prefId, cursor.getLong(cursor.getColumnIndex("id")));
                editor.putString(prefName, cursor.getString(cursor.getColumnIndex("C8")));
            }
            cursor.close();
        }
    }

    /**
     * Each row gets its own transaction, so a failure on one row leaves the earlier rows
     * committed. Handler callbacks run only after that row's transaction has ended.
     */
    private void receiveRecords(String table, JSONObject json, int caption) {
        logResource(caption);
        scrollLogToBottom();
        SQLiteDatabase db;
        JSONObject dataRow = null;
        boolean somethingWentWrong = false;
        try {
            JSONArray dataRows = json.getJSONArray("dt");
            for(int i = 0; i < dataRows.length(); i++) {
                dataRow = dataRows.getJSONObject(i);
                ContentValues values = new ContentValues();
                // Returns the local id of a matching existing record, or 0 if none was found. It
                // also fills values with the converted columns.
                long id = mergeRecord(true, table, dataRow, values);
                // Both flags are read before L22 may be removed below, so operation always holds
                // the incoming value.
                int operation = 0;
                if(values.containsKey("L22")){
                    operation = values.getAsInteger("L22");
                }
                int syncStatus = 0;
                if(values.containsKey("C24")){
                    syncStatus = values.getAsInteger("C24");
                }
                boolean usesHandler = usesHandler(table);
                DocumentFormFragment handler = null;
                boolean confirmed = false;
                if(usesHandler) {
                    handler = getHandler(table);
                    // The confirmed state is read before the write, so the handler logic below can
                    // compare the record's state before and after.
                    if (id > 0) {
                        confirmed = handler.isConfirmed(id);
                        if(confirmed) { // confirmed document is received ?
                            values.remove("L22"); //do not change L22 if document is already confirmed
                        }
                    }
                }
                boolean inserted = true; //indicates that the record was inserted, not updated
                db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                try {
                    // A row that does not say which device it belongs to is stamped with
                    // currentId.
                    if(!values.containsKey("L36")){
                        values.put("L36", currentId);
                    }
                    // On update, C7 and C19 are dropped, so the local values of those columns are
                    // kept.
                    if (id > 0) { // already saved
                        if (values.containsKey("C7")) {
                            values.remove("C7");
                        }
                        if (values.containsKey("C19")) {
                            values.remove("C19");
                        }
                        db.update(table, values, " id = ? ", new String[]{String.valueOf(id)});
                        inserted = false;
                    } else {
                        // On insert, the peer's C19 tag is looked up in the same table with
                        // queryByC15(prefixWithId(tag)). If it matches, C19 holds the local id and
                        // propagateCount gets +1 for it. If not, C19 is left out.
                        if (values.containsKey("C19")) { // resolve reference to the linked document
                            String tag = values.getAsString("C19");
                            values.remove("C19");
                            Cursor cursor = queryByC15(table, prefixWithId(tag));
                            if(cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    long linkedDocId = cursor.getLong(cursor.getColumnIndex("id"));
                                    values.put("C19", linkedDocId);
                                    propagateCount(table, db, linkedDocId, 1);
                                }
                                cursor.close();
                            }
                        }
                        long resultId = 0;
                        try {
                            // An SQLException from the insert is logged with the JSON and the
                            // values and is not rethrown. resultId stays 0, which sets
                            // somethingWentWrong, and the loop goes on to the next row.
                            resultId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_NONE);
                        } catch (SQLException ex) {
                            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), new RuntimeException("Insert not working for " + table, ex), "\nJSON:\n" + dataRow.toString() + "\nSQL:\n" + values.toString() + "\n");
                        }
                        id = resultId;
                        if (id <= 0) {
                            somethingWentWrong = true;
                        }
                    }
                    if (id > 0) {
                        //replace existing child records with the received ones
                        if(dataRow.has("rws")) {
                            // The child table name comes from the message level ("rwtbl"), not
                            // from the row. It is quoted before being used as an identifier.
                            String childTable = json.getString("rwtbl");
                            String quotedChildTable = quoteIdentifier(childTable);
                            // Every local child row pointing at this record through C1 is deleted
                            // first, so the received rows replace them completely, and an empty
                            // "rws" clears them.
                            db.delete(quotedChildTable, "C1" + " = ? ", new String[]{String.valueOf(id)});
                            JSONArray rows = dataRow.getJSONArray("rws");
                            for (int j = 0; j < rows.length(); j++) {
                                JSONObject childRow = rows.getJSONObject(j);
                                ContentValues cv = new ContentValues();
                                mergeRecord(false, childTable, childRow, cv);
                                cv.put("C1", id);
                                boolean doNotSkip = true;
                                // Children of T11 and T13 without a non-blank C21, and of T36 and
                                // T37 without a non-blank L10, are not inserted. Because
                                // mergeRecord maps a legacy L11 to L10 first, an L11 value also
                                // counts.
                                if ("T11".equals(childTable) || "T13".equals(childTable)) {
                                    if (!cv.containsKey("C21") || "".equals(cv.getAsString("C21").trim())) {
                                        doNotSkip = false;
                                    }
                                }else if("T36".equals(childTable) || "T37".equals(childTable)){
                                    if (!cv.containsKey("L10") || "".equals(cv.getAsString("L10").trim())) {
                                        doNotSkip = false;
                                    }
                                }
                                if (doNotSkip) {
                                    db.insert(quotedChildTable, null, cv);
                                }
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception ex) {
                    BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC RECEIVE");
                    addLogRow("ERROR ON SAVE: " + ex.getMessage());
                    if (mainActivity != null) {
                        mainActivity.appendLog("ERROR ON SAVE: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                        if (PinLockActivity.isLoggingEnabled()) {
                            // When logging is enabled, the rethrow ends the loop, and the
                            // remaining rows of the message are not stored.
                            throw new RuntimeException(ex);
                        }
                    }
                    id = 0;
                }finally {
                    db.endTransaction();
                }

                // The order of cases matters. For example, an existing confirmed document that
                // arrives with C24 0 and L22 2 first has its confirmation revoked and then gets
                // afterSaveRecord(id, false). The same document with C24 1 is only revoked. A new
                // record gets afterSaveRecord(id, true) only when L22 is positive.
                if(usesHandler){
                    if(id > 0) {
                        if (syncStatus == 0) { // it's ordinary document
                            if(inserted && operation > 0) {
                                handler.afterSaveRecord(id, true);
                            } else if (!inserted) {
                                if (confirmed && operation == 0) { // in case of confirmed document
                                    handler.revokeConfirmation(id);
                                } else if (confirmed && operation > 0) {
                                    handler.revokeConfirmation(id);
                                    handler.afterSaveRecord(id, false);
                                } else if(operation > 0) {
                                    handler.afterSaveRecord(id, false);
                                }
                            }
                        }else if(syncStatus == 1 && !inserted && confirmed) {
                            handler.revokeConfirmation(id);
                        }
                    }
                }
            }
            // Only a failed insert sets this flag. Errors inside the transaction were already
            // logged where they were caught.
            if (somethingWentWrong) {
                if(getActivity() != null) {
                    logError(getString(R.string.error_occurred));
                }else{
                    if(mainActivity != null) {
                        mainActivity.appendLog("ERROR OCCURRED");
                    }
                }
            } else {
                // The time is set one second ahead and passed as lpct, so it lands in L35 of this
                // table's T25 row. It is written only when no insert failed.
                if (json.has("stmp")) {
                    saveSyncState(table, currentId, System.currentTimeMillis() + 1000, 0);
                }
                if(getActivity() != null) {
                    logMessage(" (" + dataRows.length() + ") " + getString(R.string.done));
                }
            }
        } catch (Exception ex) {
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC RECEIVE 2");
            if (getActivity() != null) {
                logError(getString(R.string.error_occurred) + " - " + ex.getMessage());
            }else if (mainActivity != null) {
                mainActivity.appendLog("ERROR - " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
                if (PinLockActivity.isLoggingEnabled()) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, as SQL quoting for
     * identifiers requires. For example, T11 becomes "T11" and a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name){
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * There are three lookups. If rowId is blank, C15 is matched against prefixWithId(val). If
     * rowId has a local prefix, id is matched against rowId without the prefix. Otherwise C15 is
     * matched against rowId as it stands.
     */
    private Cursor findRecord(String table, String rowId, String val){
        Cursor cursor;
        if(isBlank(rowId)){
            cursor = queryByC15(table, prefixWithId(val));
        }else{
            if(hasLocalPrefix(rowId)) {
                cursor = queryById(table, stripPrefix(rowId));
            }else{
                cursor = queryByC15(table, rowId);
            }
        }
        return cursor;
    }

    /**
     * Returns 0 when the cursor is null or empty. If several rows match, the first one is used.
     */
    private long findRecordId(String table, String rowId, String val){
        long id = 0;
        Cursor cursor = findRecord(table, rowId, val);
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getLong(cursor.getColumnIndex("id"));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * For a main record, the peer's C15 or id decides which local record it matches. If the tag is
     * blank, C15 is set to prefixWithId(id), so a later message with the same id finds the same
     * record through findRecord's blank-tag branch. Every other key is copied as a string, and
     * then the reference columns are replaced by local ids.
     */
    private long mergeRecord(boolean resolveForeignKeys, String table, JSONObject json, ContentValues jValues) throws JSONException {
        Iterator<String> iterator;
        long id = 0;
        if (resolveForeignKeys) { // means main table record is receiving
            String tag = null;
            if (json.has("C15")) {
                tag = json.getString("C15");
            }
            String value = String.valueOf(json.get("id"));
            id = findRecordId(table, tag, value);
            if(isBlank(tag)){
                jValues.put("C15", prefixWithId(value));
            }
        }
        iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // id would clash with the local key, and rws is handled by receiveRecords as child
            // rows.
            if (!"id".equals(key) && !"rws".equals(key)) { // do not insert ID and child records
                jValues.put(key, String.valueOf(json.get(key)));
            }
        }
        // Category and goods references (T6 into C26, T7 into C53) are resolved for both main and
        // child rows. The other resolutions depend on the kind of row.
        resolveForeignKey("T6", jValues, "C26", "C37", "C26");
        if(resolveForeignKeys){
            // Every main record except T5 is written with C25 set to -1.
            if(!"T5".equals(table)) jValues.put("C25", -1L);
            resolveForeignKey("T17", jValues, "C43", "M27", "C43");
            resolveForeignKey("T29", jValues, "C44", "M28", "C44");
            resolveForeignKey("T4", jValues, "C46", "C48", "C46");
            resolveForeignKey("T2", jValues, "C75", "C40", "C75");
            resolveForeignKey("T24", jValues, "C42", "C39", "C42");
            resolveForeignKey("T8", jValues, "C83", "C41", "C83");
            resolveForeignKey("T4", jValues, "L50", "C49", "L50");
            resolveForeignKey("T6", jValues, "L52", "C38", "L52");
            resolveForeignKey("T4", jValues, "L1", "L2", "L1");
            resolveForeignKey("T2", jValues, "C80", "C81", "C80");
            resolveForeignKey("T2", jValues, "L66", "L67", "L66");
            resolveForeignKey("T1", jValues, "C92", "C93", "C92");
            resolveForeignKey("T32", jValues, "L71", "M8", "L71");
            resolveForeignKey("T8", jValues, "M14", "M16", "M14");
            resolveForeignKey("T4", jValues, "L82", "L98", "L82");
            resolveForeignKey("T6", jValues, "L84", "L99", "L84");
        }else{
            // For child rows, the peer sends its references in separate column pairs, and the
            // local id goes into the shared column. For example, L93/L94 is looked up in T4 and
            // written to C46.
            resolveForeignKey("T4", jValues, "L93", "L94", "C46");
            resolveForeignKey("T2", jValues, "L88", "L89", "C75");
            resolveForeignKey("T24", jValues, "L95", "L96", "C42");
            resolveForeignKey("T8", jValues, "L90", "L91", "C83");
            resolveForeignKey("T6", jValues, "L86", "L87", "C26");
            if(jValues.containsKey("L86")) jValues.remove("L86");
            if(jValues.containsKey("L87")) jValues.remove("L87");
            if(jValues.containsKey("L88")) jValues.remove("L88");
            if(jValues.containsKey("L89")) jValues.remove("L89");
            if(jValues.containsKey("L90")) jValues.remove("L90");
            if(jValues.containsKey("L91")) jValues.remove("L91");
            if(jValues.containsKey("L95")) jValues.remove("L95");
            if(jValues.containsKey("L96")) jValues.remove("L96");
            if(jValues.containsKey("L93")) jValues.remove("L93");
            if(jValues.containsKey("L94")) jValues.remove("L94");
            //map legacy column names
            if (jValues.containsKey("L11")) {
                // put replaces any value already in the target column, so the legacy column wins
                // when both are present.
                jValues.put("L10", jValues.getAsString("L11"));
                jValues.remove("L11");
            }
            if (jValues.containsKey("L14")) {
                jValues.put("L13", jValues.getAsString("L14"));
                jValues.remove("L14");
            }
            if (jValues.containsKey("L92")) {
                jValues.put("C74", jValues.getAsString("L92"));
                jValues.remove("L92");
            }
            if (jValues.containsKey("L97")) {
                jValues.put("L23", jValues.getAsString("L97"));
                jValues.remove("L97");
            }
        }
        resolveForeignKey("T7", jValues, "C53", "C54", "C53");
        return id;
    }

    /**
     * The value in the name column is passed as rowId and the tag as val, so findRecord checks the
     * name first. Both source columns are always removed. If nothing is found and result is one of
     * them, the column is left out entirely, so an update keeps the local value.
     */
    private void resolveForeignKey(String table, ContentValues myValues, String tag, String name, String result){
        if(myValues.containsKey(tag) || myValues.containsKey(name)) {
            long id = findRecordId(table, myValues.getAsString(name), myValues.getAsString(tag));
            myValues.remove(name);
            myValues.remove(tag);
            if (id > 0) {
                myValues.put(result, id);
            }
        }
    }

    /**
     * lpct is stored in L35 and lpst in L34. Only positive values are written on update. If no row
     * exists for this device and table, one is inserted with both values, zeros included. When
     * both values are zero, the method returns before either table is touched.
     */
    private void saveSyncState(String table, String devId, long lpct, long lpst) {
        if(lpct == 0 && lpst == 0) return;
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            String where = "L36" + " = ? AND " + "L38" + " = ? ";
            ContentValues myValues = new ContentValues();
            if(lpct > 0){
                myValues.put("L35", lpct);
            }

            if(lpst > 0){
                myValues.put("L34", lpst);
            }
            // update returns the number of rows changed, so 0 means no row exists yet.
            int storedId = db.update("T25", myValues, where, new String[]{String.valueOf(devId), String.valueOf(table)});
            if (storedId == 0) {
                myValues.clear();
                myValues.put("L36", devId);
                myValues.put("L38", table);
                myValues.put("L35", lpct);
                myValues.put("L34", lpst);
                db.insert("T25", null, myValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            addLogRow("ERROR ON SYNC SAVE: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }finally {
            db.endTransaction();
        }

        // The second transaction is separate, so the time on the T26 device row is updated even if
        // the T25 write failed.
        db.beginTransaction();
        try {
            ContentValues myValues = new ContentValues();
            myValues.put("L34", System.currentTimeMillis());
            db.update("T26", myValues, "L36" + " = ? ", new String[]{String.valueOf(devId)});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            addLogRow("ERROR ON SYNC DEVICE SAVE: " + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }finally {
            db.endTransaction();
        }
    }

    /**
     * This list has to match the branches in getHandler, which otherwise has no handler to
     * configure.
     */
    private boolean usesHandler(String table){
        return "T14".equals(table) || "T18".equals(table) || "T19".equals(table) || "T15".equals(table) || "T17".equals(table) || "T12".equals(table) || "T9".equals(table) || "T10".equals(table);
    }

    /**
     * Synchronized so two threads cannot each build and cache a handler for the same table. The
     * dashboard flags are raised only when a handler is first built.
     */
    private synchronized DocumentFormFragment getHandler(String table){
        if(handlerCache.containsKey(table)){
            return handlerCache.get(table);
        }
        DocumentFormFragment handler = null;
        if ("T14".equals(table)) {
            handler = new TransactionFragment();
            DashboardFragment.refreshPayments = true;
        } else if ("T18".equals(table)) {
            handler = new TransferFragment();
            DashboardFragment.refreshPayments = true;
        } else if ("T19".equals(table)) {
            handler = new ExchangeFragment();
            DashboardFragment.refreshPayments = true;
        } else if ("T9".equals(table)) {
            handler = new DealFragment();
            DashboardFragment.refreshPayments = true;
            DashboardFragment.refreshTransfers = true;
        } else if ("T10".equals(table)) {
            handler = new PurchaseFragment();
            DashboardFragment.refreshPayments = true;
        } else if ("T15".equals(table)) {
            handler = new BudgetDocumentFragment();
            DashboardFragment.refreshOnResume = true;
        } else if ("T17".equals(table)) {
            handler = new OperationTemplateFragment();
            DashboardFragment.refreshOnShow = true;
        } else if ("T12".equals(table)) {
            handler = new TaskDocumentFragment();
            DashboardFragment.refreshAll = true;
        }
        handler.setTableName(table);
        // The currently attached activity is preferred. When the fragment is detached, the stored
        // mainActivity is used instead.
        handler.setMainActivity(getActivity() != null ? getMainActivity() : mainActivity);
        handler.setContext(context);
        // Every cached handler is switched to skip timestamps before it is handed to
        // receiveRecords.
        handler.setSkipTimestamp(true);
        handlerCache.put(table, handler);
        return handler;
    }

    /**
     * Called on the receiving thread, so the message is posted to the UI thread when an activity
     * is attached. Otherwise a toast is shown through the application context.
     */
    private void notifySyncFinished(){
        logResource(R.string.sync_finished);
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMainActivity().showMessage(getString(R.string.sync_finished));
                }
            });
        }else{
            BaseActivity.showCustomToast(HandyApplication.getAppContext(), getString(R.string.sync_finished), true, false);
        }
    }
}
