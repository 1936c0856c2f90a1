/*
 * Reads local SQLite rows changed since a peer's sync mark and sends them over connection as JSON
 * packets, or, through getHandler, gathers them into one packet string. A run calls one loop per
 * table: buildSelectQuery, through QueryBuilder, gives the next id page, readRows turns the cursor
 * into JSON and moves the shared LastIdHolder, and sendInBatches cuts the rows into chunks. Each
 * chunk is sent on its own thread. The first thread of a run starts at once; later ones wait in
 * pendingThreads and are started one at a time through checkQueue. Sync marks in T25, one per peer
 * handler and table, set the C25 lower bound of each query.
 */
package com.beldetec.money.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends local records to the paired device, table by table, in chunks.
 * {@link #getHandler(String)} builds a single packet of the following structure:
 * {
 * "dvc": sync id,
 * "dt": [
 * {"tbl": table, "rwtbl": row table, "stmp": date, "dt": [{row 1}, {row 2}, ...]},
 * ...
 * ]
 * }
 */

public abstract class SyncSender extends SyncReceiver {

    /**
     * Counts chunks sent since runFullSend cleared it. Each sending thread adds one after its
     * packet goes out, and sendInBatches sets it back to zero once it has reached 10.
     */
    private int batchCount = 0;

    /**
     * Holds the threads waiting to run, in order. Adds, and checkQueue's check-and-start, lock
     * this list itself, so it is also the lock object for the queue.
     */
    private LinkedList<Thread> pendingThreads = new LinkedList<>();

    /**
     * Cleared at the start of each run, so sendChunk starts that run's first chunk thread at once
     * and sets this true. Every later chunk of the run is queued instead.
     */
    private boolean sending = false;

    /**
     * Stays set after its thread ends; isAlive() then reads false, so the next checkQueue call
     * goes ahead.
     */
    private Thread queueThread; // last thread started by checkQueue

    /**
     * Example: a logLimit of 40 gives chunks of 40 rows, and chunks of 8 rows for T15 in
     * sendInBatches.
     */
    protected int MAX_DOC_SIZE = 0; // rows per chunk; 0 until beforeSend takes logLimit (S84)

    /**
     * runFullSend sets it true; no method in this class sets it back to false.
     */
    protected boolean syncStarted = false;

    /**
     * When true, notDeletedCondition returns null for every alias, so no C18 filter is added, not
     * even on the base row by restrictActive.
     */
    protected boolean sendAll = false; // also send rows whose linked records are deleted

    /**
     * Starts the first queued thread unless the one started here before is still running. Each
     * sending thread calls this as it ends, and so does a peer's "MRWN", so the queue runs one
     * thread at a time, in the order queued.
     */
    protected void checkQueue() {
        // The check and the start happen under one lock, so two callers cannot both see the same
        // head thread and start it twice; a second Thread.start() on the same thread would throw.
        synchronized (pendingThreads) {
            // Goes on when no thread was started here yet, when that thread has ended, or when it
            // is the caller itself. A sending thread calls this from its own run() while still
            // alive, and without the currentThread test it would never hand over to the next
            // thread.
            if (pendingThreads.isEmpty() || (queueThread != null && queueThread.isAlive()
                    && queueThread != Thread.currentThread())) {
                return;
            }
            // Recorded before startNextThread removes and starts the head. The list is known not
            // to be empty here, so startNextThread takes its immediate branch and the recorded
            // thread is the one that starts.
            queueThread = pendingThreads.getFirst();
            startNextThread();
        }
    }

    /**
     * The chunk size comes from logLimit (S84) on the first batch; reduceDocSize lowers it later.
     */
    protected void beforeSend() {
        // Fills in only an unset size, so a size lowered by reduceDocSize stays for later batches
        // and runs. A logLimit of 0 leaves this 0, and sendInBatches then raises the chunk size to
        // 2 rows.
        if (MAX_DOC_SIZE <= 0) {
            MAX_DOC_SIZE = logLimit;
        }
    }

    /**
     * Mutable box for the paging position, shared by a send loop and readRows. The loop starts it
     * at 0, QueryBuilder turns it into "a.id > 'n'", readRows moves it to the last id read, and
     * null ends the loop.
     */
    private class LastIdHolder {
        public Long lastId;

        public LastIdHolder(Long lastId) {
            this.lastId = lastId;
        }
    }

    /**
     * Builds one SELECT over the table under alias a. Each with* call adds a LEFT JOIN under its
     * own alias, copies chosen joined columns under new names, and in most cases adds a
     * not-deleted filter on that alias. An alias can appear only once per builder;
     * withLinkedRecords and withBudgetLinks both use l and la, and buildSelectQuery never chains
     * them together.
     */
    public class QueryBuilder {
        private final String tableName;
        private final StringBuilder selectClause = new StringBuilder("SELECT a.* ");
        private final StringBuilder joinClause = new StringBuilder();
        /**
         * Starts as an empty string and is only ever appended to, so build always emits " WHERE ".
         */
        private String whereClause;
        private final String orderClause;

        /**
         * Example: table T14, lastLoadTimestamp 5000 and lastId 0 give the where text "a.id > '0'
         * AND  a.C25 >= '5000' " and the order "a.id LIMIT 999".
         */
        public QueryBuilder(String table, long lastLoadTimestamp, String whereCondition, Long lastId) {
            this.tableName = table;
            this.whereClause = "";

            // The id bound pages through the table: each following query starts after the last id
            // read by the query before.
            if (lastId != null) {
                whereClause = "a.id > '" + lastId + "' ";
            }

            // config and sync marks are not filtered by sync date
            if (!"T3".equals(table) && !"T25".equals(table)) {
                if (whereClause.length() > 0) {
                    whereClause += " AND ";
                }

                // Only rows whose C25 is at or after the peer's mark are read, so a mark of 0
                // reads every row with C25 of 0 or more.
                whereClause += " a.C25 >= '" + lastLoadTimestamp + "' ";
            }

            // The caller's extra condition, used here only for T25's handler filter, is ANDed
            // after the id and time bounds.
            if (whereCondition != null) {
                addCondition(whereCondition);
            }

            // The ten tables listed in usesHandler come newest C17 first and have no row limit, so
            // one query returns the whole filtered table. All other tables are read in id order,
            // 999 rows at a time, which matches the 999 that readRows uses to decide whether
            // another page follows.
            if (usesHandler(table)) {
                orderClause = "a.C17 DESC, a.id";
            } else {
                orderClause = "a.id LIMIT 999";
            }
        }

        /**
         * Ignores null or blank conditions; this is how the null from notDeletedCondition under
         * sendAll adds nothing.
         */
        private void addCondition(String condition) {
            if (condition == null || "".equals(condition.trim())) {
                return;
            }

            if (whereClause == null || "".equals(whereClause)) {
                whereClause = condition;
            } else {
                whereClause += " AND " + condition;
            }
        }

        /**
         * Rows with no match in a LEFT JOIN have a null C18 under that alias and so pass. Only
         * rows joined to a record whose C18 is '1' are dropped.
         */
        private String notDeletedCondition(String alias) {
            if (sendAll) {
                return null;
            } else {
                return " (" + alias + ".C18 IS NULL " +
                        "OR " + alias + ".C18 != '1' ) ";
            }
        }

        /**
         * Applies the same not-deleted rule to the base row itself.
         */
        public QueryBuilder restrictActive() {
            addCondition(notDeletedCondition("a"));
            return this;
        }

        /**
         * Joins the detail table named by the caller on l.C1 = a.id, so the result holds one row
         * per detail record. It then joins five lookup tables on the detail row's ids and adds
         * their C15 as L87, L89, L91, L94 and L96. These aliases, with L11, L97, L92, L86, L88,
         * L90, L93 and L95, are exactly what getRelatedColumns lists for T14 and T9. That list is
         * how readRows moves them into each record's "rws". None of these joins adds a deletion
         * filter.
         */
        public QueryBuilder withLinkedRecords(String tableName) {
            selectClause.append(",l.").append("L10").append(" AS ").append("L11");
            selectClause.append(",l.").append("L23").append(" AS ").append("L97");
            selectClause.append(",l.").append("C74").append(" AS ").append("L92");

            joinClause.append(" LEFT JOIN ").append(tableName).append(" l ON a.").append("id")
                    .append(" = l.").append("C1");

            selectClause.append(",l.").append("C26").append(" AS ").append("L86");
            selectClause.append(",la.").append("C15").append(" AS ").append("L87");
            joinClause.append(" LEFT JOIN ").append("T6").append(" la ON l.")
                    .append("C26").append(" = la.").append("id");

            selectClause.append(",l.").append("C75").append(" AS ").append("L88");
            selectClause.append(",lb.").append("C15").append(" AS ").append("L89");
            joinClause.append(" LEFT JOIN ").append("T2").append(" lb ON l.")
                    .append("C75").append(" = lb.").append("id");

            selectClause.append(",l.").append("C83").append(" AS ").append("L90");
            selectClause.append(",lc.").append("C15").append(" AS ").append("L91");
            joinClause.append(" LEFT JOIN ").append("T8").append(" lc ON l.")
                    .append("C83").append(" = lc.").append("id");

            selectClause.append(",l.").append("C46").append(" AS ").append("L93");
            selectClause.append(",ld.").append("C15").append(" AS ").append("L94");
            joinClause.append(" LEFT JOIN ").append("T4").append(" ld ON l.")
                    .append("C46").append(" = ld.").append("id");

            selectClause.append(",l.").append("C42").append(" AS ").append("L95");
            selectClause.append(",le.").append("C15").append(" AS ").append("L96");
            joinClause.append(" LEFT JOIN ").append("T24").append(" le ON l.")
                    .append("C42").append(" = le.").append("id");

            return this;
        }

        /**
         * Adds T4's C15 for a.C46 as C48 and, unless sendAll is set, drops rows linked to a T4
         * record whose C18 is '1'. Most of the lookups below follow this same pattern with their
         * own table, key column and output name.
         */
        public QueryBuilder withCurrency() {
            selectClause.append(",b.").append("C15").append(" AS ").append("C48");
            addCondition(notDeletedCondition("b"));
            joinClause.append(" LEFT JOIN ").append("T4").append(" b ON a.")
                    .append("C46").append(" = b.").append("id");
            return this;
        }

        /**
         * Unlike most lookups, this join adds no deletion filter, so a row linked to a T6 record
         * with C18 '1' is still read. withSecondCategory and withLinkedCategory behave the same
         * way.
         */
        public QueryBuilder withCategory() {
            selectClause.append(",c.").append("C15").append(" AS ").append("C37");
            joinClause.append(" LEFT JOIN ").append("T6").append(" c ON a.")
                    .append("C26").append(" = c.").append("id");
            return this;
        }

        public QueryBuilder withParty() {
            selectClause.append(",d.").append("C15").append(" AS ").append("C41");
            addCondition(notDeletedCondition("d"));
            joinClause.append(" LEFT JOIN ").append("T8").append(" d ON a.")
                    .append("C83").append(" = d.").append("id");
            return this;
        }

        public QueryBuilder withProject() {
            selectClause.append(",e.").append("C15").append(" AS ").append("C39");
            addCondition(notDeletedCondition("e"));
            joinClause.append(" LEFT JOIN ").append("T24").append(" e ON a.")
                    .append("C42").append(" = e.").append("id");
            return this;
        }

        /**
         * Joins T32 on a.L71 under alias pe and returns its C15 as M8, with the not-deleted filter
         * on pe.
         */
        public QueryBuilder withFamilyMember() {
            selectClause.append(",pe.").append("C15").append(" AS ").append("M8");
            addCondition(notDeletedCondition("pe"));
            joinClause.append(" LEFT JOIN ").append("T32").append(" pe ON a.")
                    .append("L71").append(" = pe.").append("id");
            return this;
        }

        public QueryBuilder withAccount() {
            selectClause.append(",f.").append("C15").append(" AS ").append("C40");
            addCondition(notDeletedCondition("f"));
            joinClause.append(" LEFT JOIN ").append("T2").append(" f ON a.")
                    .append("C75").append(" = f.").append("id");
            return this;
        }

        public QueryBuilder withSecondCategory() {
            selectClause.append(",h.").append("C15").append(" AS ").append("C38");
            joinClause.append(" LEFT JOIN ").append("T6").append(" h ON a.")
                    .append("L52").append(" = h.").append("id");
            return this;
        }

        /**
         * T4 is joined here a second time under alias g, on a.L50, so its name arrives as C49
         * beside C48 from withCurrency. Two further T4 joins come from withThirdCurrency (i, on
         * a.L82) and withFourthCurrency (k, on a.L1).
         */
        public QueryBuilder withSecondCurrency() {
            selectClause.append(",g.").append("C15").append(" AS ").append("C49");
            addCondition(notDeletedCondition("g"));
            joinClause.append(" LEFT JOIN ").append("T4").append(" g ON a.")
                    .append("L50").append(" = g.").append("id");
            return this;
        }

        public QueryBuilder withThirdCurrency() {
            selectClause.append(",i.").append("C15").append(" AS ").append("L98");
            addCondition(notDeletedCondition("i"));
            joinClause.append(" LEFT JOIN ").append("T4").append(" i ON a.")
                    .append("L82").append(" = i.").append("id");
            return this;
        }

        public QueryBuilder withSecondAccount() {
            selectClause.append(",j.").append("C15").append(" AS ").append("C81");
            addCondition(notDeletedCondition("j"));
            joinClause.append(" LEFT JOIN ").append("T2").append(" j ON a.")
                    .append("C80").append(" = j.").append("id");
            return this;
        }

        public QueryBuilder withFourthCurrency() {
            selectClause.append(",k.").append("C15").append(" AS ").append("L2");
            addCondition(notDeletedCondition("k"));
            joinClause.append(" LEFT JOIN ").append("T4").append(" k ON a.")
                    .append("L1").append(" = k.").append("id");
            return this;
        }

        /**
         * Joins T16 on l.C1 = a.id, one result row per T16 record, and names each one's T6
         * category through la as C37. L11, M11, C26 and C37 are the columns getRelatedColumns
         * lists for T15, so readRows collects them under "rws".
         */
        public QueryBuilder withBudgetLinks() {
            selectClause.append(",l.").append("L10").append(" AS ").append("L11");
            selectClause.append(",l.").append("M11").append(" AS ").append("M11");
            selectClause.append(",l.").append("C26").append(" AS ").append("C26");

            joinClause.append(" LEFT JOIN ").append("T16").append(" l ON a.")
                    .append("id").append(" = l.").append("C1");

            selectClause.append(",la.").append("C15").append(" AS ").append("C37");
            joinClause.append(" LEFT JOIN ").append("T6").append(" la ON l.")
                    .append("C26").append(" = la.").append("id");
            return this;
        }

        public QueryBuilder withLinkedCategory() {
            selectClause.append(",m.").append("C15").append(" AS ").append("L99");
            joinClause.append(" LEFT JOIN ").append("T6").append(" m ON a.")
                    .append("L84").append(" = m.").append("id");
            return this;
        }

        /**
         * Joins T11 on n.C1 = a.id, one result row per T11 record, with the T7 C15 for n.C53 as
         * C54. These output names match the T10 list in getRelatedColumns.
         */
        public QueryBuilder withPurchaseLinks() {
            selectClause.append(",n.").append("C53").append(" AS ").append("C53");
            selectClause.append(",n.").append("C22").append(" AS ").append("C22");
            selectClause.append(",n.").append("M18").append(" AS ").append("M18");
            selectClause.append(",n.").append("C23").append(" AS ").append("C23");
            selectClause.append(",n.").append("C21").append(" AS ").append("C21");

            joinClause.append(" LEFT JOIN ").append("T11").append(" n ON a.")
                    .append("id").append(" = n.").append("C1");

            selectClause.append(",na.").append("C15").append(" AS ").append("C54");
            joinClause.append(" LEFT JOIN ").append("T7").append(" na ON n.")
                    .append("C53").append(" = na.").append("id");
            return this;
        }

        /**
         * Joins T1 on a.C92 under alias o and returns its C15 as C93, with the not-deleted filter
         * on o.
         */
        public QueryBuilder withTaskType() {
            selectClause.append(",o.").append("C15").append(" AS ").append("C93");
            addCondition(notDeletedCondition("o"));
            joinClause.append(" LEFT JOIN ").append("T1").append(" o ON a.")
                    .append("C92").append(" = o.").append("id");
            return this;
        }

        /**
         * Joins T13 on p.C1 = a.id, renaming p.L13 to L14 and p.L23 to L97, and adds T7's C15 for
         * p.C53 as C54. These names match the T12 list in getRelatedColumns.
         */
        public QueryBuilder withTaskLinks() {
            selectClause.append(",p.").append("C53").append(" AS ").append("C53");
            selectClause.append(",p.").append("C22").append(" AS ").append("C22");
            selectClause.append(",p.").append("C23").append(" AS ").append("C23");
            selectClause.append(",p.").append("C21").append(" AS ").append("C21");
            selectClause.append(",p.").append("L13").append(" AS ").append("L14");
            selectClause.append(",p.").append("L23").append(" AS ").append("L97");

            joinClause.append(" LEFT JOIN ").append("T13").append(" p ON a.")
                    .append("id").append(" = p.").append("C1");

            selectClause.append(",pa.").append("C15").append(" AS ").append("C54");
            joinClause.append(" LEFT JOIN ").append("T7").append(" pa ON p.")
                    .append("C53").append(" = pa.").append("id");
            return this;
        }

        /**
         * Puts T7's C15 under C54, the same name that the purchase and task link joins use, so it
         * is never chained with them.
         */
        public QueryBuilder withGoods() {
            selectClause.append(",r.").append("C15").append(" AS ").append("C54");
            addCondition(notDeletedCondition("r"));
            joinClause.append(" LEFT JOIN ").append("T7").append(" r ON a.")
                    .append("C53").append(" = r.").append("id");
            return this;
        }

        public QueryBuilder withThirdAccount() {
            selectClause.append(",s.").append("C15").append(" AS ").append("L67");
            addCondition(notDeletedCondition("s"));
            joinClause.append(" LEFT JOIN ").append("T2").append(" s ON a.")
                    .append("L66").append(" = s.").append("id");
            return this;
        }

        public QueryBuilder withSecondParty() {
            selectClause.append(",t.").append("C15").append(" AS ").append("M16");
            addCondition(notDeletedCondition("t"));
            joinClause.append(" LEFT JOIN ").append("T8").append(" t ON a.")
                    .append("M14").append(" = t.").append("id");
            return this;
        }

        /**
         * T17 on a.C43 under alias tpl, with its C15 as M27. withSmsTemplate below does the same
         * with T29 on a.C44 as M28.
         */
        public QueryBuilder withOperationTemplate() {
            selectClause.append(",tpl.").append("C15").append(" AS ").append("M27");
            addCondition(notDeletedCondition("tpl"));
            joinClause.append(" LEFT JOIN ").append("T17").append(" tpl ON a.")
                    .append("C43").append(" = tpl.").append("id");
            return this;
        }

        public QueryBuilder withSmsTemplate() {
            selectClause.append(",tsm.").append("C15").append(" AS ").append("M28");
            addCondition(notDeletedCondition("tsm"));
            joinClause.append(" LEFT JOIN ").append("T29").append(" tsm ON a.")
                    .append("C44").append(" = tsm.").append("id");
            return this;
        }

        /**
         * Puts the parts in SQL order; the ORDER BY text may carry its own LIMIT. Example: "SELECT
         * a.* ,b.C15 AS C48 FROM T5 a  LEFT JOIN T4 b ON a.C46 = b.id WHERE a.id > '0' ... ORDER
         * BY a.id LIMIT 999".
         */
        public String build() {
            return selectClause.toString() +
                    " FROM " + tableName + " a " +
                    joinClause.toString() +
                    (whereClause == null ? "" : " WHERE " + whereClause) +
                    " ORDER BY " + orderClause;
        }
    }


    /**
     * Run initial synchronization process
     */
    private void runInitialSync() {
        // Cleared so that the first chunk of this run starts at once in sendChunk instead of
        // waiting in the queue.
        sending = false;

        long curStamp = System.currentTimeMillis();

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

        // All resets and marks run in one transaction. setTransactionSuccessful is reached only if
        // every step passed, so a failure commits none of them.
        db.beginTransaction();

        try {
            // reset pending sync dates and store sync marks: the first group with the current time, the rest with zero
            resetSyncFlags(db, "T4");
            // Each table's C25 reset comes just before its mark. insertSyncMark adds a new T25 row
            // for currentId and does not replace an older one.
            insertSyncMark(db, curStamp, "T4");

            resetSyncFlags(db, "T5");
            insertSyncMark(db, curStamp, "T5");

            resetSyncFlags(db, "T6");
            insertSyncMark(db, curStamp, "T6");

            resetSyncFlags(db, "T7");
            insertSyncMark(db, curStamp, "T7");

            resetSyncFlags(db, "T8");
            insertSyncMark(db, curStamp, "T8");

            resetSyncFlags(db, "T2");
            insertSyncMark(db, curStamp, "T2");

            resetSyncFlags(db, "T24");
            insertSyncMark(db, curStamp, "T24");

            resetSyncFlags(db, "T1");
            insertSyncMark(db, curStamp, "T1");

            resetSyncFlags(db, "T32");
            insertSyncMark(db, curStamp, "T32");

            resetSyncFlags(db, "T33");
            insertSyncMark(db, curStamp, "T33");

            resetSyncFlags(db, "T9");
            // From here on the marks are 0. Once loadMarks reads them back, these tables have no
            // time bound in a later runFullSend, while the ten tables above start from this run's
            // start time.
            insertSyncMark(db, 0, "T9");

            resetSyncFlags(db, "T10");
            insertSyncMark(db, 0, "T10");

            resetSyncFlags(db, "T17");
            insertSyncMark(db, 0, "T17");

            resetSyncFlags(db, "T12");
            insertSyncMark(db, 0, "T12");

            resetSyncFlags(db, "T15");
            insertSyncMark(db, 0, "T15");

            resetSyncFlags(db, "T14");
            insertSyncMark(db, 0, "T14");

            resetSyncFlags(db, "T18");
            insertSyncMark(db, 0, "T18");

            resetSyncFlags(db, "T19");
            insertSyncMark(db, 0, "T19");

            resetSyncFlags(db, "T29");
            insertSyncMark(db, 0, "T29");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Every initial send passes 0 as the time bound, so it reads all rows with C25 of 0 or
        // more whatever marks are stored.
        try {
            // send currencies
            sendCurrencies(0);

            // send currency rates
            sendCurrencyRates(0);

            // send categories
            sendCategories(0);

            // send projects
            sendProjects(0);

            // send goods
            sendGoods(0);

            // send accounts
            sendAccounts(0);

            // send parties
            sendParties(0);

            // send task types
            sendTaskTypes(0);

            // send family members
            sendFamilyMembers(0);

            // send quotes
            sendQuotes(0);

            // queue configuration sending
            queueConfigSend();

            // Runs after the mark transaction has committed, so the T25 rows just inserted for
            // currentId are among the marks sent.
            sendSyncFinish(currentId);
        } catch (Exception ex) {
            // A failure skips the remaining sends, but the waiting message below is still queued
            // and the queue is still started.
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND INITIAL");
            showError(getString(R.string.error_occurred) + " - " + ex.getMessage());

            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
        }

        // Queued behind every chunk and behind the config thread, so "SWR" reaches the peer after
        // the data packets.
        sendMessageAfterDelay(R.string.sync_waiting_response, "SWR", 800);

        // Starts the queue head unless the thread that checkQueue started last is still running.
        checkQueue();
    }

    /**
     * Only queues a thread; it runs when checkQueue reaches it. Its run() does not call checkQueue
     * at the end, so whatever is queued behind it waits for another checkQueue call, such as one
     * from a sending thread or from a peer's "MRWN".
     */
    private void queueConfigSend() {
        Thread thSettings = new Thread(new Runnable() {

            @Override
            public void run() {
                logResource(R.string.sync_configuration);

                // getActivity() is read when the thread runs, not when it is queued.
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences("K1", Context.MODE_PRIVATE);
                Map<String, ?> conf = sharedPrefs.getAll();

                try {
                    JSONArray arrConfig = new JSONArray();

                    // The table passed with each key is where the key's value is looked up as an
                    // id. The flag says whether a referenced record with C18 = 1 is set back to 0
                    // first.
                    appendConfigValue(arrConfig, "K6", conf, "T4", true);
                    appendConfigValue(arrConfig, "K8", conf, "T4", true);
                    appendConfigValue(arrConfig, "K2", conf, "T6", false);
                    appendConfigValue(arrConfig, "K12", conf, "T7", true);
                    appendConfigValue(arrConfig, "K14", conf, "T6", false);
                    appendConfigValue(arrConfig, "K4", conf, "T1", true);
                    appendConfigValue(arrConfig, "K39", conf, "T32", true);
                    appendConfigValue(arrConfig, "K31", conf, "T33", true);

                    // The config packet always carries the current time in "stmp" and "wn" set to
                    // true, and never a "rwtbl".
                    JSONObject jsTable = new JSONObject();
                    jsTable.put("tbl", "T3");
                    jsTable.put("dt", arrConfig);
                    jsTable.put("stmp", System.currentTimeMillis());
                    jsTable.put("wn", true);
                    connection.sendMessage(jsTable.toString(), true);

                    logMessage(" (" + (6) + ") " + getString(R.string.done));
                } catch (Exception ex) {
                    BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND CONFIG");
                    showError(getString(R.string.error_occurred) + " - " + ex.getMessage());

                    if (HandyApplication.isEmulator()) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        synchronized (pendingThreads) {
            pendingThreads.add(thSettings);
        }
    }

    /**
     * Chooses each table's joins and filters; the handler is used only for T25. Tables without
     * restrictActive (T5, T6, T33, T14, T18, T19, T15, T9, T17, T10, T12, T25) keep rows whose own
     * C18 is '1'.
     */
    private String buildSelectQuery(String table, long lastLoad, String handler, LastIdHolder lastIdHolder) {
        if ("T4".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .restrictActive()
                    .build();
        } else if ("T5".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .build();
        } else if ("T6".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .build();
        } else if ("T24".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .restrictActive()
                    .build();
        } else if ("T7".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCategory()
                    .restrictActive()
                    .build();
        } else if ("T2".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withFamilyMember()
                    .withSecondParty()
                    .restrictActive()
                    .build();
        } else if ("T1".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .restrictActive()
                    .build();
        } else if ("T32".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .restrictActive()
                    .build();
        } else if ("T33".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .build();
        } else if ("T8".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withAccount()
                    .withProject()
                    .withCategory()
                    .withCurrency()
                    .restrictActive()
                    .build();
        } else if ("T14".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCategory()
                    .withCurrency()
                    .withProject()
                    .withParty()
                    .withAccount()
                    .withOperationTemplate()
                    .withSmsTemplate()
                    .withFamilyMember()
                    .withLinkedRecords("T36")
                    .build();
        } else if ("T18".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withAccount()
                    .withSecondAccount()
                    .withSecondCategory()
                    .withSecondCurrency()
                    .withOperationTemplate()
                    .withSmsTemplate()
                    .withFamilyMember()
                    .build();
        } else if ("T19".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withAccount()
                    .withSecondAccount()
                    .withFourthCurrency()
                    .withSecondCategory()
                    .withSecondCurrency()
                    .withOperationTemplate()
                    .withSmsTemplate()
                    .withFamilyMember()
                    .build();
        } else if ("T15".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withProject()
                    .withAccount()
                    .withBudgetLinks()
                    .build();
        } else if ("T9".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCategory()
                    .withCurrency()
                    .withParty()
                    .withFamilyMember()
                    .withOperationTemplate()
                    .withSmsTemplate()
                    .withAccount()
                    .withLinkedRecords("T37")
                    .build();
        } else if ("T17".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCategory()
                    .withCurrency()
                    .withParty()
                    .withAccount()
                    .withSecondAccount()
                    .withFourthCurrency()
                    .withFamilyMember()
                    .withProject()
                    .withGoods()
                    .build();
        } else if ("T10".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withProject()
                    .withParty()
                    .withFamilyMember()
                    .withAccount()
                    .withOperationTemplate()
                    .withSmsTemplate()
                    .withCategory()
                    .withPurchaseLinks()
                    .build();
        } else if ("T29".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCategory()
                    .withCurrency()
                    .withProject()
                    .withParty()
                    .withLinkedCategory()
                    .withThirdCurrency()
                    .withAccount()
                    .withGoods()
                    .withThirdAccount()
                    .restrictActive()
                    .build();
        } else if ("T12".equals(table)) {
            return new QueryBuilder(table, lastLoad, null, lastIdHolder.lastId)
                    .withCurrency()
                    .withProject()
                    .withParty()
                    .withTaskType()
                    .withFamilyMember()
                    .withTaskLinks()
                    .build();
        } else if ("T25".equals(table)) {
            // Reads marks for one peer only. Doubling single quotes keeps a quote in the handler
            // from closing the SQL string literal, and a null handler becomes the text "null". The
            // 0 has no effect, since the constructor never adds a C25 bound for T25.
            QueryBuilder qb = new QueryBuilder(table, 0,
                    "a.L36 = '" + String.valueOf(handler).replace("'", "''") + "'", lastIdHolder.lastId);
            return qb.build();
        } else {
            // Send loops don't catch this, so an unknown table ends the whole run in the caller's
            // catch block.
            throw new RuntimeException("NO QUERY FOR " + table);
        }
    }

    /**
     * Returns the query's rows as JSON objects with every value as a string, and moves
     * lastIdHolder for the next page. The relatedTable flag asks for parent-first ordering by C19.
     * relatedColumns, when not null, asks for joined detail rows to be folded under "rws".
     */
    private JSONArray readRows(String table, String query, boolean relatedTable, ArrayList<String> relatedColumns,
                               LastIdHolder lastIdHolder) {
        try {
            JSONArray arrData = new JSONArray();
            int cursorSize = 0;

            try {
                // The empty argument array is deliberate, since all values are already written
                // into the SQL text.
                Cursor curData = HandyApplication.getDatabase().getReadableDatabase()
                        .rawQuery(query, new String[]{});
                if (curData != null) {
                    // Kept outside the cursor block so the wrapped exception below can report how
                    // many rows the query returned.
                    cursorSize = curData.getCount();
                    if (curData.getCount() > 0) {
                        while (curData.moveToNext()) {
                            JSONObject jsRow = new JSONObject();

                            JSONObject jsRelated = null;
                            if (relatedColumns != null) {
                                jsRelated = new JSONObject();
                            }

                            for (int iCol = 0; iCol < curData.getColumnCount(); iCol++) {
                                if (curData.getColumnName(iCol) == null) {
                                    continue;
                                }

                                // service columns are skipped, except for currency rates
                                if ("T5".equals(table)
                                        || !",C25,C20,C1,C17,C16,".contains("," + curData.getColumnName(iCol) + ",")) {
                                    // Null values are left out of the JSON entirely rather than
                                    // sent as null.
                                    if (curData.getString(iCol) != null) {
                                        if (relatedColumns != null && relatedColumns.contains(curData.getColumnName(iCol))) {
                                            jsRelated.put(curData.getColumnName(iCol), curData.getString(iCol));
                                        } else {
                                            jsRow.put(curData.getColumnName(iCol), curData.getString(iCol));
                                        }
                                    }
                                }
                            }

                            // Rows sharing an id are merged into the first JSON row for that id,
                            // and each joined row adds one object to its "rws" list; the later
                            // row's own columns are dropped. A record with no detail row still
                            // gets one entry, an empty object. Example: joined rows (7, A), (7,
                            // B), (8, none) give [{id 7, rws [A, B]}, {id 8, rws [{}]}]. The
                            // search is linear over the rows already read.
                            if (jsRelated != null) {
                                JSONObject jsNode = null;
                                for (int iRow = 0; iRow < arrData.length(); iRow++) {
                                    jsNode = arrData.getJSONObject(iRow);

                                    if (jsNode.getLong("id") == jsRow.getLong("id")) {
                                        break;
                                    }

                                    jsNode = null;
                                }

                                if (jsNode == null) {
                                    arrData.put(jsRow);
                                    JSONArray arrSubRec = new JSONArray();
                                    arrSubRec.put(jsRelated);

                                    jsRow.put("rws", arrSubRec);
                                } else {
                                    jsNode.getJSONArray("rws").put(jsRelated);
                                }
                            } else {
                                arrData.put(jsRow);
                            }

                            // Set after every cursor row, merged or not, so after the loop it
                            // holds the id of the last row read. A row without an "id" column
                            // makes getLong throw, and the catch below wraps that.
                            lastIdHolder.lastId = jsRow.getLong("id");
                        }

                        // Fewer than 999 rows means the page limit was not reached, so null ends
                        // the caller's loop. Exactly 999 keeps paging, and an empty next page also
                        // ends it.
                        if (curData.getCount() < 999) {
                            lastIdHolder.lastId = null;
                        }
                    } else {
                        lastIdHolder.lastId = null;
                    }
                    curData.close();
                }

                if (relatedTable && arrData.length() > 0) {
                    // rows follow their parent (C19) once the parent is placed
                    JSONArray arrDataNew = new JSONArray();

                    // Passes repeat until one places nothing. Example: rows 1 (no C19), 2 (C19 3),
                    // 3 (C19 1). Pass one places 1, skips 2 because 3 is not yet placed, and
                    // places 3. Pass two places 2, and pass three places nothing. The result is 1,
                    // 3, 2.
                    boolean parentRead = true;
                    while (parentRead) {
                        parentRead = false;

                        for (int iRow = 0; iRow < arrData.length(); iRow++) {
                            if (arrData.isNull(iRow)) {
                                continue;
                            }

                            JSONObject jsRow = arrData.getJSONObject(iRow);
                            // A C19 that is missing, blank or 0 marks a top-level row. A
                            // non-numeric C19 makes getLong throw, and the catch below wraps that.
                            if (jsRow.has("C19")
                                    && !"".equals(jsRow.getString("C19").trim())
                                    && jsRow.getLong("C19") != 0) {
                                if (containsId(arrDataNew, jsRow.getLong("C19"))) {
                                    arrDataNew.put(jsRow);

                                    // Placed rows are set to null rather than removed, so the
                                    // loop's indexes stay valid and later passes skip them through
                                    // isNull.
                                    arrData.put(iRow, null);
                                    parentRead = true;
                                }
                            } else {
                                arrDataNew.put(jsRow);

                                arrData.put(iRow, null);
                                parentRead = true;
                            }
                        }
                    }

                    // Rows never placed, whose parent is not in this result or whose parents form
                    // a loop, are appended at the end in read order, so no row is lost.
                    for (int iRow = 0; iRow < arrData.length(); iRow++) {
                        if (arrData.isNull(iRow)) {
                            continue;
                        }

                        arrDataNew.put(arrData.getJSONObject(iRow));
                    }

                    return arrDataNew;
                }
                return arrData;
            } catch (Exception ex) {
                // Any failure is rethrown unchecked, with the row count, to the send loop's
                // caller.
                throw new RuntimeException("CURSOR SIZE = " + cursorSize, ex);
            }
        } finally {
            // Runs even when an exception is thrown. Every loop starts at 0, so a last id of 0 is
            // treated as the end of data, the same as null.
            if (lastIdHolder.lastId != null && lastIdHolder.lastId == 0) {
                lastIdHolder.lastId = null;
            }
        }
    }

    /**
     * Sends a packet holding only {"tbl": tag}, outside the thread queue. A message of 0 skips the
     * log line, and nothing is sent without an activity. The Handler is created inside the
     * UI-thread runnable, so it is bound to the main looper, and the send runs there delayMsec
     * later.
     */
    private void sendTaggedMessage(int message, final String tag, final int delayMsec) {
        if (message > 0) {
            logResource(message);
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject jsMsg = new JSONObject();
                    jsMsg.put("tbl", tag);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connection.sendMessage(jsMsg.toString(), true);
                        }
                    }, delayMsec);
                } catch (Exception ex) {
                    BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND SIMPLE MSG");
                    showError(getString(R.string.error_occurred) + " - " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Wraps one chunk in a packet of "tbl", optional "rwtbl", "dt" and "wn", and sends it on a new
     * thread. That thread calls checkQueue when done, even after an error, so the queue keeps
     * moving.
     */
    private void sendChunk(final int message, final String table, final JSONArray rows,
                           final String relatedTable, final long sendDate) {
        Thread thCurrencies = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    logResource(message);

                    JSONObject jsTable = new JSONObject();
                    jsTable.put("tbl", table);
                    if (relatedTable != null) {
                        jsTable.put("rwtbl", relatedTable);
                    }
                    jsTable.put("dt", rows);
                    jsTable.put("wn", true);
                    // A sendDate of 0 leaves out "stmp"; sendInBatches gives a time only to the
                    // last chunk of each call.
                    if (sendDate > 0) {
                        jsTable.put("stmp", sendDate);
                    }

                    connection.sendMessage(jsTable.toString(), true);

                    // Incremented on the sending thread, so the loop in sendInBatches may read it
                    // before or after a given chunk has gone out.
                    batchCount++;

                    logMessage(" (" + rows.length() + ") " + getString(R.string.done));
                } catch (Exception ex) {
                    showMessage("ERROR: " + ex.getMessage());
                }

                checkQueue();
            }
        });

        // Only the run's first chunk starts here. Every later one waits in the queue, and
        // checkQueue keeps them in order.
        if (sending) {
            synchronized (pendingThreads) {
                pendingThreads.add(thCurrencies);
            }
        } else {
            sending = true;
            thCurrencies.start();
        }
    }

    /**
     * Pages T4 from id 0. Each pass builds a query after the last id, reads it, which moves
     * lastId, and sends it, until readRows sets null. T4 rows are reordered so that a C19 parent
     * comes before its children.
     */
    private void sendCurrencies(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);

        while (lastId.lastId != null) {
            String qryCurrency = buildSelectQuery("T4", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T4", R.string.sync_currencies,
                    readRows("T4", qryCurrency, true, null, lastId));
        }
    }

    /**
     * Passes no related table, so these packets carry no "rwtbl".
     */
    private void sendBatch(long lastLoadMarker, String table, int message, JSONArray data) {
        sendInBatches(lastLoadMarker, table, message, data, null);
    }

    /**
     * Cuts one page of rows into packets of rowCount rows. Only the last packet of the call gets
     * the current time as "stmp"; earlier ones get 0 and so carry none. An empty page only logs
     * "done".
     */
    private void sendInBatches(long lastLoadMarker, String table, int message, JSONArray data, String relatedTable) {
        beforeSend();

        try {
            // T15 records carry "rws" lists from the T16 join, so their chunks are a fifth of the
            // normal size: a MAX_DOC_SIZE of 40 gives 8 records per packet. The floor of 2 is
            // applied after the division, so 9 gives 1, which is raised to 2.
            int rowCount = MAX_DOC_SIZE;
            if ("T15".equals(table)) {
                rowCount = MAX_DOC_SIZE / 5;
            }

            if (rowCount < 2) {
                rowCount = 2;
            }

            if (data.length() > 0) {
                if (data.length() <= rowCount) {
                    sendChunk(message, table, data, relatedTable, System.currentTimeMillis());
                } else {
                    JSONArray chunk = new JSONArray();

                    // Example: 95 rows with rowCount 40 give chunks of 40, 40 and 15, and only the
                    // 15-row chunk is stamped. The chunk is sent when it is full or when the last
                    // row has been added.
                    for (int i = 0; i < data.length(); i++) {
                        chunk.put(data.getJSONObject(i));

                        if (chunk.length() < rowCount && i + 1 != data.length()) {
                            continue;
                        }

                        sendChunk(message, table, chunk, relatedTable, i + 1 == data.length() ?
                                System.currentTimeMillis() : 0);
                        // Reset once 10 or more chunks have been counted; the count depends on how
                        // far the sending threads have got.
                        if (batchCount >= 10) {
                            batchCount = 0;
                        }

                        // A new array is made instead of clearing this one, because the queued
                        // thread still holds it and serialises it later.
                        if (i + 1 < data.length()) {
                            chunk = new JSONArray();
                        }
                    }
                }
            } else {
                logMessage(getString(R.string.done));
            }
        } catch (Exception ex) {
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND COMMON");
            showError(getString(R.string.error_occurred) + " - " + ex.getMessage());

            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds one T25 row: L36 currentId, L34 and L35 both syncDate, and L38 the table name. Repeated
     * calls add more rows for the same table, and loadMarks keeps whichever of them it reads last.
     */
    private void insertSyncMark(SQLiteDatabase db, long syncDate, String table) {
        ContentValues values = new ContentValues();
        values.put("L36", currentId);
        values.put("L34", syncDate);
        values.put("L35", syncDate);
        values.put("L38", table);
        db.insert("T25", null, values);
    }

    /**
     * Sets C25 from -1 to 0 across the whole table, which puts those rows at the 0 bound that the
     * sends in runInitialSync use. The table name goes into the SQL text because SQLite cannot
     * bind identifiers; both values are bound.
     */
    private void resetSyncFlags(SQLiteDatabase db, String table) {
        SQLiteStatement stmt = db.compileStatement("UPDATE " + table +
                " SET C25 =? WHERE C25 = ? ");
        stmt.bindLong(1, 0);
        stmt.bindLong(2, -1);
        stmt.execute();
    }

    /**
     * The getHandler version of a send loop: it uses the same paging, but collects rows instead of
     * sending them. Each non-empty page becomes its own entry in dataRows, so a table read in
     * several pages appears several times.
     */
    private void appendRecords(JSONArray dataRows, android.support.v4.util.ArrayMap<String, Long> marks, String table,
                               String relatedTable, long sendDate, boolean relatedTableColumn, String handler) throws JSONException {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            // The time bound comes from this table's mark, read through getLongValue.
            String sql = buildSelectQuery(table, getLongValue(marks, table), handler, lastId);

            JSONArray rows = readRows(table, sql, relatedTableColumn, getRelatedColumns(table), lastId);

            if (rows.length() > 0) {
                JSONObject jsTable = new JSONObject();
                jsTable.put("tbl", table);
                jsTable.put("rwtbl", relatedTable);
                jsTable.put("stmp", sendDate);
                jsTable.put("dt", rows);

                dataRows.put(jsTable);
            }
        }
    }

    /**
     * Adds one config entry: the key as C68, the stored value as C69, and, when the value matches
     * a row id in the table, that row's non-blank C15. With clearDeleteFlag set, a matched row
     * whose C18 is 1 is set back to 0 in its own transaction before the entry is added.
     */
    private void appendConfigValue(JSONArray arrConfig, String configKey, Map<String, ?> conf, String table, boolean clearDeleteFlag) throws JSONException {
        JSONObject jsConfig = new JSONObject();
        jsConfig.put("C68", configKey);
        jsConfig.put("C69", conf.get(configKey));

        // The value is looked up as text, so a missing preference becomes the string "null".
        Cursor curData = queryById(table, String.valueOf(conf.get(configKey)));
        if (curData != null) {
            if (curData.getCount() > 0) {
                curData.moveToFirst();
                String name = curData.getString(curData.getColumnIndex("C15"));
                if (name != null && !"".equals(name.trim())) {
                    jsConfig.put("C15", name);
                }

                if (clearDeleteFlag) {
                    // Only the single row with this id is changed.
                    if (curData.getInt(curData.getColumnIndex("C18")) == 1) {
                        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                        db.beginTransaction();

                        SQLiteStatement stmt = db.compileStatement("UPDATE " + table +
                                " SET C18 =? WHERE id = ? ");
                        stmt.bindLong(1, 0);
                        stmt.bindLong(2, curData.getLong(curData.getColumnIndex("id")));
                        stmt.execute();

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            }
            curData.close();
        }
        arrConfig.put(jsConfig);
    }

    /**
     * Linear scan that skips entries without an id; readRows calls it once for each child row in
     * each reordering pass.
     */
    private boolean containsId(JSONArray dataArray, long id) throws JSONException {
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject test = dataArray.getJSONObject(i);

            if (!test.has("id")) {
                continue;
            }

            if (test.getLong("id") == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only queues a thread and starts nothing. When the thread runs, it logs a separator and the
     * message, then posts {"tbl": table} on the UI thread, or sends nothing without an activity.
     * Its run() does not call checkQueue, so later queued threads wait for another caller.
     */
    private void sendMessageAfterDelay(final int message, String table, final int delay) {
        Thread thGoods = new Thread(new Runnable() {

            @Override
            public void run() {
                logSeparator();

                if (message > 0) {
                    logResource(message);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONObject jsRwn = new JSONObject();
                                jsRwn.put("tbl", table);
                                connection.sendMessage(jsRwn.toString(), true);
                            } catch (Exception ex) {
                                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND SIMPLE MSG");
                                showError(getString(R.string.error_occurred) + " - " + ex.getMessage());
                            }
                        }
                    });
                }
            }
        });
        synchronized (pendingThreads) {
            pendingThreads.add(thGoods);
        }
    }

    /**
     * T5 is not in usesHandler, so its query pages by id in steps of 999. Its rows are not
     * reordered, and readRows keeps their service columns.
     */
    private void sendCurrencyRates(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryCurExchange = buildSelectQuery("T5", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T5", R.string.sync_currency_rates,
                    readRows("T5", qryCurExchange, false, null, lastId));
        }
    }

    /**
     * Like sendCurrencies for T6, which is paged the same way and reordered by C19. sendProjects,
     * sendGoods, sendAccounts and sendParties below follow the same pattern for T24, T7, T2 and
     * T8.
     */
    private void sendCategories(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryCategories = buildSelectQuery("T6", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T6", R.string.sync_categories,
                    readRows("T6", qryCategories, true, null, lastId));
        }
    }

    private void sendProjects(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryProjects = buildSelectQuery("T24", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T24", R.string.sync_projects,
                    readRows("T24", qryProjects, true, null, lastId));
        }
    }

    private void sendGoods(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryGoods = buildSelectQuery("T7", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T7", R.string.sync_goods,
                    readRows("T7", qryGoods, true, null, lastId));
        }
    }

    private void sendAccounts(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryAccounts = buildSelectQuery("T2", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T2", R.string.sync_accounts,
                    readRows("T2", qryAccounts, true, null, lastId));
        }
    }

    private void sendParties(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryParties = buildSelectQuery("T8", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T8", R.string.sync_parties,
                    readRows("T8", qryParties, true, null, lastId));
        }
    }

    /**
     * Called from runFullSend only; runInitialSync does not send T29.
     */
    private void sendSmsTemplates(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T29", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T29", R.string.sync_sms_templates,
                    readRows("T29", qry, true, null, lastId));
        }
    }

    /**
     * T32 and T33 (sendQuotes) are sent like the other usesHandler tables, unpaged and
     * parent-first.
     */
    private void sendFamilyMembers(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryMembers = buildSelectQuery("T32", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T32", R.string.sync_family_members,
                    readRows("T32", qryMembers, true, null, lastId));
        }
    }

    private void sendQuotes(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T33", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T33", R.string.sync_quotes,
                    readRows("T33", qry, true, null, lastId));
        }
    }

    private void sendTaskTypes(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryTypes = buildSelectQuery("T1", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T1", R.string.sync_task_types,
                    readRows("T1", qryTypes, true, null, lastId));
        }
    }

    /**
     * Folds T16 details into each T15 record's "rws" and names T16 as "rwtbl". sendInBatches sends
     * these at a fifth of the normal chunk size.
     */
    private void sendBudgets(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qryBudgets = buildSelectQuery("T15", lastLoadTimestamp, currentId, lastId);
            sendInBatches(lastLoadTimestamp, "T15", R.string.sync_budgets,
                    readRows("T15", qryBudgets, false,
                            getRelatedColumns("T15"), lastId), "T16");
        }
    }

    /**
     * Same shape for T10 with T11 details, and in sendTasks, sendTransactions and sendDeals for
     * T12/T13, T14/T36 and T9/T37. None of these results is reordered by C19.
     */
    private void sendPurchases(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T10", lastLoadTimestamp, currentId, lastId);
            sendInBatches(lastLoadTimestamp, "T10", R.string.sync_purchases,
                    readRows("T10", qry, false,
                            getRelatedColumns("T10"), lastId), "T11");
        }
    }

    private void sendTasks(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T12", lastLoadTimestamp, currentId, lastId);
            sendInBatches(lastLoadTimestamp, "T12", R.string.sync_tasks,
                    readRows("T12", qry, false,
                            getRelatedColumns("T12"), lastId), "T13");
        }
    }

    private void sendTransactions(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T14", lastLoadTimestamp, currentId, lastId);
            sendInBatches(lastLoadTimestamp, "T14", R.string.sync_transactions,
                    readRows("T14", qry, false,
                            getRelatedColumns("T14"), lastId), "T36");
        }
    }

    /**
     * Templates, transfers and exchanges carry only single-row lookups, so there is no folding or
     * reordering, and packets have no "rwtbl".
     */
    private void sendOperationTemplates(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T17", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T17", R.string.sync_operation_templates,
                    readRows("T17", qry, false, null, lastId));
        }
    }

    private void sendExchanges(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T19", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T19", R.string.sync_exchanges,
                    readRows("T19", qry, false, null, lastId));
        }
    }

    private void sendTransfers(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T18", lastLoadTimestamp, currentId, lastId);
            sendBatch(lastLoadTimestamp, "T18", R.string.sync_transfers,
                    readRows("T18", qry, false, null, lastId));
        }
    }

    private void sendDeals(long lastLoadTimestamp) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qry = buildSelectQuery("T9", lastLoadTimestamp, currentId, lastId);
            sendInBatches(lastLoadTimestamp, "T9", R.string.sync_deals,
                    readRows("T9", qry, false,
                            getRelatedColumns("T9"), lastId), "T37");
        }
    }

    /**
     * The ten tables here are queried newest C17 first and without the 999-row limit.
     */
    private boolean usesHandler(String table) {
        return "T2".equals(table) || "T7".equals(table) ||
                "T24".equals(table) || "T4".equals(table) ||
                "T1".equals(table) ||
                "T32".equals(table) ||
                "T33".equals(table) ||
                "T29".equals(table) ||
                "T6".equals(table) ||
                "T8".equals(table);
    }

    /**
     * Sends every T25 mark row stored for the handler, whatever its time, as the final data of a
     * run.
     */
    private void sendSyncFinish(String handler) {
        LastIdHolder lastId = new LastIdHolder(0L);
        while (lastId.lastId != null) {
            String qrySync = buildSelectQuery("T25", 0, handler, lastId);
            sendBatch(0, "T25", R.string.sync_sync_data, readRows("T25", qrySync, false, null, lastId));
        }
    }

    /**
     * Maps each table name (L38) to its mark time (L34) for one peer. Rows come without ORDER BY,
     * so when one table has several marks, the last one the cursor returns wins. A null handler is
     * looked up as the text "null".
     */
    private android.support.v4.util.ArrayMap<String, Long> loadMarks(String handler) {
        android.support.v4.util.ArrayMap<String, Long> marks = new android.support.v4.util.ArrayMap<String, Long>();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        String whereClause = "L36 = ? ";
        Cursor curMarks = db.query("T25", null, whereClause, new String[]{String.valueOf(handler)}, null, null, null);
        if (curMarks != null) {
            if (curMarks.getCount() > 0) {
                while (curMarks.moveToNext()) {
                    marks.put(curMarks.getString(curMarks.getColumnIndex("L38")),
                            curMarks.getLong(curMarks.getColumnIndex("L34")));
                }
            }
            curMarks.close();
        }
        return marks;
    }

    /**
     * Names the joined columns that readRows moves into "rws"; each list must match the aliases of
     * the builder chain for that table. Tables without details get null, which turns folding off.
     */
    private ArrayList<String> getRelatedColumns(String table) {
        if ("T12".equals(table)) {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("C53");
            cols.add("C54");
            cols.add("L14");
            cols.add("C22");
            cols.add("C23");
            cols.add("C21");
            cols.add("L97");
            return cols;
        } else if ("T15".equals(table)) {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("C26");
            cols.add("C37");
            cols.add("L11");
            cols.add("M11");
            return cols;
        } else if ("T10".equals(table)) {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("C53");
            cols.add("C54");
            cols.add("C22");
            cols.add("C23");
            cols.add("C23");
            cols.add("M18");
            cols.add("C21");
            return cols;
        } else if ("T14".equals(table) || "T9".equals(table)) {
            ArrayList<String> cols = new ArrayList<>();
            cols.add("L86");
            cols.add("L87");
            cols.add("L11");
            cols.add("L97");
            cols.add("L88");
            cols.add("L89");
            cols.add("L90");
            cols.add("L91");
            cols.add("L93");
            cols.add("L94");
            cols.add("L95");
            cols.add("L96");
            cols.add("L92");
            return cols;
        } else {
            return null;
        }
    }

    /**
     * Sends "MRWN" after 200 ms with no log line.
     */
    @Override
    protected void sendNotifyMessage() {
        sendTaggedMessage(0, "MRWN", 200);
    }

    /**
     * With threads queued, starts the head at once; checkQueue calls this while holding the list
     * lock. With an empty queue and an activity, it checks once more after 3333 ms under the lock
     * and starts whatever has been queued by then. A thread started that way is not recorded in
     * queueThread.
     */
    @Override
    protected void startNextThread() {
        if (pendingThreads.size() > 0) {
            pendingThreads.removeFirst().start();
            return;
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingThreads) {
                            if (pendingThreads.size() > 0) {
                                pendingThreads.removeFirst().start();
                            }
                        }
                    }
                }, 3333);
            }
        });
    }

    /**
     * Lowers the chunk size by 5 only while it is above 5: 40 becomes 35, 7 becomes 2, and 5 stays
     * 5. The result is written as text under S84 in the default preferences, even when it did not
     * change.
     */
    @Override
    public void reduceDocSize() {
        if (MAX_DOC_SIZE > 5) {
            MAX_DOC_SIZE -= 5;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPrefs.edit().putString("S84", String.valueOf(MAX_DOC_SIZE)).apply();
    }

    /**
     * Runs the initial sync on a new thread, because it does database work and builds packets.
     */
    @Override
    protected void startInitialSync() {
        // initial synchronization
        new Thread(new Runnable() {
            @Override
            public void run() {
                runInitialSync();
            }
        }).start();
    }

    protected void logSeparator() {
        addLogRow(".............................................");
    }

    /**
     * After 800 ms on the main looper, starts a full send as a reply; true becomes runFullSend's
     * isReply, and the sendAll field is left unchanged.
     */
    @Override
    protected void respondToSync() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSyncThread(true);
                    }
                }, 800);
            }
        });
    }

    /**
     * After 800 ms on the main looper, sends this device's marks, then "SF", starts the queue, and
     * shows the finished notice. All of this runs on the main thread.
     */
    @Override
    protected void finishSync() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        logSeparator();

                        try {
                            sendSyncFinish(currentId);
                        } catch (Exception ex) {
                            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND SYNC FINISH");
                            showError(getString(R.string.error_occurred) + " - " + ex.getMessage());

                            if (HandyApplication.isEmulator()) {
                                ex.printStackTrace();
                            }
                        }

                        // send sync finished signal
                        sendTaggedMessage(R.string.sync_finished, "SF", 200);

                        // Starts any threads still queued from the data sends.
                        checkQueue();

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Falls back to a toast when no activity is attached.
                                    getMainActivity().showInfo(getString(R.string.sync_finished));
                                }
                            });
                        } else {
                            BaseActivity.showCustomToast(HandyApplication.getAppContext(), getString(R.string.sync_finished), true, false);
                        }
                    }
                }, 800);
            }
        });
    }

    /**
     * The argument, although named sendAll, is passed to runFullSend as isReply; the sendAll field
     * is not touched.
     */
    protected void startSyncThread(final boolean sendAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runFullSend(sendAll);
            }
        }).start();
    }

    /**
     * Sends every table's rows changed since this peer's marks, then the marks themselves, then a
     * closing message: "SRF" when answering a peer, "SWR" otherwise. Blocks the calling thread
     * while it reads and queues packets.
     */
    protected void runFullSend(boolean isReply) {
        // Nothing is read or queued unless connection reports isConnecting().
        if (!connection.isConnecting()) {
            showMessage(getString(R.string.connect_device_first_notification));
            return;
        }

        syncStarted = true;
        // Resetting sending makes this run's first chunk start at once in sendChunk.
        sending = false;
        batchCount = 0;

        // Marks are loaded once, so every table in this run uses the marks as they stood at its
        // start.
        android.support.v4.util.ArrayMap<String, Long> marks = loadMarks(currentId);

        if (PinLockActivity.isLoggingEnabled()) {
            addLogRow("Have found " + marks.size() + " entity for " + currentId);
        }

        logSeparator();

        // Starts anything left queued before this run.
        checkQueue();

        try {
            // send currencies
            sendCurrencies(getLongValue(marks, "T4"));

            // send currency rates
            sendCurrencyRates(getLongValue(marks, "T5"));

            // send categories
            sendCategories(getLongValue(marks, "T6"));

            // send projects
            sendProjects(getLongValue(marks, "T24"));

            // send goods
            sendGoods(getLongValue(marks, "T7"));

            // send accounts
            sendAccounts(getLongValue(marks, "T2"));

            // send task types
            sendTaskTypes(getLongValue(marks, "T1"));

            // send parties
            sendParties(getLongValue(marks, "T8"));

            // send sms templates
            sendSmsTemplates(getLongValue(marks, "T29"));

            // send family members
            sendFamilyMembers(getLongValue(marks, "T32"));

            // send quotes
            sendQuotes(getLongValue(marks, "T33"));

            // Between tables, this starts the queue head if the thread last started by checkQueue
            // has ended; message and config threads never call it themselves.
            checkQueue();

            // send operation templates
            sendOperationTemplates(getLongValue(marks, "T17"));

            checkQueue();

            // send transactions
            sendTransactions(getLongValue(marks, "T14"));

            checkQueue();

            // send transfers
            sendTransfers(getLongValue(marks, "T18"));

            checkQueue();

            // send exchanges
            sendExchanges(getLongValue(marks, "T19"));

            checkQueue();

            // send deals
            sendDeals(getLongValue(marks, "T9"));

            checkQueue();

            // send budgets
            sendBudgets(getLongValue(marks, "T15"));

            checkQueue();

            // send purchases
            sendPurchases(getLongValue(marks, "T10"));

            checkQueue();

            // send tasks
            sendTasks(getLongValue(marks, "T12"));

            checkQueue();

            // Sent last, after all table data has been queued.
            sendSyncFinish(currentId);
        } catch (Exception ex) {
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND MESSAGES");
            showError((getMainActivity() != null ? getMainActivity().getString(R.string.error_occurred) : "ERROR: ") + " - " + ex.getMessage());

            if (HandyApplication.isEmulator()) {
                ex.printStackTrace();
            }
        }

        // After a failure the closing message is still queued, so the peer still gets "SRF" or
        // "SWR".
        checkQueue();

        if (isReply) {
            sendMessageAfterDelay(R.string.sync_response_finished, "SRF", 800);
        } else {
            sendMessageAfterDelay(R.string.sync_waiting_response, "SWR", 800);
        }

        // Starts the closing message if nothing ahead of it is still running.
        checkQueue();
    }

    /**
     * Builds the whole packet for one peer in memory rather than sending it. The first ten tables
     * are reordered by C19 and the detail tables are folded. On an error it returns the entries
     * added so far, and it returns null in the one-entry case below.
     */
    public String getHandler(String handler) {
        android.support.v4.util.ArrayMap<String, Long> marks = loadMarks(handler);
        JSONObject jsRootObject = new JSONObject();
        try {
            // One timestamp is shared by every entry in the packet.
            long curStamp = System.currentTimeMillis();

            jsRootObject.put("dvc", handler);

            JSONArray dataRows = new JSONArray();

            jsRootObject.put("dt", dataRows);

            // send currencies
            appendRecords(dataRows, marks, "T4", null, curStamp, true, handler);

            // send currency rates
            appendRecords(dataRows, marks, "T5", null, curStamp, true, handler);

            // send categories
            appendRecords(dataRows, marks, "T6", null, curStamp, true, handler);

            // send projects
            appendRecords(dataRows, marks, "T24", null, curStamp, true, handler);

            // send goods
            appendRecords(dataRows, marks, "T7", null, curStamp, true, handler);

            // send accounts
            appendRecords(dataRows, marks, "T2", null, curStamp, true, handler);

            // send task types
            appendRecords(dataRows, marks, "T1", null, curStamp, true, handler);

            // send parties
            appendRecords(dataRows, marks, "T8", null, curStamp, true, handler);

            // send family members
            appendRecords(dataRows, marks, "T32", null, curStamp, true, handler);

            // send quotes
            appendRecords(dataRows, marks, "T33", null, curStamp, true, handler);

            // send transactions
            appendRecords(dataRows, marks, "T14", "T36", curStamp, false, handler);

            // send transfers
            appendRecords(dataRows, marks, "T18", null, curStamp, false, handler);

            // send exchanges
            appendRecords(dataRows, marks, "T19", null, curStamp, false, handler);

            // send deals
            appendRecords(dataRows, marks, "T9", "T37", curStamp, false, handler);

            // send operation templates
            appendRecords(dataRows, marks, "T17", null, curStamp, false, handler);

            // send budgets
            appendRecords(dataRows, marks, "T15", "T16", curStamp, false, handler);

            // send purchases
            appendRecords(dataRows, marks, "T10", "T11", curStamp, false, handler);

            // send tasks
            appendRecords(dataRows, marks, "T12", "T13", curStamp, false, handler);

            // send sms templates
            appendRecords(dataRows, marks, "T29", null, curStamp, false, handler);

            // Marks for the handler come last. When only one table yields rows, for example T25
            // alone, the check below applies.
            appendRecords(dataRows, marks, "T25", null, curStamp, false, handler);

            // With only one table entry in "dt", the packet is dropped and null returned, unless the
            // log view exists and logging is on.
            if (dataRows.length() == 1) {
                if (logContainer == null) {
                    return null;
                }
                if (!PinLockActivity.isLoggingEnabled()) {
                    return null;
                }
            }
        } catch (Exception ex) {
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), ex, "SYNC SEND BUILD JSON");
            if (getMainActivity() != null) {
                getMainActivity().getString(R.string.error_occurred);
            }
            // The error is logged and shown, and the partial packet is still returned below.
            showError("ERROR - " + ex.getMessage());
        }

        return jsRootObject.toString();
    }
}
