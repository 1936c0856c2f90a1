/*
 * Provides what the SMS tests need around the app, plus small actions on its UI. An in-memory
 * ContentProvider registered under the sms authority serves the inbox that receiveSms fills.
 * insert writes rows straight into the app's database, and userData and template build the
 * currency, account, category and template rows a test starts from. The remaining helpers tap,
 * type and read through views, idling after each step. A test calls freshProcess first,
 * installInbox before receiveSms, and userData before template, because template takes the ids
 * userData returns.
 */
package com.beldetec.money.sms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.widget.SelectBox;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device holds around the app in these tests: Android's SMS provider (content://sms,
 * an SQL table queried with the caller's selection and order, as the system provider does), the
 * READ_SMS grant, and the user's currency, account and category rows made before the job starts.
 */
final class SmsHost {

    private SmsHost() {
    }

    /** The system SMS provider, inbox only. */
    public static class Inbox extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so every provider instance starts empty.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox(_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("inbox", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given uri; a failed insert appends -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("inbox", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete, and update below, change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A fresh process: the app keeps its database helper in a static field, which outlives a
     * Robolectric test; the next test must open its own (empty) database file.
     */
    static void freshProcess() {
        HandyApplication.reopenDatabase();
    }

    static void installInbox() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    }

    /** A message arriving in the inbox. */
    static void receiveSms(String sender, String body, long date) {
        ContentValues m = new ContentValues();
        m.put("address", sender);
        m.put("body", body);
        m.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), m);
    }

    static long insert(String table, String... pairs) {
        ContentValues v = new ContentValues();
        // pairs alternates column and value, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key; a repeated column keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        // Put after the pairs, so every row gets the current time in C25 and any C25 passed in is
        // overwritten.
        v.put("C25", System.currentTimeMillis());
        // Returns the new row id, or -1 if the insert fails.
        return HandyApplication.getDatabase().getWritableDatabase().insert(table, null, v);
    }

    /** USD as the base and default currency (what the wizard stores), account "Card" in USD. */
    static long[] userData() {
        // With the wizard skipped, these rows and prefs are what the app finds instead of the
        // wizard's choices.
        TestHost.skipWizard();
        long usd = insert("T4", "C8", "USD", "C2", "USD", "C4", "1.0");
        // Each id and code pair gets the USD row: K6/K7, K54/K55 and K8/K9.
        RuntimeEnvironment.getApplication().getSharedPreferences("K1", 0).edit()
                .putLong("K6", usd).putString("K7", "USD").putLong("K54", usd).putString("K55", "USD")
                .putLong("K8", usd).putString("K9", "USD").commit();
        long card = insert("T2", "C8", "Card", "C46", String.valueOf(usd));
        long shop = insert("T6", "C8", "Shop");
        // Callers index this order: [0] currency, [1] account, [2] category.
        return new long[] {usd, card, shop};
    }

    /**
     * An active expense template of this sender, as the editor saves one built on
     * "Card *1111 Purchase 12.50 USD SHOP Balance 87.50 USD": account "*1111" -> Card, category
     * "SHOP" -> Shop, amount before the first "USD", balance before the second, required word.
     */
    static void template(String sender, long[] ids, String required) {
        String usd = String.valueOf(ids[0]);
        // The account, category and currency columns point at the ids from userData, and required
        // goes into L64.
        insert("T29", "C8", sender + " purchase", "L59", sender, "L63", "*1111", "C75", String.valueOf(ids[1]),
                "L62", "SHOP", "C26", String.valueOf(ids[2]), "L61", "USD", "C46", usd, "L58", "0", "M49", "0",
                "L64", required, "L81", "USD", "L82", usd, "L78", "1", "L27", "1", "L12", "B", "M48", "S",
                "L20", "B", "L57", "1", "L56", "0", "L55", "0");
    }

    static int count(String sql, String... args) {
        // Counts every row the query returns, then closes the cursor; args bind to the ? marks in
        // order.
        Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Selects part of the message shown and then taps the rule's text field. */
    static void selectInto(EditText sms, String part, int occurrence, EditText ruleField) {
        String text = sms.getText().toString();
        int at = -1;
        // Finds the zero-based occurrence of part: for USD with occurrence 1 in the sample
        // message, the first pass stops at the first USD and the second pass, searching past it,
        // stops at the second.
        for (int i = 0; i <= occurrence; i++) {
            at = text.indexOf(part, at + 1);
        }
        sms.requestFocus();
        // If part never occurs, at stays -1 and setSelection throws IndexOutOfBoundsException.
        sms.setSelection(at, at + part.length());
        ruleField.requestFocus();
        TestHost.idle();
    }

    /** Types the name into a select box and taps the first suggestion. */
    static void choose(SelectBox box, String name) {
        box.requestFocus();
        box.setText(name);
        // Idling after setText lets the suggestions filter on the typed name before an entry is
        // clicked.
        TestHost.idle();
        // Calls the listener directly with null views at position 0, so only the first suggestion
        // can be chosen.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestHost.idle();
    }

    static void click(View v) {
        v.performClick();
        TestHost.idle();
    }

    /** Taps the row of a catalog list that shows this name. */
    static void openListRow(Fragment list, String name) {
        click(listRow(list, name));
    }

    /** The second line (details) of the catalog list row that shows this name. */
    static String rowDetails(Fragment list, String name) {
        return ((TextView) listRow(list, name).findViewById(R.id.item_details)).getText().toString();
    }

    private static View listRow(Fragment list, String name) {
        // Only rows the RecyclerView has laid out are searched, so a row scrolled off screen is
        // not found and the AssertionError names the missing text.
        RecyclerView rows = list.getView().findViewById(R.id.item_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.item_text);
            if (name.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
