/*
 * Deletes rows whose C24 column is '1' from a chosen table, but keeps any such row that another
 * table still points to, and reports how many rows were deleted, skipped or failed. cleanTable
 * does the work: it first removes child rows whose parent is gone, then checks each flagged parent
 * row with hasReferences against a list of TableLink entries. A row with no references is deleted,
 * together with its child rows, in its own transaction. Each cleanT method supplies one table's
 * child table and link list. runCleanup maps a table name to one of them, or runs a fixed group
 * when given null, and shows the CleanResult totals.
 */
package com.beldetec.money.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;

import java.util.ArrayList;

public class RecycleBinCleaner {

    /**
     * Works in two stages with separate transactions: an orphan sweep over childTable, then
     * deletion of flagged parentTable rows one by one. A null childTable skips the sweep and the
     * child deletes. Null links skips the reference check, so every flagged row is deleted. Delete
     * failures are shown as toasts and counted rather than thrown, but an exception from the
     * flagged-row query itself propagates.
     */
    public static CleanResult cleanTable(String parentTable, String childTable, ArrayList<TableLink> links) {
        CleanResult result = new CleanResult();

        if(childTable != null) {
            SQLiteDatabase dba = HandyApplication.getDatabase().getWritableDatabase();
            dba.beginTransaction();
            try {
                // remove child rows whose parent row no longer exists
                String query = "DELETE FROM " + childTable + " WHERE " + "id"
                        + " IN (SELECT a." + "id" + " FROM " + childTable + " a LEFT JOIN " + parentTable
                        + " b ON a." + ("T5".equals(childTable) ? "C46" : "C1") + " = b." + "id"
                        + " WHERE (b." + "id" + " IS NULL) OR (b." + "id" + " = '')) ";

                // The join compares child column C46 for T5, and C1 for every other child table,
                // with the parent id. A child row goes when no parent matches or the matched id is
                // an empty string.
                dba.execSQL(query);
                // Without this call endTransaction rolls back, so a failed sweep leaves the child
                // table unchanged and the method still goes on to the parent stage.
                dba.setTransactionSuccessful();
            } catch (Exception e) {
                BaseActivity.showCustomToast(HandyApplication.getAppContext(), "ERROR: clean fail - " + e.getMessage(), true, false);
                if (HandyApplication.isDebugMode()) {
                    e.printStackTrace();
                }
            } finally {
                dba.endTransaction();
            }
        }

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();

        // Only rows whose C24 equals the string '1' are candidates; every other row is left alone.
        String dql = "SELECT * FROM " + parentTable + " WHERE C24 = '1'";
        Cursor cursor = db.rawQuery(dql, new String[]{});
        if (cursor != null) {
            while(cursor.moveToNext()) {
                long recordId = cursor.getLong(cursor.getColumnIndex("id"));
                // A row that any link still refers to is counted as skipped and kept, together
                // with its child rows.
                if(!hasReferences(recordId, links)) {
                    // Each record gets its own transaction, so a failure rolls back only this
                    // record's deletes and later rows are still tried. deleted is counted only
                    // after both deletes succeed.
                    SQLiteDatabase dba = HandyApplication.getDatabase().getWritableDatabase();
                    dba.beginTransaction();
                    try {
                        if(childTable != null) {
                            // Child rows are matched on the same C46-or-C1 column as in the sweep
                            // and go in the same commit as their parent record.
                            String query = "DELETE FROM " + childTable + " WHERE " + ("T5".equals(childTable) ? "C46" : "C1")
                                    + " = '" + recordId + "' ";
                            dba.execSQL(query);
                        }
                        String query = "DELETE FROM " + parentTable + " WHERE " + "id" + " = '" + recordId + "' ";
                        dba.execSQL(query);
                        dba.setTransactionSuccessful();
                        result.deleted++;
                    } catch (Exception e) {
                        BaseActivity.showCustomToast(HandyApplication.getAppContext(), "ERROR: " + recordId + " - " + e.getMessage(), true, false);
                        result.failed++;
                        if (HandyApplication.isDebugMode()) {
                            e.printStackTrace();
                        }
                    } finally {
                        dba.endTransaction();
                    }
                } else {
                    result.skipped++;
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns true at the first link whose table has at least one row pointing at recordId. It
     * returns false when links is null or empty or no link matches. For example, TableLink("T3",
     * "C69", "C68", "K6") with id 42 runs SELECT * FROM T3 WHERE C69 = '42' AND C68 = 'K6'.
     */
    private static boolean hasReferences(long recordId, ArrayList<TableLink> links) {
        boolean result = false;
        if(links != null) {
            for(TableLink tableLink : links) {
                StringBuilder query = new StringBuilder();
                query.append("SELECT * FROM ");
                query.append(tableLink.table);
                query.append(" WHERE ");
                query.append(tableLink.column);
                query.append(" = ");
                query.append("'");
                query.append(recordId);
                query.append("'");
                // A null or empty extraColumn means no extra filter, which is the case for every
                // two-argument TableLink.
                if (tableLink.extraColumn != null && !"".equals(tableLink.extraColumn)) {
                    query.append(" AND ");
                    query.append(tableLink.extraColumn);
                    query.append(" = ");
                    query.append("'");
                    query.append(tableLink.extraValue);
                    query.append("'");
                }
                SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
                Cursor cursor = db.rawQuery(query.toString(), new String[]{});
                if (cursor != null) {
                    if(cursor.getCount() > 0) {
                        // The cursor is closed on both the match path and the no-match path before
                        // the next query.
                        cursor.close();
                        result = true;
                        break;
                    }
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * T4 is the only cleaner here that passes T5 as its child table, which is why cleanTable uses
     * column C46 for it. The two T3 entries differ only in the C68 value, so a match on either
     * keeps the row. The T4/C19 entry keeps a flagged row that another T4 row refers to.
     */
    public static CleanResult cleanT4() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T9", "L50"));
        links.add(new TableLink("T14", "L50"));
        links.add(new TableLink("T18", "L50"));
        links.add(new TableLink("T19", "L50"));
        links.add(new TableLink("T10", "L50"));
        links.add(new TableLink("T17", "L50"));
        links.add(new TableLink("T31", "C46"));
        links.add(new TableLink("T15", "C46"));
        links.add(new TableLink("T9", "C46"));
        links.add(new TableLink("T37", "C46"));
        links.add(new TableLink("T29", "C46"));
        links.add(new TableLink("T29", "L82"));
        links.add(new TableLink("T2", "C46"));
        links.add(new TableLink("T14", "C46"));
        links.add(new TableLink("T36", "C46"));
        links.add(new TableLink("T18", "C46"));
        links.add(new TableLink("T12", "C46"));
        links.add(new TableLink("T19", "C46"));
        links.add(new TableLink("T10", "C46"));
        links.add(new TableLink("T19", "L1"));
        links.add(new TableLink("T17", "C46"));
        links.add(new TableLink("T17", "L1"));
        links.add(new TableLink("T3", "C69", "C68", "K6"));
        links.add(new TableLink("T3", "C69", "C68", "K8"));
        links.add(new TableLink("T4", "C19"));
        links.add(new TableLink("T8", "C46"));
        return cleanTable("T4", "T5", links);
    }

    /**
     * As in cleanT4, the entry naming the table itself (T33/C19) keeps a flagged row while another
     * row of the same table points to it.
     */
    public static CleanResult cleanT33() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T3", "C69", "C68", "K31"));
        links.add(new TableLink("T33", "C19"));
        return cleanTable("T33", null, links);
    }

    /**
     * A flagged T6 row is kept if any single entry matches: L52 or C26 in most listed tables, L84
     * in T29, or C69 in T3 together with C68 = 'K2'.
     */
    public static CleanResult cleanT6() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T9", "L52"));
        links.add(new TableLink("T14", "L52"));
        links.add(new TableLink("T18", "L52"));
        links.add(new TableLink("T19", "L52"));
        links.add(new TableLink("T10", "L52"));
        links.add(new TableLink("T17", "L52"));
        links.add(new TableLink("T31", "C26"));
        links.add(new TableLink("T16", "C26"));
        links.add(new TableLink("T9", "C26"));
        links.add(new TableLink("T37", "C26"));
        links.add(new TableLink("T29", "C26"));
        links.add(new TableLink("T29", "L84"));
        links.add(new TableLink("T7", "C26"));
        links.add(new TableLink("T14", "C26"));
        links.add(new TableLink("T36", "C26"));
        links.add(new TableLink("T18", "C26"));
        links.add(new TableLink("T19", "C26"));
        links.add(new TableLink("T17", "C26"));
        links.add(new TableLink("T3", "C69", "C68", "K2"));
        links.add(new TableLink("T8", "C26"));
        links.add(new TableLink("T10", "C26"));
        links.add(new TableLink("T6", "C19"));
        return cleanTable("T6", null, links);
    }

    /**
     * Five tables are checked on C53, T3 on C69 with C68 = 'K12', and T7 on C19 for rows of its
     * own table.
     */
    public static CleanResult cleanT7() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T31", "C53"));
        links.add(new TableLink("T11", "C53"));
        links.add(new TableLink("T13", "C53"));
        links.add(new TableLink("T29", "C53"));
        links.add(new TableLink("T3", "C69", "C68", "K12"));
        links.add(new TableLink("T17", "C53"));
        links.add(new TableLink("T7", "C19"));
        return cleanTable("T7", null, links);
    }

    /**
     * T2 is checked on M14, the other tables on C83, and T8 itself on C19.
     */
    public static CleanResult cleanT8() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T12", "C83"));
        links.add(new TableLink("T14", "C83"));
        links.add(new TableLink("T36", "C83"));
        links.add(new TableLink("T9", "C83"));
        links.add(new TableLink("T37", "C83"));
        links.add(new TableLink("T17", "C83"));
        links.add(new TableLink("T31", "C83"));
        links.add(new TableLink("T29", "C83"));
        links.add(new TableLink("T10", "C83"));
        links.add(new TableLink("T8", "C19"));
        links.add(new TableLink("T2", "M14"));
        return cleanTable("T8", null, links);
    }

    public static CleanResult cleanT24() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T14", "C42"));
        links.add(new TableLink("T36", "C42"));
        links.add(new TableLink("T18", "C42"));
        links.add(new TableLink("T19", "C42"));
        links.add(new TableLink("T9", "C42"));
        links.add(new TableLink("T37", "C42"));
        links.add(new TableLink("T17", "C42"));
        links.add(new TableLink("T12", "C42"));
        links.add(new TableLink("T31", "C42"));
        links.add(new TableLink("T15", "C42"));
        links.add(new TableLink("T10", "C42"));
        links.add(new TableLink("T29", "C42"));
        links.add(new TableLink("T24", "C19"));
        links.add(new TableLink("T8", "C42"));
        return cleanTable("T24", null, links);
    }

    public static CleanResult cleanT1() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T12", "C92"));
        links.add(new TableLink("T1", "C19"));
        links.add(new TableLink("T3", "C69", "C68", "K4"));
        return cleanTable("T1", null, links);
    }

    public static CleanResult cleanT29() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T14", "C44"));
        links.add(new TableLink("T18", "C44"));
        links.add(new TableLink("T19", "C44"));
        links.add(new TableLink("T9", "C44"));
        links.add(new TableLink("T10", "C44"));
        links.add(new TableLink("T29", "C19"));
        return cleanTable("T29", null, links);
    }

