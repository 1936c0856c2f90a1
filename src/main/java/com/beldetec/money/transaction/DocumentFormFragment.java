/*
 * Backs every document edit form with one shared load, save and posting cycle, and subclasses fill
 * in its hooks. loadForm picks the row id, base id or source id from the fragment arguments and
 * fills the common fields, while save writes them in one transaction around onBeforeSave and
 * onAfterSave and then hands off to afterSaveRecord and markForSync. The arguments Bundle is the
 * shared state that carries the row id and flags between applyRecord, loadForm, save and
 * checkFormChanged. setTableName must be called before any load or save. Static and protected
 * helpers write child rows to T23 and T21 and keep running month totals in T22 and T20.
 */
package com.beldetec.money.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseEditFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.Repetition;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.ClickSpanMovement;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.DateTimePickerDialog;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TextBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Base fragment for all document form modules.
 *
 * Loads and saves the document record and keeps the document rows
 * and the monthly balance ledgers up to date.
 */
public abstract class DocumentFormFragment extends BaseEditFragment {

	/**
	 * When true, markForSync and revokeConfirmation leave C25 unchanged. save still stamps C25 on
	 * every write.
	 */
	private boolean skipTimestamp = false;
	/**
	 * When true, onResume skips its automatic loadForm call. Visibility changes still reload
	 * through onHiddenChanged.
	 */
	private boolean skipAutoLoad= false;

    /**
     * Read by queryRecord, save, markForSync, isConfirmed and revokeConfirmation. It stays null
     * until setTableName is called.
     */
    private String tableName;

    /**
     * Second choice of context in insertDocumentItem, used when getActivity() returns null.
     */
    protected MainActivity mainActivity;

    /**
     * Shorthand that passes includeCurrent as true.
     */
    public static BigDecimal getBalance(Long opDate, Long currencyId, Long accountId) {
        return getBalance(opDate, currencyId, accountId, true);
    }

