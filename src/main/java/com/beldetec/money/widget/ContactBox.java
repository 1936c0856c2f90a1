package com.beldetec.money.widget;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;

/**
 * TextBox with functionality specially tailored for displaying a list of contacts in a drop down.
 */

public class ContactBox extends AppCompatAutoCompleteTextView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Kept for the content resolver, string and animation resources, and the haptic call on the
     * hosting activity.
     */
    private final Context context;
    private ContactPickListener callback;
    private ContactSuggestionAdapter suggestionAdapter;
    private boolean errorShown = false;
    /**
     * True while text is changed from code (selection, restore, silent set), so the text watcher
     * does not start a contact search for that change.
     */
    private boolean updatingText = false;
    private EntityClearListener longClickListener;

    /**
     * Carries nothing beyond the parent state. Having its own type lets onRestoreInstanceState
     * recognise state saved by this view and suppress searching while restoring.
     */
    private static class ContactBoxSavedState extends BaseSavedState {

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<ContactBoxSavedState> CREATOR = new Parcelable.Creator<ContactBoxSavedState>() {
            public ContactBoxSavedState createFromParcel(Parcel in) {
                return new ContactBoxSavedState(in);
            }

            public ContactBoxSavedState[] newArray(int size) {
                return new ContactBoxSavedState[size];
            }
        };

        /**
         * Constructor called from {@link ContactBox#onSaveInstanceState()}
         */
        ContactBoxSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * private constructor for de-serialization
         */
        private ContactBoxSavedState(Parcel in) {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
        }
    }

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ContactBox(Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ContactBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        readAttributes(attrs);
        setupListeners();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply {@code R.attr.buttonStyle} for <var>defStyleAttr</var>; this
     * allows the theme's button style to modify all of the base view
     * attributes (in particular its background) as well as the Button class's
     * attributes.
     *
     * @param context      The Context the view is running in, through which it can
     *                     access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public ContactBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        readAttributes(attrs);
        setupListeners();
    }

    /**
     * Returns contact's phone details
     */
    private static ArrayList<String> queryPhoneNumbers(Context context, Long contactId, int type) {
        // Returns trimmed, non-blank numbers in cursor order. Gives an empty list when nothing
        // matches or the cursor is null. The cursor is closed in finally even if reading throws.
        ArrayList<String> phones = new ArrayList<>();
        Cursor phoneCursor = null;

        try {
            final ContentResolver contentResolver = context.getContentResolver();

            // Get phone numbers of the given type (a type of 0 matches any type)
            phoneCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                            + (type > 0 ? ContactsContract.CommonDataKinds.Phone.TYPE + "=" + type + " AND " : "")
                            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    new String[] { contactId.toString() }, null);

            if (phoneCursor != null && phoneCursor.moveToFirst()) {
                do {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (phoneNumber != null && !"".equals(phoneNumber.trim()))
                        phones.add(phoneNumber.trim());
                } while (phoneCursor.moveToNext());
            }
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        return phones;
    }

    /**
     * Calls the listener once, passing null for any detail that was not found. Spare mobile
     * numbers stand in for missing home and work numbers. With mobiles [A, B, C] and no home or
     * work numbers, the result is mobile A, home B and work C. With mobiles [A] only, home and
     * work are both null.
     */
    public static void fillContactDetails(final Context ctx, final ContactBox.ContactPickListener listener, final Long contactId, String displayName, final long entityId) {
        // query contacts DB and pass the details found to the listener.

        // query phone numbers
        ArrayList<String> mobiles = queryPhoneNumbers(ctx, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // index of the next spare mobile number, used when home or work numbers are missing
        int index = 1;
        ArrayList<String> homes = queryPhoneNumbers(ctx, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        ArrayList<String> works = queryPhoneNumbers(ctx, contactId, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

        // Mobile-type email addresses are preferred. The any-type query below runs only when none
        // are found.
        ArrayList<String> emails = queryEmailAddresses(ctx, contactId, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
        // a type of 0 matches addresses of any type
        ArrayList<String> addresses = queryPostalAddresses(ctx, contactId, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);

        String mobile;
        if (mobiles.size() > 0) {
            mobile = mobiles.get(0);
        } else {
            // With no mobiles at all, index is reset, but home and work cannot fall back to
            // mobiles either, since the list is empty.
            index = 0;
            mobile = null;
        }
        String home;
        if (homes.size() > 0) {
            home = homes.get(0);
        } else if (mobiles.size() > index) {
            home = mobiles.get(index);
            index++;
        } else {
            home = null;
        }
        // The work fallback uses the mobile after any that home has already taken. Index is not
        // advanced again because nothing reads it afterwards.
        String work = works.size() > 0 ? works.get(0) : (mobiles.size() > index ? mobiles.get(index) : null);
        String email;
        if (emails.size() > 0) {
            email = emails.get(0);
        } else {
            // fall back to an email address of any type
            ArrayList<String> anyEmails = queryEmailAddresses(ctx, contactId, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
            email = anyEmails.size() > 0 ? anyEmails.get(0) : null;
        }
        String address = addresses.size() > 0 ? addresses.get(0) : null;

        // Call back into the supplied listener to set the details
        listener.onContactPicked(entityId, contactId.toString(), displayName, mobile, home, work, email, address);
    }

    private static ArrayList<String> queryEmailAddresses(Context context, Long contactId, int type) {
        Cursor emailCursor = null;
        ArrayList<String> emails = new ArrayList<>();

        try {
            final ContentResolver contentResolver = context.getContentResolver();

            // Get email addresses of the given type (a type of 0 matches any type)
            emailCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.ADDRESS },
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                            + (type > 0 ? ContactsContract.CommonDataKinds.Email.TYPE + "=" + type + " AND " : "")
                            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                    new String[] { contactId.toString() }, null);

            if (emailCursor != null && emailCursor.moveToFirst()) {
                do {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    if (email != null && !"".equals(email.trim()))
                        emails.add(email.trim());
                } while (emailCursor.moveToNext());
            }
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
        return emails;
    }

    private static ArrayList<String> queryPostalAddresses(Context context, Long contactId, int type) {
        Cursor postalCursor = null;
        ArrayList<String> addresses = new ArrayList<>();

        try {
            final ContentResolver contentResolver = context.getContentResolver();
            postalCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
                    ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                            + (type > 0 ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE + "=" + type + " AND " : "")
                            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
                    new String[] { contactId.toString() }, null);

            if (postalCursor != null && postalCursor.moveToFirst()) {
                do {
                    String address = postalCursor.getString(postalCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    // Blank addresses are skipped, and kept addresses are stored as they are
                    // rather than trimmed.
                    if (address != null && !"".equals(address.trim()))
                        addresses.add(address);
                } while (postalCursor.moveToNext());
            }
        } finally {
            if (postalCursor != null) {
                postalCursor.close();
            }
        }
        return addresses;
    }

    private void readAttributes(AttributeSet attrs) {
    }

    /**
     * Capture selected suggestion
     */
    private void selectContact(Long id, String name) {
        // The flag is set before setText so the text change does not start a new search. Finally
        // clears it even if the callback throws.
        try {
            updatingText = true;

            // If callback is configured, fill the contact details
            if (callback != null) {
                // The contact queries and the callback run on this thread before the text is
                // shown. This view's id is passed as the entity id so the listener can tell which
                // box picked the contact.
                fillContactDetails(context, callback, id, name, getId());
            }

            setText(name);

            // move cursor to the end of the text
            setSelection(getTextValue().length());
        } finally {
            updatingText = false;
        }
    }

    /**
     * Show a list of suggestions
     */
    private void setSuggestions(ArrayList<ContactBox.ContactSuggestion> items) {

        // create and update dropdown
        ContactBox.ContactSuggestionAdapter suggestionAdapter = new ContactBox.ContactSuggestionAdapter(context, items);
        // Kept because the item listeners read suggestions by position from the current adapter.
        this.suggestionAdapter = suggestionAdapter;

        setAdapter(suggestionAdapter);
    }

    /**
     * Do the initialization of the various listeners we need
     */
    private void setupListeners() {

        /*
         * Tapping the right-hand drawable searches the contacts
         */
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Down and up inside the right-hand drawable area are both consumed, so the field
                // does not also handle them as a normal touch. The search runs once, on up. Index
                // 2 of getCompoundDrawables is the right drawable.
                if(event.getAction()==MotionEvent.ACTION_DOWN
                        || event.getAction()==MotionEvent.ACTION_UP){
                    if(event.getX()>=(v.getWidth()-((ContactBox)v).getCompoundDrawables()[2].getBounds().width())){

                        if(event.getAction()==MotionEvent.ACTION_UP){
                            searchContacts();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        setOnLongClickListener(this);

        /*
         * Search the contacts while the user types
         */
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Allow suggestions dropdown to display
                if (s.length() > 1 && canShowSuggestions() && !updatingText) {
                    searchContacts();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit removes the required-field error that validate set.
                if (errorShown)
                    setError(null);
                errorShown = false;
            }
        });

        /*
         * Setup listener for click, this selects the clicked suggestion
         */
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the list held by the adapter built in the latest
                // setSuggestions.
                ContactSuggestion suggestion = suggestionAdapter.getItems().get(position);
                selectContact(suggestion.contactId, suggestion.displayName);
            }
        });

        // listener for when a suggestion is selected from the dropdown
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ContactSuggestion suggestion = suggestionAdapter.getItems().get(position);
                selectContact(suggestion.contactId, suggestion.displayName);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Determines if suggestions should be shown
     *
     * @return true if suggestions can be shown
     */
    private boolean canShowSuggestions() {
        // isPerformingCompletion is true while the view replaces the text with a chosen
        // suggestion.
        return !isPerformingCompletion();
    }

    /**
     * Populates the suggestions
     */
    private void searchContacts() {

        // Haptic feedback is given only when hosted by MainActivity.
        if (context instanceof MainActivity)
            ((MainActivity)context).hapticFeedback(this);

        // lookup all matching contacts
        ArrayList<ContactSuggestion> items = new ArrayList<>();

        // Without READ_CONTACTS, or with empty text, the empty list still replaces the previous
        // suggestions and no dropdown is shown.
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS) && !"".equals(getTextValue())) {

            Cursor cursor = null;

            try {
                final ContentResolver contentResolver = context.getContentResolver();
                // getTextValueForQuery doubles single quotes, so the typed name stays inside the
                // quoted LIKE literal.
                cursor = contentResolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                        ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%" + getTextValueForQuery() + "%'",
                        null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Columns are read by position: 0 is _ID and 1 is DISPLAY_NAME, matching
                        // the projection order above. Reordering the projection breaks this.
                        items.add(new ContactSuggestion(cursor.getLong(0), cursor.getString(1)));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // A new adapter is built on every search.
        setSuggestions(items);

        if (items.size() > 0)
            showDropDown();
    }

    private void showRequiredError() {
        setError(context.getString(R.string.required_field_error));
    }

    private void shakeField() {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        startAnimation(shake);
    }

    /**
     * Validation method
     *
     * @return boolean value whether validation passed or failed
     */
    public boolean validate() {

        // Whitespace-only text counts as empty.
        if (this.getText().toString().trim().length() == 0) {
            showRequiredError();
            shakeField();
            // Remembered so the next edit clears the error in afterTextChanged.
            errorShown = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the current text of the field
     */
    public String getTextValue() {
        return this.getText().toString();
    }

    /**
     * @return the current text with single quotes escaped for use inside an SQL string literal
     */
    public String getTextValueForQuery() {
        // For example, O'Brien becomes O''Brien.
        String contactName = this.getText().toString().replaceAll("'", "''");
        return contactName;
    }

    public void onClick(View view) {
    }

    public boolean onLongClick(View view) {
        // The silent set keeps clearing from starting a search. The listener then gets this view's
        // id.
        setTextSilently("");

        if (longClickListener != null)
            longClickListener.onEntityCleared(getId());

        // Returning true consumes the long press.
        return true;
    }

    /**
     * Keeps its own reference to the list passed to ArrayAdapter, so getItems and getCount see the
     * same list the adapter shows.
     */
    public static class ContactSuggestionAdapter extends ArrayAdapter {
        private ArrayList<ContactSuggestion> items = new ArrayList<>();

        public ContactSuggestionAdapter(Context context, ArrayList<ContactSuggestion> items) {
            super(context, android.R.layout.simple_dropdown_item_1line, items);
            this.items = items;
        }

        public ContactSuggestion getItemAt(int position) {
            return items.get(position);
        }

        public ArrayList<ContactSuggestion> getItems() {
            // Replaces a null list with an empty one so callers can index without a null check.
            if (this.items == null) this.items = new ArrayList<>();
            return this.items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return this.getItemAt(i);
        }
    }

    /**
     * toString gives the display name. ArrayAdapter shows this in the one-line row, and the
     * default completion writes it into the field.
     */
    public class ContactSuggestion {
        public final Long contactId;
        public final String displayName;

        public ContactSuggestion(Long contactId, String displayName) {
            this.contactId = contactId;
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Callback interface to pick up the selected contact.
     */
    public interface ContactPickListener {
        void onContactPicked(long id, String contactId, String contactName, String mobile, String home, String work, String email, String address);
    }

    /**
     * Callback interface to notify of cleared entity.
     */
    public interface EntityClearListener {
        void onEntityCleared(long id);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class goes straight to the parent.
        if (!(state instanceof ContactBox.ContactBoxSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ContactBox.ContactBoxSavedState ss = (ContactBox.ContactBoxSavedState) state;

        // Restoring the parent state may set the text. The flag keeps that from starting a search,
        // and finally clears it even if the restore throws.
        updatingText = true;

        try {
            //begin boilerplate code so parent classes can restore their state
            super.onRestoreInstanceState(ss.getSuperState());
        } finally {
            updatingText = false;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ContactBox.ContactBoxSavedState ss = new ContactBox.ContactBoxSavedState(superState);

        return ss;
    }

    /**
     * Set the callback to get the contact details.
     */
    public void setCallback(ContactBox.ContactPickListener callback) {
        this.callback = callback;
    }

    /**
     * Set the long press listener into the textbox.
     */
    public void setLongClickListener(ContactBox.EntityClearListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * set the text silently (without invoking listeners).
     */
    public void setTextSilently(String val) {
        // Text watchers still run, for example to clear an error. Only the contact search is
        // skipped while the flag is set.
        updatingText = true;
        setText(val);
        updatingText = false;
    }
}