    /**
     * No entry names T17 itself, so a flagged T17 row is kept only when one of the five listed
     * tables refers to it through C43.
     */
    public static CleanResult cleanT17() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T14", "C43"));
        links.add(new TableLink("T18", "C43"));
        links.add(new TableLink("T19", "C43"));
        links.add(new TableLink("T9", "C43"));
        links.add(new TableLink("T10", "C43"));
        return cleanTable("T17", null, links);
    }

    /**
     * With only a self link, a flagged T27 row is deleted unless another T27 row refers to it
     * through C19; cleanT38 works the same way for T38.
     */
    public static CleanResult cleanT27() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T27", "C19"));
        return cleanTable("T27", null, links);
    }

    public static CleanResult cleanT38() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T38", "C19"));
        return cleanTable("T38", null, links);
    }

    /**
     * Null links skips hasReferences, so every flagged T9 row is deleted after its T37 children.
     * cleanT10, cleanT12, cleanT15 and cleanT14 work the same way with their own child tables.
     */
    public static CleanResult cleanT9() {
        return cleanTable("T9", "T37", null);
    }

    public static CleanResult cleanT10() {
        return cleanTable("T10", "T11", null);
    }

    public static CleanResult cleanT12() {
        return cleanTable("T12", "T13", null);
    }

    public static CleanResult cleanT15() {
        return cleanTable("T15", "T16", null);
    }

    /**
     * No child table and no links: every flagged row is deleted outright, with no orphan sweep;
     * cleanT18 behaves the same.
     */
    public static CleanResult cleanT19() {
        return cleanTable("T19", null, null);
    }

    public static CleanResult cleanT18() {
        return cleanTable("T18", null, null);
    }

    public static CleanResult cleanT14() {
        return cleanTable("T14", "T36", null);
    }

    /**
     * T18, T19 and T17 are each checked on two columns (C75 and C80), and T29 on L66 and C75.
     */
    public static CleanResult cleanT2() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T14", "C75"));
        links.add(new TableLink("T36", "C75"));
        links.add(new TableLink("T18", "C75"));
        links.add(new TableLink("T18", "C80"));
        links.add(new TableLink("T19", "C75"));
        links.add(new TableLink("T19", "C80"));
        links.add(new TableLink("T9", "C75"));
        links.add(new TableLink("T37", "C75"));
        links.add(new TableLink("T17", "C75"));
        links.add(new TableLink("T17", "C80"));
        links.add(new TableLink("T31", "C75"));
        links.add(new TableLink("T29", "L66"));
        links.add(new TableLink("T10", "C75"));
        links.add(new TableLink("T29", "C75"));
        links.add(new TableLink("T2", "C19"));
        links.add(new TableLink("T8", "C75"));
        return cleanTable("T2", null, links);
    }

    public static CleanResult cleanT32() {
        ArrayList<TableLink> links = new ArrayList<>();
        links.add(new TableLink("T14", "L71"));
        links.add(new TableLink("T18", "L71"));
        links.add(new TableLink("T19", "L71"));
        links.add(new TableLink("T9", "L71"));
        links.add(new TableLink("T17", "L71"));
        links.add(new TableLink("T29", "L71"));
        links.add(new TableLink("T10", "L71"));
        links.add(new TableLink("T2", "L71"));
        links.add(new TableLink("T12", "L71"));
        links.add(new TableLink("T32", "C19"));
        links.add(new TableLink("T15", "L71"));
        return cleanTable("T32", null, links);
    }

    /**
     * Runs synchronously on the calling thread and ends by showing one message: the three counts
     * when a cleaner ran, or a generic error when none did.
     */
    public static void runCleanup(String table, MainActivity activity) {
        CleanResult cleanResult = null;
        if(table == null) {
            // The other four results are added into the T14 result, so the message shows totals
            // over T14, T18, T19, T9 and T10.
            cleanResult = cleanT14();
            cleanResult.add(cleanT18());
            cleanResult.add(cleanT19());
            cleanResult.add(cleanT9());
            cleanResult.add(cleanT10());

        } else {
            // A table name is first turned into an index, and the index into a cleaner, so a new
            // table needs a case in both switches. A name with no case keeps -1, matches nothing
            // below and leaves cleanResult null. For example, "T6" gives 15, which runs cleanT6.
            int activator = -1;
            // A switch on a String throws NullPointerException for null, which the branch above
            // rules out.
            switch (table) {
                case "T1": {
                    activator = 9;
                    break;
                }
                case "T2": {
                    activator = 11;
                    break;
                }
                case "T4": {
                    activator = 16;
                    break;
                }
                case "T6": {
                    activator = 15;
                    break;
                }
                case "T7": {
                    activator = 14;
                    break;
                }
                case "T8": {
                    activator = 13;
                    break;
                }
                case "T9": {
                    activator = 3;
                    break;
                }
                case "T10": {
                    activator = 4;
                    break;
                }
                case "T12": {
                    activator = 5;
                    break;
                }
                case "T14": {
                    activator = 0;
                    break;
                }
                case "T15": {
                    activator = 6;
                    break;
                }
                case "T17": {
                    activator = 7;
                    break;
                }
                case "T18": {
                    activator = 1;
                    break;
                }
                case "T19": {
                    activator = 2;
                    break;
                }
                case "T24": {
                    activator = 10;
                    break;
                }
                case "T26": {
                    activator = 18;
                    break;
                }
                case "T27": {
                    activator = 19;
                    break;
                }
                case "T29": {
                    activator = 8;
                    break;
                }
                case "T32": {
                    activator = 12;
                    break;
                }
                case "T33": {
                    activator = 17;
                    break;
                }
                case "T38": {
                    activator = 20;
                    break;
                }
            }

            switch (activator) {
                case 0: {
                    cleanResult = cleanT14();
                    break;
                }
                case 1: {
                    cleanResult = cleanT18();
                    break;
                }
                case 2: {
                    cleanResult = cleanT19();
                    break;
                }
                case 3: {
                    cleanResult = cleanT9();
                    break;
                }
                case 4: {
                    cleanResult = cleanT10();
                    break;
                }
                case 5: {
                    cleanResult = cleanT12();
                    break;
                }
                case 6: {
                    cleanResult = cleanT15();
                    break;
                }
                case 7: {
                    cleanResult = cleanT17();
                    break;
                }
                case 8: {
                    cleanResult = cleanT29();
                    break;
                }
                case 9: {
                    cleanResult = cleanT1();
                    break;
                }
                case 10: {
                    cleanResult = cleanT24();
                    break;
                }
                case 11: {
                    cleanResult = cleanT2();
                    break;
                }
                case 12: {
                    cleanResult = cleanT32();
                    break;
                }
                case 13: {
                    cleanResult = cleanT8();
                    break;
                }
                case 14: {
                    cleanResult = cleanT7();
                    break;
                }
                case 15: {
                    cleanResult = cleanT6();
                    break;
                }
                case 16: {
                    cleanResult = cleanT4();
                    break;
                }
                case 17: {
                    cleanResult = cleanT33();
                    break;
                }
                case 19: {
                    cleanResult = cleanT27();
                    break;
                }
                // T26 has no cleaner: it yields an empty result, so the message reports zero
                // counts and no database work is done.
                case 18: {
                    cleanResult = new CleanResult();
                    break;
                }
                case 20: {
                    cleanResult = cleanT38();
                    break;
                }
            }
        }

        // cleanResult is null only when a non-null table name matched no case.
        if(cleanResult == null) {
            activity.showMessage(activity.getString(R.string.error_occurred));
        } else {
            activity.showMessage(activity.getString(R.string.recycle_bin_clean_msg, cleanResult.deleted, cleanResult.skipped, cleanResult.failed));
        }
    }

    /**
     * Names one column of one table that can point at a record. The match can be narrowed by
     * requiring extraColumn to equal extraValue, a pair that only the four-argument constructor
     * sets.
     */
    private static class TableLink {
        public final String table;
        public final String column;
        public String extraColumn;
        public String extraValue;

        public TableLink(String table, String column) {
            this.table = table;
            this.column = column;
        }

        public TableLink(String table, String column, String extraColumn, String extraValue) {
            this.table = table;
            this.column = column;
            this.extraColumn = extraColumn;
            this.extraValue = extraValue;
        }
    }

    /**
     * Counters for a clean: rows deleted, rows kept because they are still referenced, and rows
     * whose delete transaction threw.
     */
    public static class CleanResult {
        public int deleted;
        public int skipped;
        public int failed;

        /**
         * Adds each counter of object into this one; object must not be null.
         */
        public void add(CleanResult object) {
            this.deleted += object.deleted;
            this.skipped += object.skipped;
            this.failed += object.failed;
        }
    }

}
