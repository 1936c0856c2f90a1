/*
 * Adds device contacts to the select box's suggestions and turns a picked contact into a row of
 * table T8. When a contact item is chosen, setEntityFromItem first looks for a T8 row whose C16
 * holds that contact id; if none exists it reads the contact's details through
 * ContactBox.fillContactDetails, which calls back into onContactPicked to insert the row and
 * select it. When the selection changes, a plus-prefixed number or an email-like name is written
 * into the selected row. Each write uses the shared MoneyDatabase instance inside its own
 * transaction.
 */
package com.beldetec.money.widget;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.util.AttributeSet;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extension of the SelectBox control to add support for adding new parties through contacts API.
 */

public class ContactSelectBox extends SelectBox implements ContactBox.ContactPickListener {
    /**
     * Constructor context, used for the permission check, the contacts content resolver and the
     * notices; when it is a MainActivity, notices go through that activity instead of a toast.
     */
    private final Context context2;

    public ContactSelectBox(Context context) {
        super(context);
        this.context2 = context;
    }

    public ContactSelectBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context2 = context;
    }

    public ContactSelectBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context2 = context;
    }

    /**
     * Receives the details gathered by ContactBox.fillContactDetails, inserts them as a new T8 row
     * and selects it through setEntityId. The contact id is stored in C16 so a later pick of the
     * same contact finds this row instead of inserting another.
     */
    @Override
    public void onContactPicked(long id, String contactId, String contactName, String mobile, String home, String work, String email, String address) {
        // Add this contact into the party DB.
        SQLiteDatabase db = MoneyDatabase.getInstance(getContext().getApplicationContext()).getWritableDatabase();
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached; otherwise the insert is rolled back.
        db.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("C8", contactName);
            // C25 gets the creation time in milliseconds since the epoch.
            cv.put("C25", System.currentTimeMillis());
            cv.put("C67", email);
            cv.put("C70", address);
            cv.put("C71", mobile);
            cv.put("C72", home);
            cv.put("C73", work);
            cv.put("C16", contactId);
            cv.put("L25", 0);
            cv.put("C17", false);
            // insert returns the id of the new row, which is selected below.
            long pid = db.insert("T8", null, cv);

            // Marked successful before the notice is shown, so the insert is still committed if a
            // later step in this block throws.
            db.setTransactionSuccessful();

            if (context2 == null || !(context2 instanceof MainActivity)) {
                BaseActivity.showCustomToast(context2, context2.getString(R.string.new_party_created), true, false);
            } else {
                ((MainActivity)context2).showNotice(context2.getString(R.string.new_party_created));
            }

            // select the newly created party
            setEntityId(pid);
        }catch (Exception ex) {
            // The error is shown and then rethrown wrapped in a RuntimeException; the finally
            // block still ends the transaction.
            BaseActivity.showCustomToast(context2, "ERROR: " +ex.getMessage(), true, false);
            throw new RuntimeException(ex);
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * An item with style 0 already holds a T8 row id and is selected directly. Any other style is
     * treated as a contact id. For example, picking contact 42 with no row whose C16 is '42' fills
     * the details and inserts one; picking 42 again then finds that row.
     */
    @Override
    protected void setEntityFromItem(EntityItem item) {
        if (item.style == 0) {
            setEntityId(item.id);
        } else {
            SQLiteDatabase db = MoneyDatabase.getInstance(getContext().getApplicationContext()).getReadableDatabase();
            // C16 is compared as a quoted string because onContactPicked stores the contact id as
            // text.
            Cursor cur = db.query("T8", null, "C16 = '" + item.id + "'", null, null, null, null);
            if(cur != null && cur.getCount() > 0) {
                // When several rows share the contact id, only the first is used.
                if (cur.moveToNext()) {
                    setEntityId(cur.getLong(cur.getColumnIndex("id")));
                    if(MainActivity.isDebugMode())MainActivity.toast(getContext().getApplicationContext(), "Picked up existing " + cur.getString(cur.getColumnIndex("C8")),true);
                }
            }else{
                // Simulate the pick callback to fill the contact.
                ContactBox.fillContactDetails(context2, this, item.id, item.name, 0);
            }

            // The cursor is closed whether or not a row was found.
            if (cur != null) cur.close();
        }
    }

    /**
     * Appends to the given list every contact whose display name contains the filter, each with
     * its contact id, its name and 1 as the third argument. Without the READ_CONTACTS permission
     * the list is left as it was.
     */
    @Override
    protected void onSuggestionsLoaded(String filter, ArrayList<EntityItem> items) {
        if (AppUtils.hasPermission(context2, Manifest.permission.READ_CONTACTS)) {

            // Get all matching contacts
            Cursor contactsCursor = context2.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%" + filter + "%'",
                    null, null);

            if (contactsCursor != null && contactsCursor.moveToFirst()) {
                do {
                    // Create a list item for each contact
                    items.add(new EntityItem(contactsCursor.getLong(0), contactsCursor.getString(1), 1));
                } while (contactsCursor.moveToNext());
            }

            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    @Override
    protected void onSelectionChanged() {
        String value = getEntityName();

        // Handle mobile number entry.
        Pattern pattern = Pattern.compile("^\\+[0-9]{1,12}");
        Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {

            SQLiteDatabase db = MoneyDatabase.getInstance(getContext().getApplicationContext()).getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("C71", value);
                db.update("T8", cv, " id = ? ", new String[]{String.valueOf(getEntityId())});
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                BaseActivity.showCustomToast(context2, "ERROR: " + ex.getMessage(), true, false);
                throw new RuntimeException(ex);
            } finally {
                db.endTransaction();
            }
        } else if (value.indexOf("@") > 0) {

            // Handle email entry.
            SQLiteDatabase db = MoneyDatabase.getInstance(getContext().getApplicationContext()).getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                cv.put("C67", value);
                db.update("T8", cv, " id = ? ", new String[]{String.valueOf(getEntityId())});
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                BaseActivity.showCustomToast(context2, "ERROR: " + ex.getMessage(), true, false);
                throw new RuntimeException(ex);
            } finally {
                db.endTransaction();
            }
        }
    }
}
