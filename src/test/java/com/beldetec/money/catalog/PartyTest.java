/*
 * Covers a party taken from the phone book and the debt recorded against it. phoneBookHolds
 * installs PhoneBook, a small in-memory Contacts provider, under the contacts authority before the
 * app starts. The party form's contact box can then suggest from it and fill in the phones, email
 * and address. The test lends money to the party from the dashboard, reads the settlement tab and
 * opens the contact. Finally it shows that the recycle bin keeps a party that has a debt document.
 */
package com.beldetec.money.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.party.PartyFragment;
import com.beldetec.money.widget.ContactBox;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parties, their contact picked from the phone book, and their debts. */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

    @Test
    public void partyFromTheContactsWithItsDebtSettlement() {
        // Set up before start() so the provider and the READ_CONTACTS grant are in place when the
        // party form asks for contacts.
        long contact = phoneBookHolds("John Smith", "+1 555 0100", "+1 555 0199", "john@example.com", "1 Main St, Springfield");
        CatalogUi ui = CatalogUi.start();
        ui.open(1004);
        ui.menu(R.id.add);
        // The deal form's account box needs this account later.
        ui.type(R.id.name, "Wallet");
        ui.save();

        ui.open(1007);
        ui.menu(R.id.add);
        ContactBox name = ui.page().findViewById(R.id.name);
        name.requestFocus();
        // Typed by hand instead of with choose(), because "Smi" is not a prefix of "John Smith"
        // and choose() accepts only prefix matches.
        name.setText("Smi");
        TestHost.idle();
        assertEquals("John Smith", name.getAdapter().getItem(0).toString());
        name.setListSelection(0);
        name.performCompletion();
        TestHost.idle();
        // Each field comes from the data row of the matching kind and type: the mobile and work
        // numbers, then the email and postal address.
        assertEquals("+1 555 0100", ui.text(R.id.mobile));
        assertEquals("+1 555 0199", ui.text(R.id.work_phone));
        assertEquals("john@example.com", ui.text(R.id.email));
        assertEquals("1 Main St, Springfield", ui.text(R.id.address));
        ui.type(R.id.comment, "neighbour");
        ui.save();
        assertEquals(Arrays.asList("John Smith | Type Other. neighbour"), ui.rows());
        // T8 keeps the contact id in C16, with the mobile in C71 and the email in C67, so the
        // party stays linked to its phone book entry.
        assertEquals(contact + " +1 555 0100 john@example.com",
                TestHost.value("SELECT C16 || ' ' || C71 || ' ' || C67 FROM T8"));

        // lend him 100 from the dashboard's deal button
        ui.open(1);
        ui.activity.findViewById(R.id.deal_btn_vertical).performClick();
        TestHost.idle();
        ui.choose(R.id.account, "Wal");
        ui.choose(R.id.party, "John");
        ui.type(R.id.amount, "100");
        ui.fab();

        ui.open(1007);
        ui.tap("John Smith");
        assertTrue(ui.shown() instanceof PartyFragment);
        assertEquals("neighbour", ui.text(R.id.comment));
        ((ViewPager) ui.page().findViewById(R.id.viewpager)).setCurrentItem(2);
        TestHost.idle();
        List<String> settlement = settlementRows(ui);
        // Only the end of the row is asserted, so its leading text is not pinned down.
        assertTrue(settlement.get(0), settlement.get(0).endsWith(", I lend money 100.00 USD"));
        // Lending 100 leaves the balance at -100.00 USD; trim() drops any padding around the text.
        assertEquals("Balance -100.00 USD", settlement.get(1).trim());
        ui.menu(R.id.contact);
        Intent open = shadowOf(ui.activity).getNextStartedActivity();
        // The contact menu opens the phone book entry whose URI ends in the stored contact id.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact)), open.getData());

        RecyclerView list = ui.page().findViewById(R.id.item_list);
        // A long press on the first settlement row opens its deal, which still shows the amount
        // 100.
        list.getChildAt(0).performLongClick();
        TestHost.idle();
        assertTrue(ui.shown() instanceof DealFragment);
        assertEquals("100", ui.text(R.id.amount));

        // the party has a debt document, so the recycle bin keeps it
        ui.open(1007);
        ui.popup("John Smith", R.string.popup_delete);
        ui.trash();
        ui.clean();
        // Unlike the unused currency in CurrencyRatesTest, the party is kept and counted as
        // skipped.
        assertEquals("Recycle bin cleaned: 0 deleted, 1 skipped, 0 failed", ui.snackbar());
    }

    private static List<String> settlementRows(CatalogUi ui) {
        RecyclerView list = ui.page().findViewById(R.id.item_list);
        List<String> rows = new ArrayList<>();
        // Called only for its layout side effect; these rows are read through their main and
        // amount views, not the item_text and item_details pair that rows() collects.
        ui.rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.main)).getText() + " " + ((TextView) row.findViewById(R.id.amount)).getText());
        }
        return rows;
    }

    /** The device's phone book holds one contact (the Contacts provider is the host). */
    private static long phoneBookHolds(String name, String mobile, String work, String email, String address) {
        // Registers PhoneBook as the provider for ContactsContract.AUTHORITY, so the app's
        // resolver queries on contacts URIs reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The new contact's id is parsed from the URI insert returns, which PhoneBook builds by
        // appending the row id.
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, person));
        data(id, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE);
        data(id, Phone.CONTENT_ITEM_TYPE, work, Phone.TYPE_WORK);
        data(id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        data(id, StructuredPostal.CONTENT_ITEM_TYPE, address, StructuredPostal.TYPE_HOME);
        return id;
    }

    /**
     * DATA1 and DATA2 are the columns the CommonDataKinds classes use for the value and its type,
     * such as Phone.NUMBER and Phone.TYPE.
     */
    private static void data(long contact, String mime, String value, int type) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contact);
        row.put(ContactsContract.Data.MIMETYPE, mime);
        row.put(ContactsContract.Data.DATA1, value);
        row.put(ContactsContract.Data.DATA2, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** Contacts provider: the contacts and data tables the phone book keeps. */
    public static class PhoneBook extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) gives an in-memory database, so the phone book lasts
            // only as long as this provider instance.
            db = SQLiteDatabase.create(null);
            // The column names match the ContactsContract constants used in phoneBookHolds and
            // data(), so the app's projections and selections resolve against these tables.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
            return true;
        }

        /**
         * The first path segment names the table: a URI ending in /contacts goes to contacts and
         * one ending in /data goes to data. Any other first segment names a table that does not
         * exist here.
         */
        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order pass straight through, with no grouping
            // or having.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
