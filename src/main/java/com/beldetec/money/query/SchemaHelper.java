/*
 * Builds the tables of the money database as SQL strings passed to execSQL. createTable always
 * puts an autoincrement id primary key in front of the given column list. The shared column
 * fragments (TREE, DOCUMENT, POSTING, FEE, LINE, FAMILY_FK) keep related tables in step. Catalog
 * methods with an ifNotExists flag can run over an existing table and then seed fixed-id rows
 * through insertSeed, which leaves an existing row under that id in place. Foreign keys use ON
 * DELETE RESTRICT, which blocks deleting a referenced row once SQLite enforces foreign keys.
 */
package com.beldetec.money.query;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.category.CategoryType;
import com.beldetec.money.tasktype.TaskType;
import com.beldetec.money.util.AppUtils;

import java.util.UUID;

/**
 * Base of MoneyDatabase: the create methods make the schema of version 16 (T1 to T33 and T36 to
 * T38; T34 and T35 are gone since step 15) with the same columns, indexes and trigger that an
 * older file has after its upgrade steps, plus the rows that the code reads by fixed id on a new
 * file. clearAllData and the drop methods of MoneyDatabase call them again on emptied tables.
 */
public abstract class SchemaHelper extends SQLiteOpenHelper {
    /**
     * Set by MoneyDatabase when it builds a helper; insertRecord reads the K1 preferences through it.
     */
    protected static Context appContext;

    /**
     * Resolves the localized names of the seeded rows; it is set once in the constructor.
     */
    private final Context context;

    /**
     * Columns every catalog shares. C19 holds the parent row's id and C24 the recycle-bin flag
     * that the trigger from createChildDeletableTrigger copies down to children. C25 receives the
     * creation time in insertSeed.
     */
    private static final String TREE = "C8 VARCHAR(100), C15 VARCHAR(100), C17 INTEGER DEFAULT 0, C18 INTEGER DEFAULT 0, C19 INTEGER, C20 INTEGER DEFAULT 0, C24 INTEGER DEFAULT 0, C25 INTEGER, L36 LONG, L47 INTEGER";
    /**
     * Header columns shared by the document tables; most of them get an index on C96 right after
     * creation.
     */
    private static final String DOCUMENT = "C15 VARCHAR(100), C24 INTEGER DEFAULT 0, C25 INTEGER, C96 INTEGER, L22 INTEGER DEFAULT 0, L23 VARCHAR(100), L36 LONG";
    /**
     * T21 and T23 are both built from this string, so their columns stay identical. L18 and M25
     * here are the two amount columns ReportCurrency chooses between.
     */
    private static final String POSTING = "C26 INTEGER, C42 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C83 INTEGER, L4 INTEGER, L7 INTEGER, L8 VARCHAR(1), L10 INTEGER, L18 INTEGER, L71 INTEGER, M25 VARCHAR(20)";
    /**
     * Ends with a plain L71, so a table that appends FEE gets L71 without the foreign key that
     * FAMILY_FK would add.
     */
    private static final String FEE = "L48 VARCHAR(1), L49 VARCHAR(20), L50 INTEGER, L52 INTEGER, L54 VARCHAR(50), L71 INTEGER";
    private static final String LINE = "C1 INTEGER, C21 VARCHAR(20), C22 VARCHAR(20), C23 VARCHAR(20), C53 INTEGER";
    /**
     * Appended to T12, T15, T17 and T29. It blocks deleting a T32 row that any of them still
     * points to, when foreign keys are enforced.
     */
    private static final String FAMILY_FK = "L71 INTEGER REFERENCES T32 (id) ON DELETE RESTRICT";

    public SchemaHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // SQLiteOpenHelper opens the file only when a database is first requested, so no table is
        // created here.
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * One of the parts that PinLockActivity.buildKey joins. Nothing holds this part, so it gives none.
     */
    public static String getConfigValue() {
        return "";
    }

