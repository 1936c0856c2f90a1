/*
 * Opens and maintains the app's SQLite money database through a process-wide helper. Which file it
 * opens is picked from a stored preference id, and getInstance caches one helper per process until
 * release clears it. Schema creation runs createAllTables, and onUpgrade walks stepwise migrations
 * from the stored version up to 16. The helper also inserts named rows with per-table defaults,
 * and it can drop and rebuild the whole schema or groups of tables. The static appContext is set
 * by the factory methods and is later read by insertRecord, so a helper must come from getInstance
 * or getInstanceFor before insertRecord runs.
 */
package com.beldetec.money.query;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.catalog.account.AccountType;
import com.beldetec.money.category.CategoryType;
import com.beldetec.money.party.DebtType;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoneyDatabase extends SchemaHelper {
  /**
   * Cached helper for the currently selected database; it is null before the first getInstance
   * call and again after release.
   */
  private static volatile MoneyDatabase instance;

  private MoneyDatabase(Context context, String databaseName) {
    // Schema version 16 with the default cursor factory. Opening an older file makes onUpgrade run
    // one step per version. Raising this number needs a matching branch in onUpgrade, because a
    // version with no branch is skipped silently.
    super(context, databaseName, null, 16);
  }

  private void upgradeToVersion6(SQLiteDatabase sqLiteDatabase) {
    // ADD COLUMN is not repeatable: running it again on the same table fails with a
    // duplicate-column error, and this holds for every migration step.
    sqLiteDatabase.execSQL("ALTER TABLE T16 ADD COLUMN M11 VARCHAR(20) ");
  }

  private void upgradeToVersion7(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M12 INTEGER DEFAULT 0 ");
  }

  private void upgradeToVersion8(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M13 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T9 ADD COLUMN L77 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN L71 INTEGER ");
  }

  private void upgradeToVersion9(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN M14 INTEGER REFERENCES T8 (id) ON DELETE RESTRICT");
  }

  private void upgradeToVersion10(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M17 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T11 ADD COLUMN M18 VARCHAR(20) ");
    sqLiteDatabase.execSQL("ALTER TABLE T31 ADD COLUMN M19 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T9 ADD COLUMN M20 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T14 ADD COLUMN M21 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T36 ADD COLUMN M21 INTEGER DEFAULT 0 ");
    // The indexes use IF NOT EXISTS, so these statements tolerate indexes that are already there,
    // unlike the ALTER statements above them.
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T5_C25 ON T5 (C25) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T14_C96 ON T14 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T18_C96 ON T18 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T19_C96 ON T19 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T9_C96 ON T9 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T10_C96 ON T10 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T12_C96 ON T12 (C96) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T23_L4 ON T23 (L4) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T21_L4 ON T21 (L4) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T36_C1 ON T36 (C1) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T37_C1 ON T37 (C1) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T11_C1 ON T11 (C1) ");
    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS T13_C1 ON T13 (C1) ");
  }

  private void upgradeToVersion11(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T10 ADD COLUMN C74 VARCHAR(1) ");
    sqLiteDatabase.execSQL("ALTER TABLE T10 ADD COLUMN C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT ");
    sqLiteDatabase.execSQL("ALTER TABLE T10 ADD COLUMN C43 INTEGER REFERENCES T17 (id) ON DELETE RESTRICT ");
    sqLiteDatabase.execSQL("ALTER TABLE T5 ADD COLUMN M23 INTEGER ");
    sqLiteDatabase.execSQL("ALTER TABLE T17 ADD COLUMN C53 INTEGER REFERENCES T7 (id) ON DELETE RESTRICT ");
    sqLiteDatabase.execSQL("ALTER TABLE T24 ADD COLUMN M24 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T23 ADD COLUMN M25 VARCHAR(20) ");
    sqLiteDatabase.execSQL("ALTER TABLE T21 ADD COLUMN M25 VARCHAR(20) ");
    sqLiteDatabase.execSQL("ALTER TABLE T31 ADD COLUMN M26 VARCHAR(1) ");
  }

  private void upgradeToVersion12(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN L47 INTEGER ");
    // ADD COLUMN with a DEFAULT already fills existing rows. The UPDATE writes the text '1', which
    // SQLite's integer affinity stores as the integer 1.
    sqLiteDatabase.execSQL("ALTER TABLE T4 ADD COLUMN L40 INTEGER DEFAULT 1 ");
    sqLiteDatabase.execSQL("UPDATE T4 SET L40 = '1' ");
  }

  private void upgradeToVersion13(SQLiteDatabase sqLiteDatabase) {
    // The column has no default, so only rows that exist now receive 'C' from the UPDATE. Later
    // rows rely on insertRecord putting L20 for T6.
    sqLiteDatabase.execSQL("ALTER TABLE T6 ADD COLUMN L20 VARCHAR(1) ");
    sqLiteDatabase.execSQL("UPDATE T6 SET L20 = 'C' ");
  }

  private void upgradeToVersion14(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T4 ADD COLUMN M42 INTEGER DEFAULT 1 ");
    sqLiteDatabase.execSQL("UPDATE T4 SET M42 = '1' ");
    sqLiteDatabase.execSQL("ALTER TABLE T10 ADD COLUMN M43 VARCHAR(20) ");
    sqLiteDatabase.execSQL("ALTER TABLE T31 ADD COLUMN M44 INTEGER ");
    sqLiteDatabase.execSQL("ALTER TABLE T17 ADD COLUMN L20 VARCHAR(1) ");
    sqLiteDatabase.execSQL("UPDATE T17 SET L20 = 'O' ");
    // Plain CREATE TABLE, so this step fails if T38 already exists. The trigger on the next line
    // must come after the table it is attached to.
    sqLiteDatabase.execSQL("create table T38(id INTEGER PRIMARY KEY AUTOINCREMENT, C25 INTEGER NOT NULL, C96 INTEGER, C19 INTEGER, C24 INTEGER DEFAULT 0, C20 INTEGER, C18 INTEGER DEFAULT 0, C17 INTEGER DEFAULT 0, C8 VARCHAR(100) not null, M45 INTEGER DEFAULT 0, M47 INTEGER DEFAULT 0, L23 VARCHAR(100), M46 VARCHAR(100), C7 VARCHAR(10),L47 INTEGER, L36 LONG, C15 VARCHAR(100));");
    sqLiteDatabase.execSQL(createChildDeletableTrigger("T38"));
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M48 VARCHAR(1) ");
    sqLiteDatabase.execSQL("UPDATE T29 SET M48 = 'S' ");
  }

  private void upgradeToVersion15(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M49 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN M52 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("ALTER TABLE T17 ADD COLUMN M50 INTEGER DEFAULT 0 ");
    sqLiteDatabase.execSQL("UPDATE T17 SET M50 = '1' ");
    sqLiteDatabase.execSQL("ALTER TABLE T17 ADD COLUMN M51 VARCHAR(100) ");
    // Both tables are dropped together with their rows; nothing in this step copies their data
    // elsewhere.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T34");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T35");
  }

  public static String currentDatabaseName(Context context) {
    // Preference S17 holds the id of the selected database, and id 1, which is also the default,
    // maps to the fixed file name.
    long currentDatabaseId = PreferenceManager.getDefaultSharedPreferences(context).getLong("S17", 1L);
    if (currentDatabaseId == 1L) {
      return "HandyMoney.db";
    }
    return databaseNameFor(context, currentDatabaseId);
  }

  public static String databaseNameFor(Context context, long dbId) {
    if (dbId == 1L) {
      return "HandyMoney.db";
    }
    // Any id other than 1 resolves to the single name stored under S18 (falling back to the fixed
    // name). Beyond the check against 1, the dbId value itself is not used.
    return PreferenceManager.getDefaultSharedPreferences(context).getString("S18", "HandyMoney.db");
  }

  public static MoneyDatabase getInstance(Context context) {
    // Locking on the class keeps concurrent first calls from building two helpers for the same
    // file.
    synchronized (MoneyDatabase.class) {
      if (instance == null) {
        instance = new MoneyDatabase(context.getApplicationContext(), currentDatabaseName(context));
        // appContext is static, and insertRecord reads SharedPreferences through it.
        appContext = context.getApplicationContext();
      }
      return instance;
    }
  }

  public static MoneyDatabase getInstanceFor(Context context, long dbId) {
    long currentDb = PreferenceManager.getDefaultSharedPreferences(context).getLong("S17", 1L);
    // Only the selected database goes through the cache. For example, when S17 holds 1 and dbId is
    // 2, a new uncached helper is returned. That helper is never stored in instance, so release
    // does not close it.
    if (dbId == currentDb) {
      return getInstance(context);
    } else {
      appContext = context.getApplicationContext();
      return new MoneyDatabase(context.getApplicationContext(), databaseNameFor(context, dbId));
    }
  }

  private void upgradeToVersion1(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN M3 VARCHAR(20)");
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN M4 INTEGER");
    sqLiteDatabase.execSQL("ALTER TABLE T15 ADD COLUMN M1 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T15 ADD COLUMN M2 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T33 ADD COLUMN L27 INTEGER DEFAULT 0");
    // New rows get L27 = 0 from the default, while every existing T33 row is set to 1.
    sqLiteDatabase.execSQL("UPDATE T33 SET L27 = '1' ");
  }

  private void upgradeToVersion2(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T11 ADD COLUMN L23 VARCHAR(100)");
    sqLiteDatabase.execSQL("ALTER TABLE T13 ADD COLUMN L23 VARCHAR(100)");
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN L46 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T8 ADD COLUMN L46 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T32 ADD COLUMN L46 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T24 ADD COLUMN L46 INTEGER DEFAULT 0");
    sqLiteDatabase.execSQL("ALTER TABLE T2 ADD COLUMN M6 INTEGER DEFAULT 0");
    // T32 has just received L46, and it is then dropped, so its rows and the new column are
    // discarded before createFamilyMemberTable runs.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T32");
    createFamilyMemberTable(sqLiteDatabase, true);
  }

  private void upgradeToVersion3(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T15 ADD COLUMN L71 INTEGER REFERENCES T32 (id) ON DELETE RESTRICT");
    sqLiteDatabase.execSQL("ALTER TABLE T12 ADD COLUMN L71 INTEGER REFERENCES T32 (id) ON DELETE RESTRICT");
    // This step touches T32 as rebuilt in step 2. When an upgrade starts at version 2 or lower,
    // step 2 runs first in the onUpgrade loop.
    sqLiteDatabase.execSQL("UPDATE T32 SET C17 = '', C20 = '', C19 = '' ");
  }

  private void upgradeToVersion4(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T17 ADD COLUMN L71 INTEGER REFERENCES T32 (id) ON DELETE RESTRICT");
  }

  private void upgradeToVersion5(SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("ALTER TABLE T5 ADD COLUMN L36 LONG ");
    sqLiteDatabase.execSQL("ALTER TABLE T26 ADD COLUMN M10 INTEGER DEFAULT 0 ");
    // Plain CREATE TABLE without IF NOT EXISTS, so this step expects T37 to be absent.
    sqLiteDatabase.execSQL("create table T37(id INTEGER PRIMARY KEY AUTOINCREMENT, C1 INTEGER, L4 INTEGER, C74 VARCHAR(1), C75 INTEGER REFERENCES T2 (id) ON DELETE RESTRICT,C83 INTEGER REFERENCES T8 (id) ON DELETE RESTRICT,C46 INTEGER REFERENCES T4 (id) ON DELETE RESTRICT,C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT,C42 INTEGER REFERENCES T24 (id) ON DELETE RESTRICT,L71 INTEGER, L10 VARCHAR(20),C99 INTEGER, L74 VARCHAR(255), L23 VARCHAR(100));");
    sqLiteDatabase.execSQL("ALTER TABLE T8 ADD COLUMN C75 INTEGER REFERENCES T2 (id) ON DELETE RESTRICT");
    sqLiteDatabase.execSQL("ALTER TABLE T8 ADD COLUMN C46 INTEGER REFERENCES T4 (id) ON DELETE RESTRICT");
    sqLiteDatabase.execSQL("ALTER TABLE T8 ADD COLUMN C26 INTEGER REFERENCES T6 (id) ON DELETE RESTRICT");
    sqLiteDatabase.execSQL("ALTER TABLE T8 ADD COLUMN C42 INTEGER REFERENCES T24 (id) ON DELETE RESTRICT");
    sqLiteDatabase.execSQL("ALTER TABLE T29 ADD COLUMN L71 INTEGER REFERENCES T32 (id) ON DELETE RESTRICT");
  }

  /**
   * Inserts one row named name into tableName inside a transaction, stamping C25 with the current
   * time and C7 with a random color. Some tables get extra defaults. The result is the new row id,
   * which SQLiteDatabase.insert returns as -1 when the insert fails.
   */
  public long insertRecord(String tableName, String name) {
    SQLiteDatabase sqLiteDatabase = getWritableDatabase();
    sqLiteDatabase.beginTransaction();
    ContentValues newValues = new ContentValues();
    newValues.put("C8", name);
    newValues.put("C25", System.currentTimeMillis());
    newValues.put("C7", AppUtils.randomColorHex());
    // The row id from the first insert is kept so that the T5 row added for T4 can point back to
    // it.
    long id;
    if ("T4".equals(tableName)) {
      newValues.put("C2", name);
      newValues.put("C4", "1.0");
      newValues.put("M42", 1);
      newValues.put("L40", 1);
    } else if ("T7".equals(tableName)) {
      newValues.put("C23", "1.00");
      SharedPreferences preferences = appContext.getSharedPreferences("K1", Context.MODE_PRIVATE);
      Map<String, ?> map = preferences.getAll();
      // The first T7 insert copies K2 into C26 and remembers it as K29, with K3 stored as K30.
      // Later inserts reuse K29, so they keep that first value even if K2 changes. When both K29
      // and K2 are absent, C26 is left unset.
      if (map.get("K29") == null) {
        if (map.get("K2") != null) {
          newValues.put("C26", (Long) map.get("K2"));
          preferences.edit().putLong("K29", (Long) map.get("K2")).putString("K30", (String) map.get("K3")).apply();
        }
      } else {
        newValues.put("C26", (Long) map.get("K29"));
      }
    } else if ("T8".equals(tableName)) {
      newValues.put("L20", DebtType.OTHER.getCode());
    } else if ("T2".equals(tableName)) {
      newValues.put("C52", 1);
      newValues.put("L40", 1);
      newValues.put("L41", 1);
      newValues.put("L42", 1);
      newValues.put("L20", AccountType.OTHER.getCode());
      // M4 starts at the end of the month that contains the insert time.
      newValues.put("M4", AppUtils.endOfMonth(System.currentTimeMillis()));
    } else if ("T6".equals(tableName)) {
      newValues.put("L20", CategoryType.COMMON.getCode());
    }
    id = sqLiteDatabase.insert(tableName, null, newValues);
    // The T5 row is written in the same transaction, so the T4 row and its T5 row commit together.
    if ("T4".equals(tableName)) {
      // a new T4 row also gets its first T5 entry
      newValues = new ContentValues();
      newValues.put("C46", id);
      newValues.put("C25", 384466501000L);
      newValues.put("C4", "1.0");
      sqLiteDatabase.insert("T5", null, newValues);
      // The flag is set only when a T4 row is added.
      DashboardFragment.refreshTasks = true;
    }
    sqLiteDatabase.setTransactionSuccessful();
    sqLiteDatabase.endTransaction();
    return id;
  }

  public void clearAllData(boolean ifNotExists) {
    SQLiteDatabase sqLiteDatabase = getWritableDatabase();
    List<String> tableNames = new ArrayList<>();
    // Column 1 of sqlite_master is the object name, and the same read is used for indexes and
    // tables below.
    Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='trigger';", null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      String name = cursor.getString(1);
      if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
        tableNames.add(name);
      }
      cursor.moveToNext();
    }
    cursor.close();
    for (String tableName : tableNames) {
      sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS " + tableName);
    }

    tableNames = new ArrayList<>();
    cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='index';", null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      String name = cursor.getString(1);
      // Names containing "sqlite" are filtered out because SQLite's automatic indexes cannot be
      // removed with DROP INDEX.
      if (!name.contains("metadata") && !name.contains("sqlite")) {
        tableNames.add(name);
      }
      cursor.moveToNext();
    }
    cursor.close();
    for (String tableName : tableNames) {
      sqLiteDatabase.execSQL("DROP INDEX IF EXISTS " + tableName);
    }

    tableNames = new ArrayList<>();
    cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      String name = cursor.getString(1);
      // sqlite_sequence is SQLite-internal and cannot be dropped, and android_metadata is kept for
      // the Android framework, so every other table is dropped before the schema is rebuilt.
      if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
        tableNames.add(name);
      }
      cursor.moveToNext();
    }
    cursor.close();
    for (String tableName : tableNames) {
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
    // ifNotExists is passed on to the creators that accept the flag.
    createAllTables(sqLiteDatabase, ifNotExists);
  }

  public boolean isClosed() {
    // getReadableDatabase opens the database if it is not already open, so this checks the handle
    // it returns.
    return !getReadableDatabase().isOpen();
  }

  /**
   * Closes the helper and clears the cache, so the next getInstance builds a helper for whatever
   * currentDatabaseName returns at that moment.
   */
  public void release() {
    close();
    instance = null;
    appContext = null;
  }

  public void dropObsoleteTables() {
    // This obtains its own writable handle, unlike dropLegacyTables and recreateTables, which work
    // on a handle the caller passes in.
    SQLiteDatabase sqLiteDatabase = getWritableDatabase();
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T26");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T25");
    createProfileTable(sqLiteDatabase);
  }

  /**
   * Runs every table creator in a fixed order. Only some creators take ifNotExists; the others are
   * called the same way regardless of the flag.
   */
  public void createAllTables(SQLiteDatabase sqLiteDatabase, boolean ifNotExists) {
    createCurrencyTable(sqLiteDatabase, ifNotExists);
    createCategoryTable(sqLiteDatabase, ifNotExists);
    createEventTable(sqLiteDatabase, ifNotExists);
    createFamilyMemberTable(sqLiteDatabase, ifNotExists);
    createPartyTable(sqLiteDatabase, ifNotExists);
    createAccountTable(sqLiteDatabase, ifNotExists);
    createGoodsTable(sqLiteDatabase, ifNotExists);
    createTaskTable(sqLiteDatabase, ifNotExists);
    createPaymentTable(sqLiteDatabase);
    createTaskLinkTable(sqLiteDatabase);
    createNoteLinkTable(sqLiteDatabase);
    createDocumentLinkTable(sqLiteDatabase);
    createDocumentTable(sqLiteDatabase);
    createPlanTable(sqLiteDatabase);
    createNoteTable(sqLiteDatabase);
    createItemLinkTable(sqLiteDatabase);
    createScheduleLinkTable(sqLiteDatabase);
    createLinkTable(sqLiteDatabase);
    createScheduleTable(sqLiteDatabase);
    createLabelTable(sqLiteDatabase);
    createReminderTable(sqLiteDatabase);
    createProfileTable(sqLiteDatabase);
    createAppInfoTable(sqLiteDatabase, ifNotExists);
    createMemoTable(sqLiteDatabase);
    createTemplateTable(sqLiteDatabase);
    createSmsTemplateTable(sqLiteDatabase, ifNotExists);
    createTagTable(sqLiteDatabase);
    createFlowTable(sqLiteDatabase);
    createQuoteTable(sqLiteDatabase, ifNotExists);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    // A brand-new file is built with ifNotExists true.
    createAllTables(sqLiteDatabase, true);
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    if (!db.isReadOnly()) {
      db.execSQL("PRAGMA recursive_triggers=true; PRAGMA foreign_keys=ON; PRAGMA case_sensitive_like = false;");
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    // each step migrates the schema from version to version + 1
    for (int version = oldVersion; version < newVersion; version++) {
      // The loop index is the version being left. For example, oldVersion 13 and newVersion 16 run
      // upgradeToVersion13, 14 and 15 in that order. A version with no branch, such as 0, does
      // nothing.
      if (version == 1) {
        upgradeToVersion1(sqLiteDatabase);
      } else if (version == 2) {
        upgradeToVersion2(sqLiteDatabase);
      } else if (version == 3) {
        upgradeToVersion3(sqLiteDatabase);
      } else if (version == 4) {
        upgradeToVersion4(sqLiteDatabase);
      } else if (version == 5) {
        upgradeToVersion5(sqLiteDatabase);
      } else if (version == 6) {
        upgradeToVersion6(sqLiteDatabase);
      } else if (version == 7) {
        upgradeToVersion7(sqLiteDatabase);
      } else if (version == 8) {
        upgradeToVersion8(sqLiteDatabase);
      } else if (version == 9) {
        upgradeToVersion9(sqLiteDatabase);
      } else if (version == 10) {
        upgradeToVersion10(sqLiteDatabase);
      } else if (version == 11) {
        upgradeToVersion11(sqLiteDatabase);
      } else if (version == 12) {
        upgradeToVersion12(sqLiteDatabase);
      } else if (version == 13) {
        upgradeToVersion13(sqLiteDatabase);
      } else if (version == 14) {
        upgradeToVersion14(sqLiteDatabase);
      } else if (version == 15) {
        upgradeToVersion15(sqLiteDatabase);
      }
    }
    // After the steps finish, preference B18 is removed with commit, which writes it synchronously
    // before onUpgrade returns.
    BaseActivity.getDefaultPrefs().edit().remove("B18").commit();
  }

  public void dropLegacyTables(SQLiteDatabase sqLiteDatabase) {
    // The four tables are dropped with their rows, and then the link and schedule creators run.
    // These steps use the handle the caller passes in.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T20");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T21");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T22");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T23");
    createItemLinkTable(sqLiteDatabase);
    createScheduleLinkTable(sqLiteDatabase);
    createLinkTable(sqLiteDatabase);
    createScheduleTable(sqLiteDatabase);
  }

  public void recreateTables(SQLiteDatabase sqLiteDatabase) {
    // Thirteen tables are dropped and eight creators are then run. This method opens no
    // transaction of its own, so the rows in the dropped tables are gone once each DROP executes.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T9");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T37");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T14");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T36");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T18");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T19");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T10");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T11");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T17");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T12");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T13");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T15");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T16");
    createPaymentTable(sqLiteDatabase);
    createTaskLinkTable(sqLiteDatabase);
    createNoteLinkTable(sqLiteDatabase);
    createDocumentLinkTable(sqLiteDatabase);
    createDocumentTable(sqLiteDatabase);
    createPlanTable(sqLiteDatabase);
    createNoteTable(sqLiteDatabase);
    createReminderTable(sqLiteDatabase);
  }
}