    /**
     * Returns the L10 total of the first result row of buildPeriodTotals, in money units, for the
     * span from the start of opDate's month up to opDate. A null date, currency or account, a null
     * cursor or an empty result each give BigDecimal.ZERO, so callers cannot tell "no data" apart
     * from a real zero.
     */
    public static BigDecimal getBalance(Long opDate, Long currencyId, Long accountId, boolean includeCurrent) {
        if (accountId != null && currencyId != null && opDate != null) {
            // For example, an opDate in the middle of a month becomes that month's first instant
            // here, and the query covers only that part of the month.
            Long startOfMonth = AppUtils.startOfMonth(opDate);
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase()
                    .rawQuery(ReportQueries.buildPeriodTotals(startOfMonth, opDate, currencyId, accountId, includeCurrent), new String[0]);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first row is read. The stored value is in cents and fromCents turns
                    // it back into a decimal amount.
                    BigDecimal balance = MoneyFormat.fromCents(cursor.getLong(cursor.getColumnIndex("L10")));
                    cursor.close();
                    return balance;
                }
                cursor.close();
            }
            return BigDecimal.ZERO;
        }
        return BigDecimal.ZERO;
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Last fallback context for insertDocumentItem when there is neither an activity nor a
     * mainActivity.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setSkipAutoLoad(boolean skipAutoLoad) {
        this.skipAutoLoad = skipAutoLoad;
    }

    public void setSkipTimestamp(boolean skipTimestamp) {
        this.skipTimestamp = skipTimestamp;
    }

    /**
     * save calls this only when finish is true, together with the date check. Subclasses override
     * it to veto a save, and here it always allows one.
     */
    protected boolean isSaveAllowed() {
        return true;
    }

    /**
     * Set through setContext. It is read only when getActivity() and mainActivity are both null.
     */
    protected Context context;


    /**
     * Returns true when argument B1 is missing or 0, meaning the form has no stored row yet. It
     * expects getArguments() to be non-null. prefillFromLastRecord uses it to limit prefill to new
     * forms.
     */
    protected boolean attachHelper() {
        Bundle passedData = getArguments();
        long passedRecord = passedData.getLong("B1",0);
        boolean newRecord= (passedRecord == 0);
        return newRecord;
    }

    /**
     * Compares the form with the state stored on load; if it changed,
     * notifies the user once and returns true.
     */
    public boolean checkFormChanged() {
        // B57 holds the snapshot that loadForm took of the filled form. If it is absent or empty,
        // either nothing was loaded or a change was already reported, and the result is false.
        Bundle args = getArguments();
        if (args != null) {
            String savedState = args.getString("B57", null);
            if (!TextUtils.isEmpty(savedState)) {
                // The same hashViewValues call as in loadForm, so equal strings mean no field
                // differs from the loaded state.
                if (savedState.equals(hashViewValues(getView(), ""))) {
                    return false;
                }
                getMainActivity().showNotice(getString(R.string.form_data_changed));
                // Blanking the snapshot makes later calls return false until loadForm stores a new
                // one. A first call after an edit returns true, and a second call returns false.
                args.putString("B57", "");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the database table name for this module.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String name) {
        this.tableName = name;
    }

    /** Toggle visibility of in-place SmartBox party selector. */
    protected void togglePartySmartBox() {
        // Opening puts focus and the cursor at the end of the party field and toggles the
        // keyboard. Closing may clear the chosen entity, then hides the keyboard. The party view
        // must be a SelectBox for the cast on close.
        View v = getView();
        // Its current visibility decides the direction: VISIBLE means close, anything else means
        // open.
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.party_smart_box);
        EditText partySelectBox = (EditText) v.findViewById(R.id.party);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            partySelectBox.setFocusableInTouchMode(true);
            partySelectBox.setFocusable(true);
            partySelectBox.requestFocus();
            partySelectBox.setSelection(partySelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear)
            ((SelectBox)partySelectBox).clearEntity();
            hideKeyboard();
        }
    }

    /** Toggle visibility of in-place SmartBox tax selector. */
    protected void toggleTaxSmartBox() {
        // Works like the party toggle, and it also shows or hides tax_amount_smart_box together
        // with the tax box.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.tax_smart_box);
        EditText taxSelectBox = (EditText) v.findViewById(R.id.tax);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        // The amount box takes the state the tax box is switched to, whatever its own state was,
        // so the two stay in step after each call.
        v.findViewById(R.id.tax_amount_smart_box)
                .setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            taxSelectBox.setFocusableInTouchMode(true);
            taxSelectBox.setFocusable(true);
            taxSelectBox.requestFocus();
            taxSelectBox.setSelection(taxSelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear)
            ((SelectBox)taxSelectBox).clearEntity();
            hideKeyboard();
        }
    }

    /** Toggle visibility of in-place SmartBox project/budget selector. */
    protected void toggleProjectSmartBox() {
        // Same open and close cycle as the party toggle, applied to the project field.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.project_smart_box);
        EditText projectSelectBox = (EditText) v.findViewById(R.id.project);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            projectSelectBox.setFocusableInTouchMode(true);
            projectSelectBox.setFocusable(true);
            projectSelectBox.requestFocus();
            projectSelectBox.setSelection(projectSelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear)
            ((SelectBox)projectSelectBox).clearEntity();
            hideKeyboard();
        }
    }

    /** Toggle visibility of in-place SmartBox account selector. */
    protected void toggleAccountSmartBox() {
        // Same open and close cycle as the party toggle, applied to the account field.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.account_smart_box);
        EditText accountSelectBox = (EditText) v.findViewById(R.id.account);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            accountSelectBox.setFocusableInTouchMode(true);
            accountSelectBox.setFocusable(true);
            accountSelectBox.requestFocus();
            accountSelectBox.setSelection(accountSelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear)
            ((SelectBox)accountSelectBox).clearEntity();
            hideKeyboard();
        }
    }

    /** Toggle visibility of in-place SmartBox comment selector. */
    protected void toggleCommentSmartBox() {
        // Same open cycle as the other toggles. On close the clearing depends on the widget class,
        // because the comment field may be a TextBox or a CommentBox rather than a SelectBox.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.comment_smart_box);
        EditText commentSelectBox = (EditText) v.findViewById(R.id.comment);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            commentSelectBox.setFocusableInTouchMode(true);
            commentSelectBox.setFocusable(true);
            commentSelectBox.requestFocus();
            commentSelectBox.setSelection(commentSelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear) {
                // Any other EditText subclass is left untouched even when I25 is true.
                if (commentSelectBox instanceof TextBox) {
                    ((TextBox) commentSelectBox).clear();
                }else if (commentSelectBox instanceof  CommentBox) {
                    ((CommentBox) commentSelectBox).clearText();
                }
            }
            hideKeyboard();
        }
    }

    /** Toggle visibility of in-place SmartBox category selector. */
    protected void toggleCategorySmartBox() {
        // Same open and close cycle as the party toggle, applied to the category field.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.category_smart_box);
        EditText categorySelectBox = (EditText) v.findViewById(R.id.category);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            categorySelectBox.setFocusableInTouchMode(true);
            categorySelectBox.setFocusable(true);
            categorySelectBox.requestFocus();
            categorySelectBox.setSelection(categorySelectBox.getText().length());
            toggleKeyboard();
        } else {
            // Очистка при закрытии (I25)
            Boolean aClear = BaseActivity.getDefaultPrefs().getBoolean("I25", true);
            if(aClear)
            ((SelectBox)categorySelectBox).clearEntity();
            hideKeyboard();
        }
    }

    /** Toggle visibility of return date SmartBox. */
    protected void toggleReturnDateSmartBox() {
        // Toggles the return date box and notify_on_return_smart_box together. Opening only
        // requests focus on the container and does not show the keyboard.
        View v = getView();
        LinearLayout smartBox = (LinearLayout) v.findViewById(R.id.return_date_smart_box);
        boolean isVisible = smartBox.getVisibility() == View.VISIBLE;
        smartBox.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.notify_on_return_smart_box)
         .setVisibility(isVisible ? View.GONE : View.VISIBLE);
        if (!isVisible) {
            smartBox.requestFocus();
        } else {
            hideKeyboard();
        }
    }

    /**
     * Goes through queryRecord, so a subclass that overrides queryRecord changes what loadForm
     * binds.
     */
    protected Cursor loadCursor(long rowId) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return queryRecord(db, rowId);
    }

    /**
     * Builds a single-row query for baseId that returns every column of the given table plus the
     * C8 value of each referenced row under a fixed alias. LEFT JOINs keep the row when a
     * reference is null or dangling, and the alias is then null. The tableName parameter shadows
     * the field of the same name.
     */
    protected Cursor buildJoinedQuery(long baseId, String tableName) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.* ");

        query.append(",pp.").append("C8").append(" AS ").append("M7");
        query.append(",b.").append("C8").append(" AS ").append("C47");

        query.append(",c.").append("C8").append(" AS ").append("C82");
        query.append(",d.").append("C8").append(" AS ").append("C76");

        query.append(",prj.").append("C8").append(" AS ").append("C45");
        query.append(",cat.").append("C8").append(" AS ").append("C27");

        // T18 rows carry their own L52 and L50 references, so L53 and L51 come from separate
        // joins.
        if ("T18".equals(tableName)) {
            query.append(",q.").append("C8").append(" AS ").append("L53");
            query.append(",p.").append("C8").append(" AS ").append("L51");
        } else {
            // For any other table, L51 repeats the C8 of the b join on C46 and L49 is the constant
            // '0'. That way binding code finds the same column names in both cases.
            query.append(",b.").append("C8").append(" AS ").append("L51");
            query.append(",e.").append("C8").append(" AS ").append("L53");
            query.append(", '0' AS ").append("L49");
        }

        // The table name is concatenated into the SQL, so it has to be a table name the code
        // itself chose.
        query.append(" FROM ").append(tableName).append(" a ");
        query.append(" LEFT JOIN ").append("T4").append(" b ON a.")
                .append("C46").append(" = b.").append("id");

        query.append(" LEFT JOIN ").append("T2").append(" c ON a.")
                .append("C80").append(" = c.").append("id");
        query.append(" LEFT JOIN ").append("T2").append(" d ON a.")
                .append("C75").append(" = d.").append("id");

        if ("T18".equals(tableName)) {
            query.append(" LEFT JOIN ").append("T6").append(" q ON a.")
                    .append("L52").append(" = q.").append("id");
            query.append(" LEFT JOIN ").append("T4").append(" p ON a.")
                    .append("L50").append(" = p.").append("id");
        } else {
            query.append(" LEFT JOIN ").append("T6").append(" e ON a.")
                    .append("L52").append(" = e.").append("id");
        }

        query.append(" LEFT JOIN ").append("T32").append(" pp ON a.")
                .append("L71").append(" = pp.").append("id");

        query.append(" LEFT JOIN ").append("T24").append(" prj ON a.")
                .append("C42").append(" = prj.").append("id");

        query.append(" LEFT JOIN ").append("T6").append(" cat ON a.")
                .append("C26").append(" = cat.").append("id");

        // The id is compared as a quoted literal, and the query returns at most the rows with that
        // id.
        query.append(" WHERE a.").append("id").append(" = '").append(baseId).append("'");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(query.toString(), new String[]{});
    }

    /**
     * The table comes from getTableName(), so setTableName must be called before loading.
     */
    protected Cursor queryRecord(SQLiteDatabase database, long rowId) {
        return database.query(
                getTableName(), null, "id = '" + rowId + "'",
                null, null, null, null
        );
    }

    /**
     * save calls this after its transaction commits, and only when screenMode is 0, finish is true
     * and the form is not in document mode. It runs before afterSaveRecord.
     */
    protected void onRecordChanged(long rowId, boolean isNew) {
    }

    /**
     * Runs inside save's transaction before the insert or update. Subclasses add their own columns
     * to values here, and isNew is true when B1 was not positive.
     */
    protected void onBeforeSave(ContentValues values, boolean isNew) {
    }

    /**
     * Runs in the same transaction right after the write, with the final row id. Any exception
     * rolls back the whole save and is rethrown as a RuntimeException.
     */
    protected void onAfterSave(SQLiteDatabase db, long rowId, boolean isNew) {
    }

    /**
     * revokeConfirmation calls this inside its write transaction while the row still has L22 = 1.
     * The cursor sits on the stored row, so the old values can be read before they are changed.
     */
    protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long rowId) {
    }

	/**
	 * Deletes every T23 row whose L7 and L8 match the document id and parent table, the same pair
	 * insertDocumentItem writes. It also raises the dashboard's payment refresh flag.
	 */
	protected void deleteDocumentRows(SQLiteDatabase db, String parentTable, Long docId){
        db.execSQL("DELETE FROM T23 WHERE L7 = '" + docId + "' AND L8 = '" + parentTable + "' ");
        DashboardFragment.refreshPayments = true;
    }

    /**
     * Inserts one T23 row for a document, storing all amounts as cents. A null baseAmount is
     * converted from amount into the K6 currency. A null baseAmount2 is filled only when K54 is
     * set, and M25 is left out entirely when it stays null.
     */
    protected void insertDocumentItem(SQLiteDatabase db, String parentTable, Long docId, BigDecimal amount, Long currencyId, Long accountId, Long opDate,
                                      Long categoryId,Long partyId,String comment,Long projectId, BigDecimal baseAmount, Long planPurposeId, BigDecimal baseAmount2){

        // Prefers the live activity, then mainActivity, then the context field. One of them must
        // be set, or reading the preferences fails.
        Context context = getActivity() == null ? this.mainActivity == null ? this.context : this.mainActivity : getActivity();
        SharedPreferences pref = context.getSharedPreferences("K1", Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = pref.getAll();
        // A missing key gives null. A value stored as anything but a long fails the cast with a
        // ClassCastException.
        Long baseCurrencyId = (Long) prefsMap.get("K6");
        if (baseAmount == null) {
            baseAmount = convertAmount(opDate, amount, currencyId, baseCurrencyId, null, BigDecimal.ONE);
        }

        if (baseAmount2 == null) {
            Long semiCurrencyId = (Long) prefsMap.get("K54");
            if (semiCurrencyId != null) {
                // When both preference ids are the same currency, the first result is reused
                // instead of converting twice.
                if (semiCurrencyId.equals(baseCurrencyId)) baseAmount2 = baseAmount;
                else
                baseAmount2 = convertAmount(opDate, amount, currencyId, semiCurrencyId, null, null);
            }
        }

        ContentValues docValues = new ContentValues();
        docValues.put("L7", docId);
        docValues.put("L8", parentTable);
        docValues.put("C46", currencyId);
        docValues.put("C75", accountId);
        docValues.put("L71", planPurposeId);
        docValues.put("C83", partyId);
        docValues.put("C42",projectId);
        docValues.put("C26",categoryId);
        docValues.put("C74",comment);
        // The stored value is in cents, for example 12.34 becomes 1234. getBalance and the ledger
        // code read it back with fromCents.
        docValues.put("L10", MoneyFormat.toCents(amount));
        docValues.put("L18", MoneyFormat.toCents(baseAmount));
        if (baseAmount2 != null)
        docValues.put("M25", MoneyFormat.toCents(baseAmount2));
        docValues.put("L4", opDate);
        db.insert("T23", null, docValues);

        // Static flag that DashboardFragment reads, so payment data is reloaded the next time it
        // is shown.
        DashboardFragment.refreshPayments = true;
    }

    /**
     * Adds amount to the running total of one account and currency for opDate's month, and to
     * every later month. Each T22 row holds the cumulative total up to its month. For example,
     * with Jan 100 and Mar 150, posting 20 in Feb creates Feb 120 and makes Mar 170. It opens no
     * transaction of its own, and a negative amount reverses an earlier posting.
     */
    protected void adjustBalanceLedger(SQLiteDatabase db, BigDecimal amount, Long currencyId, Long accountId, Long opDate){

        Long startOfMonth = AppUtils.startOfMonth(opDate);

        String queryTrack = "SELECT * FROM T22 WHERE C75 = '"+accountId+"' AND C46 = '"+currencyId+"' AND L4 = '"+startOfMonth+"' ";
        Cursor cursorTrack = db.rawQuery(queryTrack, new String[]{});
        try {
            // An existing row for the month only needs the amount added.
            if (cursorTrack != null && cursorTrack.getCount() != 0) {
                cursorTrack.moveToFirst();
                long daId = cursorTrack.getLong(cursorTrack.getColumnIndex("id"));
                BigDecimal baseAmount = MoneyFormat.fromCents(cursorTrack.getLong(cursorTrack.getColumnIndex("L10")));
                baseAmount = baseAmount.add(amount);

                ContentValues docValues = new ContentValues();
                docValues.put("L10", MoneyFormat.toCents(baseAmount));
                db.update("T22", docValues, " id = ? ", new String[]{String.valueOf(daId)});

            } else {
                // A new month starts from the nearest earlier month's total. ORDER BY L4 DESC
                // LIMIT 1 picks that month even when there are gaps.
                String queryTrack2 = "SELECT * FROM T22 WHERE C75 = '"+accountId+"' AND C46 = '"+currencyId+"' AND L4 < '"+startOfMonth+"' ORDER BY L4  DESC LIMIT 1 ";
                Cursor cursorTrack2 = db.rawQuery(queryTrack2, new String[]{});
                // With no earlier month, the new row holds just this amount.
                BigDecimal baseAmount = amount;

                if (cursorTrack2 != null) {
                    try {
                        if (cursorTrack2.getCount() > 0) {
                            cursorTrack2.moveToFirst();
                            baseAmount = MoneyFormat.fromCents(cursorTrack2.getLong(cursorTrack2.getColumnIndex("L10"))).add(amount);
                        }
                    } finally {
                        cursorTrack2.close();
                    }
                }

                ContentValues docValues = new ContentValues();
                docValues.put("C46", currencyId);
                docValues.put("C75", accountId);
                docValues.put("L10", MoneyFormat.toCents(baseAmount));
                docValues.put("L4", startOfMonth);
                db.insert("T22", null, docValues);
            }
        } finally {
            if (cursorTrack != null) { cursorTrack.close(); }
        }

        // Shift the following months by the same amount
        queryTrack = "SELECT * FROM T22 WHERE C75 = '"+accountId+"' AND C46 = '"+currencyId+"' AND L4 > '"+startOfMonth+"' ";
        // Uses strict greater-than, so the month just updated or inserted is not shifted a second
        // time.
        cursorTrack = db.rawQuery(queryTrack, new String[]{});
        if (cursorTrack != null) {
            try {
                if (cursorTrack.getCount() > 0) {
                    // The cursor starts before the first row, so moveToNext visits every later
                    // month, including the first one.
                    while(cursorTrack.moveToNext()) {
                        long daId = cursorTrack.getLong(cursorTrack.getColumnIndex("id"));
                        BigDecimal baseAmount = MoneyFormat.fromCents(cursorTrack.getLong(cursorTrack.getColumnIndex("L10")));
                        baseAmount = baseAmount.add(amount);

                        ContentValues docValues = new ContentValues();
                        docValues.put("L10", MoneyFormat.toCents(baseAmount));
                        db.update("T22", docValues, " id = ? ", new String[]{String.valueOf(daId)});
                    }
                }
            } finally {
                cursorTrack.close();
            }
        }
    }


    /**
     * loadForm calls this when B1 is 0 and B19 is positive, after clearValue has run. The base
     * version ignores the id and only runs onFieldsInitialized.
     */
    protected void onViewReady(View contentView, long defaultRecordId) {
        onFieldsInitialized(contentView);
    }

    /**
     * loadForm calls this with the cursor on the stored row after the date and comment are set.
     * The cursor is closed right after the call, so it must not be kept.
     */
    protected void onBindFields(View contentView, Cursor cursor, long rowId) { }


    /**
     * In one write transaction, runs onRecordSaved and then sets L22 to 1, C24 to 0 and, unless
     * skipTimestamp is set, C25 to now on the record. A failure shows the message, rolls
     * everything back and is rethrown. save writes L22 = 0 first and only this step sets it to 1,
     * so isConfirmed turns true here.
     */
    public void markForSync(MoneyDatabase db, long recordId, boolean newRecord) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            onRecordSaved(database, recordId, newRecord);

            ContentValues markValues = new ContentValues();
            markValues.put("L22", 1);
            markValues.put("C24", 0);
            if (!skipTimestamp) markValues.put("C25", System.currentTimeMillis());
            database.update(getTableName(), markValues, " id = ? ", new String[]{String.valueOf(recordId)});
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            showError("ERROR: " + ex.getMessage());
            throw new RuntimeException(ex);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Copies the record's fields into the fragment arguments that loadForm and save read. A null
     * value, or a number that is zero or negative, removes the key, so nothing from an earlier
     * record survives. B51 is always dropped.
     */
    @Override
    public void applyRecord(MoneyRecord moneyRecord) {
        if (moneyRecord != null) {
            Bundle extras = getArguments();
            if (extras == null) {
                extras = new Bundle();
                // Creates the Bundle on first use, so later getArguments() calls in save and
                // loadForm find one.
                setArguments(extras);
            }

            if (moneyRecord.id != null)
                extras.putLong("B1", moneyRecord.id);
            else extras.remove("B1");

            if (moneyRecord.isSynced != null)
                extras.putBoolean("B3", moneyRecord.isSynced);
            else extras.remove("B3");

            if (moneyRecord.guid != null)
                extras.putString("B49", moneyRecord.guid);
            else extras.remove("B49");

            // The numeric fields count as present only when positive, so 0 clears them just as
            // null clears the object fields.
            if (moneyRecord.created > 0)
                extras.putLong("B56", moneyRecord.created);
            else extras.remove("B56");

            if (moneyRecord.amount > 0)
                extras.putLong("B19", moneyRecord.amount);
            else extras.remove("B19");

            if (moneyRecord.updated > 0)
                extras.putLong("B18", moneyRecord.updated);
            else extras.remove("B18");

            if (moneyRecord.label != null)
                extras.putString("B20", moneyRecord.label);
            else extras.remove("B20");

            if (moneyRecord.sourceId > 0)
                extras.putLong("B21", moneyRecord.sourceId);
            else extras.remove("B21");

            if (moneyRecord.note != null)
                extras.putString("B22", moneyRecord.note);
            else extras.remove("B22");

            if (moneyRecord.purseId > 0)
                extras.putLong("B23", moneyRecord.purseId);
            else extras.remove("B23");

            if (moneyRecord.payee != null)
                extras.putString("B24", moneyRecord.payee);
            else extras.remove("B24");

            if (moneyRecord.isDeleted != null)
                extras.putBoolean("B25", moneyRecord.isDeleted);
            else extras.remove("B25");

            if (extras.getBundle("B51") != null)
                extras.remove("B51");
        }
    }

        /**
         * finish false skips validation and keeps the saved row unconfirmed. details true keeps
         * the form open for another entry. Otherwise the form closes unless the activity keeps it
         * open.
         */
        @Override
        protected void save (boolean finish, boolean details){
            hideKeyboard();
            View contentView = getView();
            // Without a view there are no fields to read, so nothing is saved.
            if (contentView == null) return;

            DateTimeBox dateBox = (DateTimeBox) contentView.findViewById(R.id.doc_date);
            // With finish false the check always passes, even with an invalid date. With finish
            // true both the date box and isSaveAllowed must agree.
            boolean checkSucceed = finish == false || (dateBox.isValid() && isSaveAllowed());

            if (checkSucceed) {

                long rowId = 0;
                if (getArguments() != null) rowId = getArguments().getLong("B1");

                int screenMode = 0;
                // B26 and B50 choose the path: only screenMode 0 without document mode reaches
                // onRecordChanged and afterSaveRecord.
                if (getArguments() != null) screenMode = getArguments().getInt("B26");
                boolean isDoc = false;
                if ((getArguments() != null) && getArguments().getBoolean("B50", false))
                    isDoc = true;

                // An existing row is unconfirmed first, so onCursorLoaded can still see its old
                // values before this save overwrites them.
                if (rowId > 0 && ((screenMode == 0) || isDoc))
                    revokeConfirmation(rowId);

                long baseRowId = 0;
                // A positive B19 is stored as C43 in the saved row.
                if (getArguments() != null) baseRowId = getArguments().getLong("B19", 0);

                SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
                database.beginTransaction();
                boolean isNew;
                try {
                    ContentValues saveValues = new ContentValues();
                    saveValues.put("C96", dateBox.getTime());
                    // Every write stores L22 as 0. Only markForSync sets it back to 1, and only on
                    // the finishing path.
                    saveValues.put("L22", 0);

                    if (isDoc) {
                        saveValues.put("C24", 1);

                        // These five tables also get an empty L54 when saved in document mode.
                        if ("T9".equals(getTableName()) || "T10".equals(getTableName()) || "T14".equals(getTableName()) || "T18".equals(getTableName()) || "T19".equals(getTableName()))
                            saveValues.put("L54", "");

                    }
                    saveValues.put("C25", System.currentTimeMillis());
                    // The comment is trimmed, so a comment of only spaces is stored as an empty
                    // string.
                    saveValues.put("L23", ((EditText) (contentView.findViewById(R.id.comment))).getText().toString().trim());
                    if (baseRowId > 0) saveValues.put("C43", baseRowId);

                    // isNew is true whenever B1 was 0 or missing.
                    isNew = (rowId > 0) == false;

                    onBeforeSave(saveValues, isNew);

                    if (rowId == 0) {
                        // The id returned by insert replaces 0, so onAfterSave and the later hooks
                        // get the new row id.
                        rowId = database.insert(getTableName(), null, saveValues);
                    } else {

                        database.update(getTableName(), saveValues, " id = ? ", new String[]{String.valueOf(rowId)});
                    }

                    onAfterSave(database, rowId, isNew);

                    database.setTransactionSuccessful();
                } catch (Exception ex) {
                    showError("ERROR: " + ex.getMessage());
                    throw new RuntimeException(ex);
                } finally {
                    database.endTransaction();
                }
                // Runs after commit, so onRecordChanged and markForSync see the saved row and
                // markForSync opens its own transaction.
                if (screenMode == 0 && finish && isDoc == false) {
                    onRecordChanged(rowId, isNew);
                    afterSaveRecord(rowId, isNew);
                }

                if (details) {
                    // Dropping B1 and B3 makes the next save insert a new row instead of updating
                    // this one.
                    getArguments().remove("B1");
                    getArguments().remove("B3");

                    if (getView() != null) {
                        DateTimeBox dtBox = (DateTimeBox) this.getView().findViewById(R.id.doc_date);
                        if (dtBox != null) {
                            // The date is reset to now for the next entry. The other fields keep
                            // their values.
                            dtBox.setTimeAndRefresh(System.currentTimeMillis());
                        }
                    }

                    if (fabMenu != null) fabMenu.close(true);
                    showMessage(getString(R.string.action_saved));
                } else if (getMainActivity().keepsFormOpen() == false) {
                    getMainActivity().closeForm();
                }
            }
        }

        /**
         * Only for a new form with a valid party and preference I28 on, which defaults to off.
         * Finds the newest row in tableName2 with L22 = '1' for the same party and copies its
         * account, category, project and C46 entity into the form. It returns true whenever such a
         * row exists, even if none of its ids were copied.
         */
        protected boolean prefillFromLastRecord(SelectBox partySelectBox, View v, String tableName2) {
            boolean filled = false;
            boolean isNewRecord = attachHelper();
            if (isNewRecord && partySelectBox.hasValidEntity()) {
                boolean fillLastRecord = BaseActivity.getDefaultPrefs().getBoolean("I28", false);
                if (fillLastRecord) {
                    String party = String.valueOf(partySelectBox.getEntityId());
                    SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
                    String query = "SELECT a.* ," +
                            "b.C8 AS C47," +
                            "c.C8 AS C27," +
                            "x.C8 AS C76," +
                            " d.C8 AS C45" +
                            " FROM " + tableName2 + " a " +
                            " LEFT JOIN T4 b ON a.C46 = b.id" +
                            " LEFT JOIN T6 c ON a.C26 = c.id" +
                            " LEFT JOIN T2 x ON a.C75 = x.id" +
                            " LEFT JOIN T24 d ON a.C42 = d.id" +
                            " WHERE a.L22 = '1'" +
                            " AND a.C83 = '" + party + "'  " +
                            "ORDER BY C96 DESC LIMIT 1";
                    Cursor cursor = db.rawQuery(query, new String[]{});
                    if (cursor != null){
                        if (cursor.getCount() > 0) {
                            filled = true;
                            cursor.moveToFirst();
                            long accountId = cursor.getLong(cursor.getColumnIndex("C75"));
                            // Ids that are not positive are skipped, so an empty reference does
                            // not replace what the form already shows.
                            if (accountId > 0) {
                                SelectBox accountSelectBox = (SelectBox) getView().findViewById(R.id.account);
                                if (accountSelectBox != null) {
                                    accountSelectBox.restoreEntity(accountId, cursor.getString(cursor.getColumnIndex("C76")));
                                }
                            }

                            long categoryId = cursor.getLong(cursor.getColumnIndex("C26"));
                            if (categoryId > 0) {
                                SelectBox categorySelectBox = (SelectBox) getView().findViewById(R.id.category);
                                if (categorySelectBox != null) {
                                    categorySelectBox.restoreEntity(categoryId, cursor.getString(cursor.getColumnIndex("C27")));
                                    View categoryHolder = v.findViewById(R.id.category_smart_box);
                                    if (categoryHolder != null) {
                                        // The category box is made visible so that the copied
                                        // value can be seen.
                                        categoryHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            long projectId = cursor.getLong(cursor.getColumnIndex("C42"));
                            if (projectId > 0) {
                                SelectBox projectSelectBox = (SelectBox) getView().findViewById(R.id.project);
                                if (projectSelectBox != null) {
                                    projectSelectBox.restoreEntity(projectId,  cursor.getString(cursor.getColumnIndex("C45")));
                                    View smartBoxHolder = v.findViewById(R.id.project_smart_box);
                                    if (smartBoxHolder != null) {
                                        smartBoxHolder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            long currencyId = cursor.getLong(cursor.getColumnIndex("C46"));
                            if (currencyId > 0) {
                                SelectBox currencySelectBox = (SelectBox) getView().findViewById(R.id.currency);
                                if (currencySelectBox != null) {
                                    currencySelectBox.restoreEntity(currencyId,  cursor.getString(cursor.getColumnIndex("C47")));
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }
            return filled;
        }

        /**
         * Expects a value shaped like "0;<id>". For "0;12" it looks up T4 row 12 and restores it
         * with its C8 name. "3;12", "0" and "0;" all fail the check and return false, and split
         * drops the trailing empty part of "0;". It returns true only when the row exists.
         */
        protected boolean applySelectBoxValue(String stringValue, SelectBox selectBox) {
            boolean applied = false;
            if (stringValue != null && stringValue.length() > 0) {
                String[] reminderIds = stringValue.split(";");
                if (reminderIds.length > 1 && "0".equals(reminderIds[0]) && !"".equals(reminderIds[1])) {
                    SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
                    // Unlike the other lookups here, the id goes in as a bound argument.
                    Cursor cursor = db.query(
                            "T4",
                            null, "id = ?",
                            new String[]{reminderIds[1]}, null, null, null
                    );
                    if (cursor != null){
                        if (cursor.getCount() > 0) {
                            applied = true;
                            cursor.moveToNext();
                            String name = cursor.getString(cursor.getColumnIndex("C8"));
                            long recordId = cursor.getLong(cursor.getColumnIndex("id"));
                            selectBox.restoreEntity(recordId, name);
                        }
                        cursor.close();
                    }
                }
            }
            return applied;
        }

        /**
         * B49 in the arguments replaces defaultTable, so getArguments() must not be null. For T17
         * the query also returns L28 as C99 and a constant 0 as M20, and every other table leaves
         * those columns out.
         */
        protected Cursor buildDetailQuery(long rowId, String defaultTable) {
            String tableName2 = defaultTable;
            if (getArguments().getString("B49") != null)
                tableName2 = getArguments().getString("B49");

            StringBuilder query = new StringBuilder();
            query.append("SELECT a.* ");
            query.append(",p.").append("C8").append(" AS ").append("M7");
            query.append(",b.").append("C8").append(" AS ").append("C47");
            query.append(",l.").append("C8").append(" AS ").append("C45");
            if ("T17".equals(tableName2)) {
                query.append(", a.").append("L28").append(" AS ").append("C99");
                query.append(", 0 AS ").append("M20");
            }
            query.append(",c.").append("C8").append(" AS ").append("C87");
            query.append(",d.").append("C8").append(" AS ").append("C76");
            query.append(",e.").append("C8").append(" AS ").append("C27");
            query.append(" FROM ").append(tableName2).append(" a ");
            query.append(" LEFT JOIN ").append("T4").append(" b ON a.").append("C46").append(" = b.").append("id");
            query.append(" LEFT JOIN ").append("T8").append(" c ON a.").append("C83").append(" = c.").append("id");
            query.append(" LEFT JOIN ").append("T2").append(" d ON a.").append("C75").append(" = d.").append("id");
            query.append(" LEFT JOIN ").append("T6").append(" e ON a.").append("C26").append(" = e.").append("id");
            query.append(" LEFT JOIN ").append("T24").append(" l ON a.").append("C42").append(" = l.").append("id");
            query.append(" LEFT JOIN ").append("T32").append(" p ON a.").append("L71").append(" = p.").append("id");
            query.append(" WHERE a.").append("id").append(" = '").append(rowId).append("'");

            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            // Returns an open cursor that the caller has to close.
            return db.rawQuery(query.toString(), new String[]{});
        }

        public void afterSaveRecord(long recordId, boolean newRecord) {
            // Runs after save commits and marks the row through markForSync on the shared
            // database.
            markForSync(HandyApplication.getDatabase(), recordId, newRecord);
        }

        /**
         * Only acts when B19 is positive and B27 is not empty. B28, B29 and B30 supply the planned
         * date, reminder and alarm time for advanceTemplateSchedule, which returns the next date.
         * For every type except ON_DEMAND, the home screen then shows a snackbar with that date
         * and an action to change it.
         */
        protected void processTemplateRecurrence(SQLiteDatabase db, long docTime) {
            Bundle args = getArguments();
            if (args != null){
                long planId = args.getLong("B19", 0);
                if (planId > 0) {
                    String repeatType = args.getString("B27", "");
                    if (!"".equals(repeatType)) {
                        long plannedDate = args.getLong("B28");
                        final String reminder = args.getString("B29");
                        long alarmTime = args.getLong("B30");
                        long startDate = plannedDate;
                        // For ON_DEMAND, the start date passed on is the document time instead of
                        // B28.
                        if (Repetition.ON_DEMAND.getCode().equals(repeatType)) {
                            startDate = docTime;
                        }

                        // planId and nextDate are used later inside the anonymous listeners, so
                        // they must stay effectively final.
                        long nextDate = advanceTemplateSchedule(db, repeatType, reminder, startDate, alarmTime, planId, docTime);

                        if (!Repetition.ON_DEMAND.getCode().equals(repeatType)) {
                            Context context = HandyApplication.getAppContext();
                            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // The date pattern comes from preference S11 and falls back to
                            // dd/MM/yyyy, formatted with the app's current locale.
                            String mPattern = sharedpreferences.getString("S11", "dd/MM/yyyy");
                            SimpleDateFormat form = new SimpleDateFormat(mPattern, AppUtils.getCurrentLocale());

                            MainActivity mMainActivity = getMainActivity();
                            // The snackbar is shown only on the home screen. Elsewhere the next
                            // date changes without any notice.
                            if (mMainActivity.isHomeScreen()) {
                                Date date = new Date(nextDate);
                                final FragmentManager fragmentManager = getMainActivity().getSupportFragmentManager();
                                showSnackbar(getString(R.string.new_next_date_for_template_is) + " - " + form.format(date), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The picker opens at the computed next date. A chosen
                                        // date gets its alarm time from the same reminder value
                                        // before updateTemplateNextDate stores both, and the
                                        // dashboard is marked to refresh when shown.
                                        DateTimePickerDialog.newInstance(new DateTimePickerDialog.DateSelectedListener() {
                                            @Override
                                            public void onDateSelected(long dueDate) {
                                                long alarmDate = TaskDocumentFragment.calculateAlarmTime(reminder, dueDate, dueDate);
                                                mMainActivity.updateTemplateNextDate(planId, dueDate, alarmDate);
                                                DashboardFragment.refreshOnShow = true;
                                            }
                                        },  nextDate, DateTimePickerDialog.PickerMode.FULL, DateTimeBox.is24Hour())
                                                .show(fragmentManager, DateTimePickerDialog.class.getName());
                                    }
                                }, getString(R.string.change_action_txt));
                            }
                        }
                    }
                }
            }
        }

        /**
         * markForSync calls this inside its transaction before the L22, C24 and C25 update.
         * Anything it writes commits or rolls back together with that update.
         */
        protected void onRecordSaved(SQLiteDatabase db, long recordId, boolean newRecord) {
        }

		/**
		 * Inserts one T21 row with the same columns as insertDocumentItem, but it takes both base
		 * amounts as given, with no preference lookup or conversion. It raises the transfers
		 * refresh flag instead of the payments flag.
		 */
		protected void insertSecondaryItem(SQLiteDatabase db, String parentTable, Long docId, BigDecimal amount, Long currencyId, Long accountId, Long opDate,
                                           Long categoryId,Long partyId,String comment,Long projectId, BigDecimal baseAmount, Long planPurposeId, BigDecimal baseAmount2){

            ContentValues docValues = new ContentValues();
            docValues.put("L7", docId);
            docValues.put("L8", parentTable);
            docValues.put("C46", currencyId);
            docValues.put("C75", accountId);
            docValues.put("C83", partyId);
            docValues.put("C42",projectId);
            docValues.put("C26",categoryId);
            docValues.put("C74",comment);
            docValues.put("L71", planPurposeId);
            docValues.put("L10", MoneyFormat.toCents(amount));
            docValues.put("L18", MoneyFormat.toCents(baseAmount));
            if (baseAmount2 !=null)
                docValues.put("M25", MoneyFormat.toCents(baseAmount2));
            docValues.put("L4", opDate);
            // insertDocumentItem writes to T23 and this method writes to T21, so hasSecondaryItems
            // and deleteSecondaryItems must use the same parentTable and docId pair.
            db.insert("T21", null, docValues);

            DashboardFragment.refreshTransfers = true;
        }


        /**
         * Same cumulative month algorithm as adjustBalanceLedger, but on T20 and keyed by party
         * C83 instead of account. Example: with totals Jan 50 and Apr 80, posting -10 in Feb
         * creates Feb 40 and makes Apr 70.
         */
        protected void adjustSecondaryBalance(SQLiteDatabase db, BigDecimal amount, Long currencyId, Long partyId, Long opDate){

            Long startOfMonth = AppUtils.startOfMonth(opDate);


            String queryTrack = "SELECT * FROM T20 WHERE C83 = '"+partyId+"' AND C46 = '"+currencyId+"' AND L4 = '"+startOfMonth+"' ";
            Cursor cursorTrack = db.rawQuery(queryTrack, new String[]{});
            try {
                if (cursorTrack != null && cursorTrack.getCount() != 0) {
                    cursorTrack.moveToFirst();
                    long daId = cursorTrack.getLong(cursorTrack.getColumnIndex("id"));
                    BigDecimal baseAmount = MoneyFormat.fromCents(cursorTrack.getLong(cursorTrack.getColumnIndex("L10")));
                    baseAmount = baseAmount.add(amount);

                    ContentValues docValues = new ContentValues();
                    docValues.put("L10", MoneyFormat.toCents(baseAmount));
                    db.update("T20", docValues, " id = ? ", new String[]{String.valueOf(daId)});

                } else {
                    //Previous
                    String queryTrack2 = "SELECT * FROM T20 WHERE C83 = '"+partyId+"' AND C46 = '"+currencyId+"' AND L4 < '"+startOfMonth+"' ORDER BY L4  DESC LIMIT 1 ";
                    // The nearest earlier month seeds the new row, as in the account ledger.
                    Cursor cursorTrack2 = db.rawQuery(queryTrack2, new String[]{});
                    BigDecimal baseAmount = amount;

                    if (cursorTrack2 != null) {
                        try {
                            if (cursorTrack2.getCount() > 0) {
                                cursorTrack2.moveToFirst();
                                baseAmount = MoneyFormat.fromCents(cursorTrack2.getLong(cursorTrack2.getColumnIndex("L10"))).add(amount);
                            }
                        } finally {
                            cursorTrack2.close();
                        }
                    }

                    ContentValues docValues = new ContentValues();
                    docValues.put("C46", currencyId);
                    docValues.put("C83", partyId);
                    docValues.put("L10", MoneyFormat.toCents(baseAmount));
                    docValues.put("L4", startOfMonth);
                    db.insert("T20", null, docValues);
                }
            } finally {
                if (cursorTrack != null) { cursorTrack.close(); }
            }

            //Next
            queryTrack = "SELECT * FROM T20 WHERE C83 = '"+partyId+"' AND C46 = '"+currencyId+"' AND L4 > '"+startOfMonth+"' ";
            // Only strictly later months are shifted, so the current month's row is counted once.
            cursorTrack = db.rawQuery(queryTrack, new String[]{});
            if (cursorTrack != null) {
                try {
                    if (cursorTrack.getCount() > 0) {
                        while(cursorTrack.moveToNext()) {
                            long daId = cursorTrack.getLong(cursorTrack.getColumnIndex("id"));
                            BigDecimal baseAmount = MoneyFormat.fromCents(cursorTrack.getLong(cursorTrack.getColumnIndex("L10")));
                            baseAmount = baseAmount.add(amount);

                            ContentValues docValues = new ContentValues();
                            docValues.put("L10", MoneyFormat.toCents(baseAmount));
                            db.update("T20", docValues, " id = ? ", new String[]{String.valueOf(daId)});
                        }
                    }
                } finally {
                    cursorTrack.close();
                }
            }
        }



        /**
         * loadForm calls this when B1 and B19 are both 0 and B18 is positive, after clearValue.
         * The base version ignores the id.
         */
        protected void onViewReloaded(View contentView, long sourceId) {
            onFieldsInitialized(contentView);
        }

        /**
         * True only when the row exists and its L22 equals 1. A missing row, or any other value,
         * gives false.
         */
        public boolean isConfirmed(long rowId) {
            String table = getTableName();
            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            String queryTrack = "SELECT * FROM " + table + " WHERE id = '" + rowId + "'";
            Cursor cursor = db.rawQuery(queryTrack, new String[]{});
            boolean confirmed = cursor != null && cursor.getCount() > 0 && (cursor.moveToFirst()) && cursor.getInt(cursor.getColumnIndex("L22")) == 1;

            if (cursor != null) cursor.close();
            return confirmed;
        }

        /**
         * True when at least one T21 row matches the parentTable and docId pair that
         * insertSecondaryItem writes.
         */
        protected boolean hasSecondaryItems(SQLiteDatabase db, String parentTable, Long docId){
            boolean hasItems = false;
            Cursor cursor = db.rawQuery("SELECT * FROM T21 WHERE L7 = '" + docId + "' AND L8 = '" + parentTable + "' ", new String[]{});
            if (cursor != null) {
                if (cursor.getCount() > 0) hasItems = true;
                cursor.close();
            }
            return hasItems;
        }


        /**
         * True only for a positive id whose T8 row has L25 equal to 1. A null id, a zero id or a
         * missing row gives false.
         */
        protected boolean isRecurringEnabled(Long templateId) {
            boolean enabled = false;
            if (templateId != null && templateId > 0) {
                SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
                Cursor cursor = db.query("T8", null, "id = '" + templateId + "'", null, null, null, null);
                if (cursor != null){
                    try {
                        if (cursor.getCount() > 0){
                            cursor.moveToNext();
                            int repeat = cursor.getInt(cursor.getColumnIndex("L25"));
                            enabled = (repeat == 1);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return enabled;
        }

        /**
         * Same lookup shape as buildDetailQuery, with B49 able to replace the table, but with the
         * alias x and without the T17 extra columns.
         */
        protected Cursor buildDocumentQuery(long rowId, String defaultTable) {
            String tableName2 = defaultTable;
            if (getArguments().getString("B49") != null)
                tableName2 = getArguments().getString("B49");

            StringBuilder query = new StringBuilder();
            query.append("SELECT x.* ");
            query.append(",p.").append("C8").append(" AS ").append("M7");
            query.append(",b.").append("C8").append(" AS ").append("C47");
            query.append(",c.").append("C8").append(" AS ").append("C87");
            query.append(",d.").append("C8").append(" AS ").append("C76");
            query.append(",e.").append("C8").append(" AS ").append("C27");
            query.append(",l.").append("C8").append(" AS ").append("C45");
            query.append(" FROM ").append(tableName2).append(" x ");
            query.append(" LEFT JOIN ").append("T4").append(" b ON x.").append("C46").append(" = b.").append("id");
            query.append(" LEFT JOIN ").append("T24").append(" l ON x.").append("C42").append(" = l.").append("id");
            query.append(" LEFT JOIN ").append("T8").append(" c ON x.").append("C83").append(" = c.").append("id");
            query.append(" LEFT JOIN ").append("T2").append(" d ON x.").append("C75").append(" = d.").append("id");
            query.append(" LEFT JOIN ").append("T6").append(" e ON x.").append("C26").append(" = e.").append("id");
            query.append(" LEFT JOIN ").append("T32").append(" p ON x.").append("L71").append(" = p.").append("id");
            query.append(" WHERE x.").append("id").append(" = '").append(rowId).append("'");
            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            return db.rawQuery(query.toString(), new String[]{});
        }

        /**
         * Does nothing unless the row exists with L22 = 1. In that case one write transaction runs
         * onCursorLoaded with the cursor on the old row, then sets L22 to 0 and, unless
         * skipTimestamp is set, C25 to now. save calls this before overwriting a stored row.
         */
        public void revokeConfirmation(long rowId) {
            String table = getTableName();
            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            String queryTrack = "SELECT * FROM " + table + " WHERE id = '" + rowId + "'";
            Cursor cursor = db.rawQuery(queryTrack, new String[]{});
            if (cursor != null){
                boolean isConfirmed = cursor.getCount() > 0 && (cursor.moveToFirst()) && cursor.getInt(cursor.getColumnIndex("L22")) == 1;
                if (isConfirmed) {
                    SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
                    database.beginTransaction();
                    try {
                        // The hook runs before the flag changes, so a subclass can read the old
                        // values and undo what they posted.
                        onCursorLoaded(database, cursor, rowId);
                        ContentValues docValues = new ContentValues();
                        docValues.put("L22", 0);
                        if (!skipTimestamp) docValues.put("C25", System.currentTimeMillis());
                        database.update(getTableName(), docValues, " id = ? ", new String[]{String.valueOf(rowId)});

                        database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        // A failure in the hook or in the update rolls the transaction back and is
                        // rethrown after the message is shown.
                        showError("ERROR: " + ex.getMessage());
                        throw new RuntimeException(ex);
                    } finally {
                        database.endTransaction();
                    }
                }
                cursor.close();
            }
        }

        /**
         * Removes every T21 row for the docId and parentTable pair and raises the transfers
         * refresh flag.
         */
        protected void deleteSecondaryItems(SQLiteDatabase db, String parentTable, Long docId){
            db.execSQL("DELETE FROM T21 WHERE L7 = '" + docId + "' AND L8 = '" + parentTable + "' ");
            DashboardFragment.refreshTransfers = true;
        }

        /** Fills the form from the record, its base or defaults once a reload is pending. */
        public void loadForm(View contentView) {
            // Runs at most once per pending reload, because the flag is cleared right away.
            // Repeated calls from onResume and onHiddenChanged therefore do nothing.
            if (!reloadPending) {
                return;
            }
            boolean loadDefaults = false;
            reloadPending = false;
            Bundle args = getArguments();
            if (args != null) {
                long rowId = args.getLong("B1", 0);
                long baseRowId = args.getLong("B19", 0);
                long sourceId = args.getLong("B18", 0);
                // Priority order is B1 (stored row), then B19, then B18, then blank defaults.
                if (rowId > 0) {
                    Cursor cursor = loadCursor(rowId);
                    // The moveToFirst result is not checked, so the row with this id has to exist.
                    cursor.moveToFirst();
                    // With B3 set, the stored row is only a source. The date becomes now, and B1
                    // is removed below so that saving inserts a copy. For example, B1 = 7 with B3
                    // true fills the form from row 7 and then saves as a new row.
                    if (args.getBoolean("B3", false)) {
                        ((DateTimeBox) contentView.findViewById(R.id.doc_date)).setTimeAndRefresh(System.currentTimeMillis());
                    } else {
                        long opDate = cursor.getLong(cursor.getColumnIndex("C96"));
                        ((DateTimeBox) contentView.findViewById(R.id.doc_date)).setTimeAndRefresh(opDate);
                    }
                    String comment = cursor.getString(cursor.getColumnIndex("L23"));
                    EditText commentBox = (EditText) contentView.findViewById(R.id.comment);
                    // A CommentBox gets its text through setDataSilently, and any other EditText
                    // gets plain setText.
                    if (commentBox instanceof CommentBox) {
                        ((CommentBox) commentBox).setDataSilently(comment);
                    } else {
                        commentBox.setText(comment);
                    }
                    // Links are added on every device. On devices whose name contains SAMSUNG,
                    // ClickSpanMovement is also set as the movement method.
                    if (!HandyApplication.getDeviceName().toUpperCase().contains("SAMSUNG")) {
                        Linkify.addLinks(commentBox, Linkify.ALL);
                    } else {
                        Linkify.addLinks(commentBox, Linkify.ALL);
                        commentBox.setMovementMethod(ClickSpanMovement.getInstance());
                    }
                    // Subclasses bind their own columns here while the cursor is still open.
                    onBindFields(contentView, cursor, rowId);
                    cursor.close();
                    if (args.getBoolean("B3", false)) {
                        args.remove("B1");
                    }
                } else if (baseRowId > 0) {
                    clearValue(contentView);
                    onViewReady(contentView, baseRowId);
                } else if (sourceId > 0) {
                    clearValue(contentView);
                    onViewReloaded(contentView, sourceId);
                } else {
                    // With no ids in the arguments, the form falls back to blank defaults.
                    loadDefaults = true;
                }
            } else {
                loadDefaults = true;
            }
            if (loadDefaults) {
                // clearValue runs before onFieldsInitialized, so defaults are set on empty fields.
                clearValue(contentView);
                onFieldsInitialized(contentView);
            }
            // Remember the loaded state to detect unsaved changes later
            if (args != null) args.putString("B57", hashViewValues(contentView, ""));
        }

        /**
         * Called for blank forms, and by the default onViewReady and onViewReloaded. Subclasses
         * put their default values here.
         */
        protected void onFieldsInitialized(View contentView) {
        }

        /** Focuses the amount field (or opens the calculator) shortly after the form is shown. */
        protected void focusAmountDelayed(final View contentView) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMainActivity() != null && !getMainActivity().isClosing()) {
                        CalculatorBox amountBox = (CalculatorBox) contentView.findViewById(R.id.amount);
                        if (BaseActivity.getDefaultPrefs().getBoolean("B43", false)) {
                            amountBox.showCalculator(true);
                        } else {
                            amountBox.setFocusableInTouchMode(true);
                            amountBox.setFocusable(true);
                            amountBox.requestFocus();
                            toggleKeyboard();
                            amountBox.setSelection(amountBox.getText().length());
                        }
                    }
                }
            }, 300);
        }

        /**
         * onResume calls this only when the fragment comes back with isRestoredFlagD set, in place
         * of loadForm.
         */
        protected void onViewResumed(View contentView) {
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // Reloads when the fragment is shown again. voiceRequested suppresses exactly one load,
            // because it is cleared every time.
            if (getActivity() != null && !getMainActivity().isClosing() && isAdded() && !hidden && !voiceRequested) {
                loadForm(getView());
            }
            voiceRequested = false;
        }

        @Override
        public void onResume() {
            // Both restore flags are captured before super.onResume runs, and that decides between
            // reloading and onViewResumed.
            boolean recreating = isRestoredFlag();
            boolean returning = isRestoredFlagD();
            super.onResume();
            // After a restart or an orientation change the form is not reloaded, since loadForm
            // would reset what the user typed; onViewResumed restores the box visibility instead.
            if (!skipAutoLoad && !recreating && !returning && !voiceRequested) {
                loadForm(getView());
            } else if (returning) {
                onViewResumed(getView());
            }
            voiceRequested = false;
            // A pending save request is cleared before refresh, so it runs only once.
            if (saveRequested) {
                saveRequested = false;
                refresh();
            }
            if (draftRequested) {
                draftRequested = false;
                // A draft request runs the full save after 300 ms, with validation and no details
                // mode. The form may close afterwards unless the activity keeps it open.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        save(true, false);
                    }
                }, 300);
            }
        }

    }