    /**
     * Example: createTable(db, "T5", true, "C4 VARCHAR(20)") runs CREATE TABLE IF NOT EXISTS T5
     * (id INTEGER PRIMARY KEY AUTOINCREMENT, C4 VARCHAR(20)). With ifNotExists false, execSQL
     * throws SQLException when the table already exists, so the methods that always pass false
     * must only run where the table is absent.
     */
    private static void createTable(SQLiteDatabase db, String table, boolean ifNotExists, String columns) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
    }

    private static void createIndex(SQLiteDatabase db, String table, String column) {
        // The index is named table_column, for example T5_C25. IF NOT EXISTS makes a repeated call
        // do nothing.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + " ON " + table + " (" + column + ")");
    }

    /**
     * Writes a row under a fixed id; if that id is already taken, insert returns -1 and the row stays.
     */
    private static void insertSeed(SQLiteDatabase db, String table, long id, String name, ContentValues values) {
        // Writes into the caller's ContentValues: id, C8 and C25 overwrite any values under those
        // keys that were put there before.
        values.put("id", id);
        values.put("C8", name);
        values.put("C25", System.currentTimeMillis());
        // A plain insert reports a conflict on the fixed id by returning -1 instead of throwing.
        // This is what lets the ifNotExists create methods run again over an already seeded table.
        db.insert(table, null, values);
    }

    private static ContentValues colored() {
        // Each seeded catalog row starts with a random C7 colour, so the seeds get different
        // colours on each new file.
        ContentValues values = new ContentValues();
        values.put("C7", AppUtils.randomColorHex());
        return values;
    }

    /**
     * Children follow their parent into and out of the recycle bin (C24); with recursive triggers
     * on, this walks the whole C19 subtree.
     */
    protected String createChildDeletableTrigger(String table) {
        // Example for T38: setting C24 to 1 on row 5 runs UPDATE T38 SET C24 = 1 WHERE C19 = 5.
        // That update fires the trigger again for each child only when recursive triggers are on;
        // otherwise only the direct children follow.
        return "CREATE TRIGGER " + table + "_C24 AFTER UPDATE OF C24 ON " + table
                + " FOR EACH ROW BEGIN UPDATE " + table + " SET C24 = NEW.C24 WHERE C19 = OLD.id; END";
    }

    protected void createCurrencyTable(SQLiteDatabase db, boolean ifNotExists) {
        // T4 is a catalog built on TREE. T5 rows point at a currency through C46, the same column
        // that T8 links to T4 with a foreign key, and are indexed on C25.
        createTable(db, "T4", ifNotExists, "C7 VARCHAR(10), " + TREE + ", C2 VARCHAR(3), C3 VARCHAR(3), C4 VARCHAR(20), L40 INTEGER DEFAULT 1, M42 INTEGER DEFAULT 1");
        createTable(db, "T5", ifNotExists, "C4 VARCHAR(20), C15 VARCHAR(100), C25 INTEGER, C46 INTEGER, M23 INTEGER, L36 LONG");
        createIndex(db, "T5", "C25");
    }

    /**
     * Id 1 is the balance-correction category of opening balances, id 3 the default category the
     * wizard preselects, id 13 the bank-service category the wizard stores as K14.
     */
    protected void createCategoryTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T6", ifNotExists, "C7 VARCHAR(10), " + TREE + ", L43 VARCHAR(20), L46 INTEGER DEFAULT 0, L20 VARCHAR(1)");
        // names and ids are paired by position, so both arrays must keep the same length and
        // order. Example: i = 2 stores "BankService" under id 13. Only this third name is a fixed
        // string instead of a resource, so it is the same in every language.
        String[] names = {context.getString(R.string.balance_adjustment), context.getString(R.string.default_category_others), "BankService"};
        long[] ids = {1L, 3L, 13L};
        for (int i = 0; i < ids.length; i++) {
            ContentValues values = colored();
            values.put("L20", CategoryType.COMMON.getCode());
            insertSeed(db, "T6", ids[i], names[i], values);
        }
    }

    protected void createEventTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T24", ifNotExists, "C7 VARCHAR(10), " + TREE + ", L23 VARCHAR(100), M24 INTEGER DEFAULT 0, L46 INTEGER DEFAULT 0");
    }

    protected void createFamilyMemberTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T32", ifNotExists, "C7 VARCHAR(10), " + TREE + ", L23 VARCHAR(100), L46 INTEGER DEFAULT 0");
    }

    protected void createPartyTable(SQLiteDatabase db, boolean ifNotExists) {
        // L20 holds the DebtType code. T8 references T2 through C75 while T2.M14 references T8, so
        // the two tables point at each other; SQLite checks a reference target only when rows are
        // written, so the order in which the two tables are created does not matter.
        createTable(db, "T8", ifNotExists, "C7 VARCHAR(10), " + TREE + ", C16 VARCHAR(100), C67 VARCHAR(100), C70 VARCHAR(255), C71 VARCHAR(50), C72 VARCHAR(50), C73 VARCHAR(50), L20 VARCHAR(1), L23 VARCHAR(100), L25 INTEGER, L46 INTEGER DEFAULT 0, "
                + "C75 INTEGER REFERENCES T2 (id) ON DELETE RESTRICT, C46 INTEGER REFERENCES T4 (id) ON DELETE RESTRICT, C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT, C42 INTEGER REFERENCES T24 (id) ON DELETE RESTRICT");
    }

    protected void createAccountTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T2", ifNotExists, "C7 VARCHAR(10), " + TREE + ", C46 INTEGER, C52 INTEGER, L20 VARCHAR(1), L23 VARCHAR(100), L40 INTEGER, L41 INTEGER, L42 INTEGER, L43 VARCHAR(20), L45 VARCHAR(20), L71 INTEGER, "
                + "M14 INTEGER REFERENCES T8 (id) ON DELETE RESTRICT, M3 VARCHAR(20), M4 INTEGER, L46 INTEGER DEFAULT 0, M6 INTEGER DEFAULT 0");
    }

    /**
     * Id 3 is the goods item the wizard preselects.
     */
    protected void createGoodsTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T7", ifNotExists, "C7 VARCHAR(10), " + TREE + ", C23 VARCHAR(20), C26 INTEGER");
        ContentValues values = colored();
        // C23 is a VARCHAR column in T7, so the seed stores the amount as the text "1.00".
        values.put("C23", "1.00");
        insertSeed(db, "T7", 3L, context.getString(R.string.goods_one), values);
    }

    /**
     * Id 3 is the note type, the default type of a new task (K4).
     */
    protected void createTaskTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T1", ifNotExists, "C7 VARCHAR(10), " + TREE + ", L20 VARCHAR(1)");
        ContentValues values = colored();
        // The type code and the seeded name both come from TaskType.NOTE, so the row's name always
        // matches its type.
        values.put("L20", TaskType.NOTE.getCode());
        insertSeed(db, "T1", 3L, context.getString(TaskType.NOTE.getLabelRes()), values);
    }

    protected void createPaymentTable(SQLiteDatabase db) {
        // T14 and T36 are created without IF NOT EXISTS, like every create method here that has no
        // flag; calling it on a file that has them throws.
        createTable(db, "T14", false, DOCUMENT + ", C26 INTEGER, C42 INTEGER, C43 INTEGER, C44 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C83 INTEGER, L10 VARCHAR(20), " + FEE + ", L77 INTEGER DEFAULT 0, M21 INTEGER DEFAULT 0");
        createTable(db, "T36", false, "C1 INTEGER, C26 INTEGER, C42 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C83 INTEGER, L10 VARCHAR(20), L23 VARCHAR(100), M21 INTEGER DEFAULT 0");
        createIndex(db, "T14", "C96");
        createIndex(db, "T36", "C1");
    }

    protected void createTaskLinkTable(SQLiteDatabase db) {
        createTable(db, "T12", false, DOCUMENT + ", C8 VARCHAR(100), C42 INTEGER, C46 INTEGER, C83 INTEGER, C92 INTEGER, C97 INTEGER, L10 VARCHAR(20), L12 VARCHAR(1), L13 VARCHAR(1), L16 INTEGER, L17 VARCHAR(1), " + FAMILY_FK);
        createTable(db, "T13", false, LINE + ", L13 VARCHAR(1), L23 VARCHAR(100)");
        createIndex(db, "T12", "C96");
        createIndex(db, "T13", "C1");
    }

    protected void createNoteLinkTable(SQLiteDatabase db) {
        createTable(db, "T18", false, DOCUMENT + ", C26 INTEGER, C42 INTEGER, C43 INTEGER, C44 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C80 INTEGER, L10 VARCHAR(20), " + FEE);
        createIndex(db, "T18", "C96");
    }

    protected void createDocumentLinkTable(SQLiteDatabase db) {
        createTable(db, "T9", false, DOCUMENT + ", C26 INTEGER, C42 INTEGER, C43 INTEGER, C44 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C83 INTEGER, C99 INTEGER, L10 VARCHAR(20), " + FEE + ", L77 INTEGER DEFAULT 0, M20 INTEGER DEFAULT 0");
        // A raw statement with the same id column that createTable adds. Five of its columns
        // reference T2, T8, T4, T6 and T24 with RESTRICT, while T9 itself carries no foreign keys.
        db.execSQL("create table T37(id INTEGER PRIMARY KEY AUTOINCREMENT, C1 INTEGER, L4 INTEGER, C74 VARCHAR(1), C75 INTEGER REFERENCES T2 (id) ON DELETE RESTRICT,C83 INTEGER REFERENCES T8 (id) ON DELETE RESTRICT,C46 INTEGER REFERENCES T4 (id) ON DELETE RESTRICT,C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT,C42 INTEGER REFERENCES T24 (id) ON DELETE RESTRICT,L71 INTEGER, L10 VARCHAR(20),C99 INTEGER, L74 VARCHAR(255), L23 VARCHAR(100));");
        createIndex(db, "T9", "C96");
        createIndex(db, "T37", "C1");
    }

    protected void createDocumentTable(SQLiteDatabase db) {
        // C43 references T17, which createReminderTable makes. Because the target is only checked
        // when rows are written, T17 may be created after T10.
        createTable(db, "T10", false, DOCUMENT + ", C42 INTEGER, C44 INTEGER, C46 INTEGER, C75 INTEGER, C83 INTEGER, L10 VARCHAR(20), " + FEE + ", C74 VARCHAR(1), "
                + "C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT, C43 INTEGER REFERENCES T17 (id) ON DELETE RESTRICT, M43 VARCHAR(20)");
        createTable(db, "T11", false, LINE + ", M18 VARCHAR(20), L23 VARCHAR(100)");
        createIndex(db, "T10", "C96");
        createIndex(db, "T11", "C1");
    }

    protected void createPlanTable(SQLiteDatabase db) {
        createTable(db, "T15", false, DOCUMENT + ", C42 INTEGER, C46 INTEGER, C75 INTEGER, C98 INTEGER, L10 VARCHAR(20), M1 INTEGER DEFAULT 0, M2 INTEGER DEFAULT 0, " + FAMILY_FK);
        createTable(db, "T16", false, "C1 INTEGER, C26 INTEGER, L10 VARCHAR(20), M11 VARCHAR(20)");
    }

    protected void createNoteTable(SQLiteDatabase db) {
        createTable(db, "T19", false, DOCUMENT + ", C26 INTEGER, C42 INTEGER, C43 INTEGER, C44 INTEGER, C46 INTEGER, C75 INTEGER, C80 INTEGER, L1 INTEGER, L10 VARCHAR(20), L19 VARCHAR(20), " + FEE);
        createIndex(db, "T19", "C96");
    }

    protected void createItemLinkTable(SQLiteDatabase db) {
        createTable(db, "T20", false, "C46 INTEGER, C83 INTEGER, L4 INTEGER, L10 INTEGER");
    }

    protected void createScheduleLinkTable(SQLiteDatabase db) {
        // Shares POSTING with T23 and, like it, is indexed on L4.
        createTable(db, "T21", false, POSTING);
        createIndex(db, "T21", "L4");
    }

    protected void createLinkTable(SQLiteDatabase db) {
        createTable(db, "T22", false, "C46 INTEGER, C75 INTEGER, L4 INTEGER, L10 INTEGER");
    }

    protected void createScheduleTable(SQLiteDatabase db) {
        createTable(db, "T23", false, POSTING);
        createIndex(db, "T23", "L4");
    }

    public void createLabelTable(SQLiteDatabase db) {
        // The only public create method here. It has no ifNotExists option, so a second call on a
        // file that already has T3 throws.
        createTable(db, "T3", false, "C15 VARCHAR(100), C68 VARCHAR(100), C69 TEXT, C95 INTEGER DEFAULT 0, L20 VARCHAR(100), L24 VARCHAR(1)");
    }

    protected void createReminderTable(SQLiteDatabase db) {
        // C53 references T7, the goods catalog, and FAMILY_FK adds the reference to T32.
        createTable(db, "T17", false, DOCUMENT + ", C18 INTEGER DEFAULT 0, C26 INTEGER, C42 INTEGER, C46 INTEGER, C74 VARCHAR(1), C75 INTEGER, C80 INTEGER, C83 INTEGER, L1 INTEGER, L8 VARCHAR(1), L10 VARCHAR(20), L16 INTEGER, L17 VARCHAR(1), L19 VARCHAR(20), "
                + "L27 INTEGER, L28 INTEGER, L29 VARCHAR(1), L30 VARCHAR(100), L44 INTEGER, L50 INTEGER, L52 INTEGER, L70 INTEGER, C53 INTEGER REFERENCES T7 (id) ON DELETE RESTRICT, L20 VARCHAR(1), M50 INTEGER DEFAULT 0, M51 VARCHAR(100), " + FAMILY_FK);
    }

    /**
     * T26 lists the sync devices; the row with L39 = 1 is this device, with a new sync id of its own.
     * T25 holds the sync marks per device and table.
     */
    protected void createProfileTable(SQLiteDatabase db) {
        createTable(db, "T26", false, "C8 VARCHAR(100), C17 INTEGER DEFAULT 0, C24 INTEGER DEFAULT 0, C25 INTEGER, L27 INTEGER, L34 INTEGER, L36 LONG, L37 INTEGER, L39 INTEGER, L43 VARCHAR(20), M10 INTEGER DEFAULT 0");
        createTable(db, "T25", false, "L34 INTEGER, L35 INTEGER, L36 LONG, L38 VARCHAR(10)");
        ContentValues values = new ContentValues();
        // A new random UUID on every fresh file, so two devices that each create a database get
        // different sync ids.
        values.put("L36", UUID.randomUUID().toString());
        values.put("L39", 1);
        values.put("L27", 1);
        // C24 = 0 keeps the row out of the recycle bin, and the device name is stored as its C8
        // name by insertSeed.
        values.put("C24", 0);
        insertSeed(db, "T26", 1L, HandyApplication.getDeviceName(), values);
    }

    /**
     * Id 1 is the main database file, HandyMoney.db.
     */
    protected void createAppInfoTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T27", ifNotExists, "C8 VARCHAR(100), C12 VARCHAR(100), C13 VARCHAR(100), C15 VARCHAR(100), C17 INTEGER DEFAULT 0, C19 INTEGER, C24 INTEGER DEFAULT 0, C25 INTEGER, L27 INTEGER");
        ContentValues values = new ContentValues();
        // The same constant name is written to C8 by insertSeed, so the row's name and C13 match.
        values.put("C12", "HandyMoney.db");
        values.put("C13", "HandyMoney");
        values.put("L27", 1);
        values.put("C24", 0);
        insertSeed(db, "T27", 1L, "HandyMoney", values);
    }

    protected void createMemoTable(SQLiteDatabase db) {
        createTable(db, "T28", false, "C8 VARCHAR(100), C25 INTEGER, L7 INTEGER, L8 VARCHAR(1), L20 VARCHAR(20), L23 TEXT, L27 INTEGER, L76 TEXT");
    }

    protected void createTemplateTable(SQLiteDatabase db) {
        createTable(db, "T31", false, "C8 VARCHAR(100), C9 VARCHAR(10), C26 INTEGER, C42 INTEGER, C46 INTEGER, C53 INTEGER, C75 INTEGER, C83 INTEGER, L5 INTEGER, L6 INTEGER, L9 VARCHAR(10), L20 VARCHAR(10), L21 VARCHAR(10), L23 VARCHAR(100), L27 INTEGER, "
                + "M19 INTEGER DEFAULT 0, M26 VARCHAR(1), M44 INTEGER");
    }

    protected void createSmsTemplateTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T29", ifNotExists, TREE + ", C26 INTEGER, C42 INTEGER, C46 INTEGER, C53 INTEGER, C75 INTEGER, C83 INTEGER, L12 VARCHAR(1), L20 VARCHAR(1), L23 VARCHAR(100), L27 INTEGER, L55 INTEGER, L56 INTEGER, L57 INTEGER, L58 INTEGER, "
                + "L59 VARCHAR(255), L60 TEXT, L61 VARCHAR(255), L62 VARCHAR(255), L63 VARCHAR(255), L64 VARCHAR(255), L65 VARCHAR(255), L66 INTEGER, L69 VARCHAR(255), L78 INTEGER, L81 VARCHAR(255), L82 INTEGER, L84 INTEGER, "
                + "M12 INTEGER DEFAULT 0, M13 INTEGER DEFAULT 0, M17 INTEGER DEFAULT 0, M48 VARCHAR(1), M49 INTEGER DEFAULT 0, M52 INTEGER DEFAULT 0, " + FAMILY_FK);
    }

    protected void createTagTable(SQLiteDatabase db) {
        createTable(db, "T30", false, "C8 VARCHAR(100), C25 INTEGER, L10 VARCHAR(20), L20 VARCHAR(100)");
    }

    protected void createFlowTable(SQLiteDatabase db) {
        // A raw statement because C25 and C8 are NOT NULL here, which TREE does not give. An
        // insert into T38 that leaves either one unset fails.
        db.execSQL("create table T38(id INTEGER PRIMARY KEY AUTOINCREMENT, C25 INTEGER NOT NULL, C96 INTEGER, C19 INTEGER, C24 INTEGER DEFAULT 0, C20 INTEGER, C18 INTEGER DEFAULT 0, C17 INTEGER DEFAULT 0, C8 VARCHAR(100) not null, M45 INTEGER DEFAULT 0, M47 INTEGER DEFAULT 0, L23 VARCHAR(100), M46 VARCHAR(100), C7 VARCHAR(10),L47 INTEGER, L36 LONG, C15 VARCHAR(100));");
        // The trigger must be created after T38 exists. It is the only trigger this class creates.
        db.execSQL(createChildDeletableTrigger("T38"));
    }

    protected void createQuoteTable(SQLiteDatabase db, boolean ifNotExists) {
        createTable(db, "T33", ifNotExists, TREE + ", L23 VARCHAR(100), L75 VARCHAR(100), L27 INTEGER DEFAULT 0");
    }
}
