/*
 * Builds, fills and saves a task form: a header record (name, date, type, priority, status, alarm,
 * party, project, currency, total) plus a growing list of goods rows, each with quantity, sum and
 * a row status. A new form takes its defaults from app preferences in onFieldsInitialized, while
 * an existing one is filled by onBindFields from a joined query and loadRows; both paths append
 * one blank row. Listener callbacks clear a row's done mark when it is edited, keep a blank row at
 * the end and recompute the total. Saving runs onBeforeSave (header values), onAfterSave (rewrites
 * the T13 rows) and onRecordChanged (may start the alarm service), and the activity's tabs toggle
 * the optional sections.
 */
package com.beldetec.money.task;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Task document form with goods rows and an alarm.
 */
public class TaskDocumentFragment extends DocumentFormFragment
        implements View.OnClickListener, CalculatorBox.CalculatorCallback, CalculatorBox.FocusListener,
        DateTimeBox.DateTimeCallback, SelectBox.EntityChosenListener, SelectBox.TextChangeListener,
        SpinnerBox.SelectionListener, TextBox.ChangeListener {

    /**
     * The tab strip belongs to the activity and is fetched again on every setupTabs; the tab
     * listener reads this field to give haptic feedback.
     */
    private TabLayout tabLayout;
    /**
     * Ids of the section containers handed to setupSmartGrid with the key "B57"; most of these
     * sections are later shown or hidden by the tab toggles and updateRowVisibility.
     */
    private Integer[] sectionIds = new Integer[]{R.id.date_smart_box, R.id.status_smart_box, R.id.priority_smart_box,
            R.id.task_type_smart_box, R.id.alarm_smart_box, R.id.alarm_date_smart_box, R.id.party_smart_box,
            R.id.name_smart_box, R.id.project_smart_box, R.id.comment_smart_box, R.id.total_box_smart_box};
    /**
     * reopened is read from the activity in onResume. When it is true, focusing the name field is
     * put off by setting pendingFocus, and onHiddenChanged does it once the fragment is shown.
     */
    private boolean pendingFocus = false, reopened;
    /**
     * Holds one inflated row per goods line. ensureEmptyRow, updateTotal and onAfterSave read each
     * row's children by index (0 goods, 1 qty, 2 sum, 3 row status), so the row layout must keep
     * that child order.
     */
    private LinearLayout rowContainer;
    /**
     * Set in onBeforeSave and read in onRecordChanged after the save; 0 means no alarm.
     */
    private long alarmTime;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task, container, false);

        // loadCursor passes getTableName() to queryDocumentWithJoins, so the header query reads
        // T12.
        setTableName("T12");
        setTabsHidden();

        // onClick recognises this button through fabView and saves with the after-save dialog.
        fabView = createFab(v, this, false);

        rowContainer = (LinearLayout) v.findViewById(R.id.content);

        setupSmartGrid(v, "B57", sectionIds);

        return v;
    }

    @Override
    protected void onFieldsInitialized(final View v) {
        // The preference values are passed to restoreEntity as the id and the text: K8/K9 for the
        // currency box and K4/K5 for the type box.
        Map<String, ?> settings = getMainActivity().getAllAppPrefs();

        ((SelectBox) v.findViewById(R.id.total_currency)).restoreEntity((Long) settings.get("K8"),
                (String) settings.get("K9"));
        ((SpinnerBox) v.findViewById(R.id.priority)).populate(priorityItems(), CategoryType.NORMAL.getCode());

        // The alarm starts at NONE and its section stays hidden until the alarm tab opens it. The
        // callback routes later choices to onSelected, which shows or hides the alarm date box.
        SpinnerBox alarm = (SpinnerBox) v.findViewById(R.id.alarm);
        alarm.populate(alarmItems(), TaskAlarm.NONE.getCode());
        alarm.setCallbackListener(this);
        v.findViewById(R.id.alarm_smart_box).setVisibility(View.GONE);

        ((SpinnerBox) v.findViewById(R.id.status)).populate(statusItems(), TaskStatusFilter.ACTIVE.getCode());
        // Status defaults to the ACTIVE filter code, and its section is hidden on a new form.
        v.findViewById(R.id.status_smart_box).setVisibility(View.GONE);
        ((SelectBox) v.findViewById(R.id.type)).restoreEntity((Long) settings.get("K4"),
                (String) settings.get("K5"));
        DateTimeBox docDateBox = (DateTimeBox) v.findViewById(R.id.doc_date);
        // The due time defaults to tomorrow at eight, through AppUtils.addDays and atEightAm. The
        // alarm date starts at the same value, so choosing MY_TIME begins from the due time.
        docDateBox.setTimeAndRefresh(AppUtils.atEightAm(AppUtils.addDays(System.currentTimeMillis(), 1)));

        ((DateTimeBox) v.findViewById(R.id.alarm_date)).setTimeAndRefresh(docDateBox.getTime());

        // This runs before any row exists, so the goods loop finds nothing and the goods section,
        // divider and total are hidden if they were visible.
        updateRowVisibility(v);
        updateAlarmDateVisibility(alarm.getEntityKey());

        // A blank row lets the user start typing goods right away; after this, ensureEmptyRow
        // keeps a blank row present.
        addTaskRow();

        if (!reopened) {
            focusNameField(v);
        } else {
            pendingFocus = true;
        }

        // The B20 and I24 flags force the comment and project sections visible on a new form,
        // after updateRowVisibility has hidden them for being empty.
        SharedPreferences sp = BaseActivity.getDefaultPrefs();
        if (sp.getBoolean("B20", false)) {
            v.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }

        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            v.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onViewResumed(final View v) {
        // Section visibility is worked out again from the current field contents on every resume.
        updateRowVisibility(v);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Deferred focus runs only once because pendingFocus is cleared first. setupTabs removes
        // every tab and adds this form's five, so whatever the shared strip held before is
        // replaced.
        if (!hidden) {
            if (pendingFocus) {
                pendingFocus = false;
                focusNameField(getView());
            }
            setupTabs(getView());
        }
    }

    private void addTaskRow() {
        // The row gets the same listeners as rows built in loadRows: goods choice and text, sum
        // value and focus, and quantity change.
        View partsRow = getLayoutInflater(null).inflate(R.layout.fragment_task_row, null);
        SelectBox goods = (SelectBox) partsRow.findViewById(R.id.goods);
        goods.setCallbackListener(this);
        goods.setTextChangeListener(this);
        CalculatorBox sum = (CalculatorBox) partsRow.findViewById(R.id.sum);
        sum.setCallbackListener(this);
        sum.setFocusListener(this);
        TextBox qty = (TextBox) partsRow.findViewById(R.id.qty);
        qty.setCallbackListener(this);
        // The id is the row's position plus 3000, so with two rows already present the new row
        // gets 3002.
        partsRow.setId(rowContainer.getChildCount() + 3000);

        rowContainer.addView(partsRow);
    }

    @Override
    protected boolean isSaveAllowed() {
        // The non-short-circuit & runs both validators, so the name and the type can both show
        // their errors at once instead of stopping at the first failure.
        return ((TextBox) getView().findViewById(R.id.name)).validate() &
                ((SelectBox) getView().findViewById(R.id.type)).validateRequired();
    }

    @Override
    protected Cursor loadCursor(final long newRecordId) {
        return queryDocumentWithJoins(newRecordId, getTableName());
    }

    protected Cursor queryDocumentWithJoins(long id, String tableName) {
        // Left joins keep the task row even when a referenced id is null or has no match; the
        // joined column is then null. onBindFields reads the aliases C47 (currency text), C87
        // (party), L72 (type) and C45 (project).
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT " +
                        "a.* ,b.C8 AS C47,c.C8 AS C87,d.L20 AS L20,d.C8 AS L72,l.C8 AS C45 " +
                        "FROM " + tableName +
                        " a " +
                        " LEFT JOIN T4 b ON a.C46 = b.id " +
                        "LEFT JOIN T8 c ON a.C83 = c.id " +
                        "LEFT JOIN T24 l ON a.C42 = l.id " +
                        "LEFT JOIN T1 d ON a.C92 = d.id " +
                        "WHERE a.id = '" + id + "'"
                , new String[]{});

        return cursor;
    }

    @Override
    protected void onCursorLoaded(SQLiteDatabase db, Cursor cursor, long id) {

    }

    private void toggleAlarmBox() {
        // When the section is hidden, it is shown after 500 ms and its spinner is opened 400 ms
        // later by performClick. Each delayed step first checks that the activity still exists and
        // is not finishing.
        hideKeyboard();

        final LinearLayout alarmSmartBox = (LinearLayout) getView().findViewById(R.id.alarm_smart_box);
        final SpinnerBox alarm = (SpinnerBox) getView().findViewById(R.id.alarm);

        if (alarmSmartBox.getVisibility() == View.GONE) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                        alarmSmartBox.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                                    alarm.performClick();
                                }
                            }
                        }, 400);
                    }
                }
            }, 500);
        } else {
            // Closing the tab also sets the alarm back to NONE, so the next save stores no alarm
            // (calculateAlarmTime returns 0) for an alarm the user can no longer see.
            alarm.setEntityKeyAndSelection(TaskAlarm.NONE.getCode());
            getView().findViewById(R.id.alarm_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.alarm_date_smart_box).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindFields(final View v, final Cursor cursor, long id) {
        // The record's C24 value is copied into the fragment arguments under "B26" whenever
        // arguments exist.
        int docTypeCode = cursor.getInt(cursor.getColumnIndex("C24"));
        Bundle argumets = getArguments();
        if (argumets != null) {
            argumets.putInt("B26", docTypeCode);
        }


        ((SelectBox) v.findViewById(R.id.total_currency)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C46")),
                cursor.getString(cursor.getColumnIndex("C47")));

        ((SelectBox) v.findViewById(R.id.project)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C42")),
                cursor.getString(cursor.getColumnIndex("C45")));

        ((SelectBox) v.findViewById(R.id.type)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C92")),
                cursor.getString(cursor.getColumnIndex("L72")));

        // The stored codes are used directly as the spinner keys for priority, status and alarm.
        String priorityEntityKey = cursor.getString(cursor.getColumnIndex("L12"));
        ((SpinnerBox) v.findViewById(R.id.priority)).populate(priorityItems(), priorityEntityKey);

        String statusEntityKey = cursor.getString(cursor.getColumnIndex("L13"));
        ((SpinnerBox) v.findViewById(R.id.status)).populate(statusItems(), statusEntityKey);

        String alarmEntityKey = cursor.getString(cursor.getColumnIndex("L17"));
        SpinnerBox alarmBox = (SpinnerBox) v.findViewById(R.id.alarm);
        alarmBox.populate(alarmItems(), alarmEntityKey);
        // The listener is attached again after populate, so later alarm choices still reach
        // onSelected.
        alarmBox.setCallbackListener(this);

        ((SelectBox) v.findViewById(R.id.party)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C83")),
                cursor.getString(cursor.getColumnIndex("C87")));

        long docDate = cursor.getLong(cursor.getColumnIndex("C97"));
        ((DateTimeBox) v.findViewById(R.id.doc_date)).setTimeAndRefresh(docDate);

        DateTimeBox alarmDateBox = (DateTimeBox) v.findViewById(R.id.alarm_date);
        // Only MY_TIME loads the stored L16 and shows the date box. For any other choice the date
        // box mirrors the due date, and calculateAlarmTime works out L16 again on save.
        if (TaskAlarm.MY_TIME.getCode().equals(alarmEntityKey)) {
            long alarmDate = cursor.getLong(cursor.getColumnIndex("L16"));
            alarmDateBox.setTimeAndRefresh(alarmDate);
            v.findViewById(R.id.alarm_date_smart_box).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.alarm_date_smart_box).setVisibility(View.GONE);
            alarmDateBox.setTimeAndRefresh(docDate);
        }

        String name = cursor.getString(cursor.getColumnIndex("C8"));
        ((EditText) v.findViewById(R.id.name)).setText(name);
        String totalAmount = cursor.getString(cursor.getColumnIndex("L10"));
        ((CalculatorBox) v.findViewById(R.id.total_amount)).setText(totalAmount);
        // The saved rows are added first so updateRowVisibility can see them and show the goods
        // section; the blank row then goes at the end.
        loadRows(v, id);
        updateRowVisibility(v);
        addTaskRow();

        updateAlarmDateVisibility(alarmBox.getEntityKey());
    }

    /**
     * Loads the T13 rows whose C1 equals the document id, sorted by row status L13 and then by
     * goods text C66. Each row shows the linked goods, or the free text L23 when no entity was
     * restored.
     */
    private void loadRows(View v, long id) {
        View goodsRow;
        LinearLayout rowContainer = (LinearLayout) v.findViewById(R.id.content);
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor;

        String query = "SELECT a.*,b.C8 AS C66 "
                + "FROM T13 a "
                + " LEFT JOIN T7 b ON a.C53 = b.id "
                + "WHERE a.C1 = ? "
                + " ORDER BY L13, C66";
        cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

        // An empty result adds no rows; the cursor is closed in both cases.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    goodsRow = getLayoutInflater(null).inflate(R.layout.fragment_task_row, null);

                    SelectBox goods = (SelectBox) goodsRow.findViewById(R.id.goods);
                    goods.restoreEntity(cursor.getLong(cursor.getColumnIndex("C53")),
                            cursor.getString(cursor.getColumnIndex("C66")));
                    if (goods.getEntityId() == null) {
                        goods.setTextSilently(cursor.getString(cursor.getColumnIndex("L23")));
                    }
                    // Listeners are attached only after the stored values are filled in, so
                    // restoring a row does not clear its status through onTextChange or onChanged.
                    goods.setCallbackListener(this);
                    goods.setTextChangeListener(this);

                    TextBox qty = (TextBox) goodsRow.findViewById(R.id.qty);
                    qty.setText(cursor.getString(cursor.getColumnIndex("C22")));
                    qty.setCallbackListener(this);

                    CalculatorBox sum = (CalculatorBox) goodsRow.findViewById(R.id.sum);
                    sum.setText(cursor.getString(cursor.getColumnIndex("C21")));
                    sum.setCallbackListener(this);
                    sum.setFocusListener(this);

                    TextBox rowStatusBox = (TextBox) goodsRow.findViewById(R.id.row_status);
                    rowStatusBox.setText(cursor.getString(cursor.getColumnIndex("L13")));

                    // Rows whose status is DONE show their goods text struck through.
                    if (TaskStatus.DONE.getCode().equals(rowStatusBox.getTextValue())) {
                        goods.setPaintFlags(goods.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    rowContainer.addView(goodsRow);
                }
            }

            cursor.close();
        }
    }

    @Override
    public void onChanged(TextBox editText, long id, String oldValue) {
        // Editing the quantity clears the row status and the strike-through. onAfterSave then
        // stores an empty status as ACTIVE, so touching a done row makes it active again.
        if (id == R.id.qty) {
            ((TextBox) ((LinearLayout) editText.getParent()).findViewById(R.id.row_status)).setText("");
            SelectBox goodsBox = (SelectBox) ((LinearLayout) editText.getParent()).findViewById(R.id.goods);
            goodsBox.setPaintFlags(goodsBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public void onEntityChosen(final SelectBox selectBox, long id, Long oldValue, String newValue, String label) {
        // Choosing goods makes sure a blank row still exists, then resets this row's status and
        // strike-through as a quantity edit does.
        if (id == R.id.goods) {
            ensureEmptyRow();
            ((TextBox) ((LinearLayout) selectBox.getParent()).findViewById(R.id.row_status)).setText("");
            selectBox.setPaintFlags(selectBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public void onTextChange(SelectBox selectBox, String oldText) {
        ((TextBox) ((LinearLayout) selectBox.getParent()).findViewById(R.id.row_status)).setText("");
        selectBox.setPaintFlags(selectBox.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void onSelected(final long id, String selectedKey, String text, String oldKey) {
        // Only the alarm spinner drives the alarm date box; priority and status choices are
        // ignored here.
        if (id == R.id.alarm) {
            updateAlarmDateVisibility(selectedKey);
        }
    }

    /**
     * Shows the date box only for MY_TIME. It calls getView(), so it must run after the view
     * exists.
     */
    public void updateAlarmDateVisibility(String selectedKey) {
        if (TaskAlarm.MY_TIME.getCode().equals(selectedKey)) {
            getView().findViewById(R.id.alarm_date_smart_box).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.alarm_date_smart_box).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBoxFocusChanged(long newValue1, String newValue2) {
        updateTotal();

        ensureEmptyRow();
    }

    @Override
    public void onValueChanged(long id, String oldValue1, String oldValue2) {
        updateTotal();
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.new_task_document);
    }

    @Override
    public void refreshExtraTexts(long e1, long e2) {
    }

    /**
     * Scans the rows in order and stops at the first one whose trimmed goods text is empty. For
     * example, rows "milk" and "" add nothing, while "milk" and "bread" add a third, blank row.
     */
    private void ensureEmptyRow() {
        SelectBox goodsBoxNewRow;
        boolean emptyRowFound = false;
        LinearLayout partsRow;

        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            partsRow = (LinearLayout) rowContainer.getChildAt(i);
            goodsBoxNewRow = (SelectBox) partsRow.getChildAt(0);
            if ("".equals(goodsBoxNewRow.getText().toString().trim())) {
                //row with empty parts found
                emptyRowFound = true;
                break;
            }
        }
        if (!emptyRowFound) {
            addTaskRow();
        }
    }

    private void updateTotal() {
        // The view check lets callbacks that come in without a view do nothing. Each row's sum box
        // (child 2) is parsed with parseAmountOrZero and added, so rows of 10.50 and 2 give a
        // total of 12.50.
        if (getView() != null) {

            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < rowContainer.getChildCount(); i++) {
                LinearLayout childAt = (LinearLayout) rowContainer.getChildAt(i);
                CalculatorBox sumBox = (CalculatorBox) childAt.getChildAt(2);
                total = total.add(MoneyFormat.parseAmountOrZero(sumBox.getDigitalValueNoReformat()));
            }
            ((CalculatorBox) getView().findViewById(R.id.total_amount)).setText(MoneyFormat.formatDecimal(total));
        }
    }

    private void setupTabs(View v) {
        tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);

        // An INVISIBLE strip is left as it is; any other state is made VISIBLE.
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        // The listener is removed before the tabs are rebuilt, so removing and adding them does
        // not fire selectTab. Tabs are added unselected, with positions 0 to 4 matching selectTab.
        tabLayout.setOnTabSelectedListener(null);
        tabLayout.removeAllTabs();

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_project).setText(R.string.project_hint), false); //0
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_shopping).setText(R.string.task_type_shopping), false); //1
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_party).setText(R.string.party_hint), false); //2
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_alarm).setText(R.string.control_alarm), false); //3
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.menu_visibility_comment).setText(R.string.export_comment), false); //4

        // The transparent indicator lets the tabs act as buttons. Reselecting does the same as
        // selecting, so a second tap on a tab toggles its section back.
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getMainActivity(), R.color.transparent));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                performHaptic(tabLayout);
                selectTab(tab.getPosition());
            }
        });
    }

    private void toggleTotalBox() {
        final View totalSmartBox = getView().findViewById(R.id.total_box_smart_box);
        // The goods rows, divider and total are shown or hidden together. When hiding leaves no
        // rows at all, a blank row is added so the section has something to show when it is
        // reopened.
        if (totalSmartBox.getVisibility() == View.VISIBLE) {
            totalSmartBox.setVisibility(View.GONE);
            getView().findViewById(R.id.view_divider2).setVisibility(View.GONE);
            getView().findViewById(R.id.content).setVisibility(View.GONE);

            if (rowContainer.getChildCount() == 0) {
                addTaskRow();
            }
        } else {
            totalSmartBox.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_divider2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    private void focusNameField(final View v) {
        // Focus the name field after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
                    TextBox nameBox = (TextBox) v.findViewById(R.id.name);
                    nameBox.setFocusableInTouchMode(true);
                    nameBox.setFocusable(true);
                    nameBox.requestFocus();

                    toggleKeyboard();
                }
            }
        }, 777);
    }

    @Override
    public void onClick(final View v) {
        // The arguments are save(dialogAfterSave, copy): the FAB and save use the dialog without a
        // copy, save_and_copy also copies, and preliminary_save saves with neither.
        onViewTouched(v);

        if (v.equals(fabView)) {
            save(true, false);
        } else if (v.getId() == R.id.save) {
            save(true, false);
        } else if (v.getId() == R.id.save_and_copy) {
            save(true, true);
        } else if (v.getId() == R.id.delete) {
            requestDelete();
        } else if (v.getId() == R.id.preliminary_save) {
            save(false, false);
        }
    }

    @Override
    protected void save(boolean dialogAfterSave, boolean copy) {
        // The total is worked out again before the base save, so L10 matches the current rows even
        // when no focus change has fired; refreshAll marks the dashboard for a reload.
        DashboardFragment.refreshAll = true;
        updateTotal();

        super.save(dialogAfterSave, copy);
    }

    @Override
    protected void onRecordChanged(long oldRecordId, final boolean update) {
        // Starts the alarm service when this task has an alarm and S82 is 0, in the past, or later
        // than this alarm. For example, with S82 at 18:00 and still ahead, an alarm at 17:00
        // starts it and one at 19:00 does not.
        long alarmBeforeTime = BaseActivity.getDefaultPrefs().getLong("S82", 0L);
        if (alarmTime > 0 && (alarmTime < alarmBeforeTime || alarmBeforeTime == 0 || alarmBeforeTime < System.currentTimeMillis())) {
            getMainActivity().startAlarmService();
        }
    }

    @Override
    protected void onBeforeSave(final ContentValues values, final boolean isNew) {
        SpinnerBox alarm = (SpinnerBox) getView().findViewById(R.id.alarm);
        String alarmEntityKey = alarm.getEntityKey();
        long docTime = ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime();

        // alarmTime is computed first because it is stored as L16 here and read again by
        // onRecordChanged after the save.
        alarmTime = calculateAlarmTime(alarmEntityKey, docTime, ((DateTimeBox) getView().findViewById(R.id.alarm_date)).getTime());

        values.put("C46", ((SelectBox) getView().findViewById(R.id.total_currency)).getEntityId());
        // C97 and C96 both receive the due time.
        values.put("C97", docTime);
        values.put("C96", docTime);
        values.put("C83", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        values.put("C92", ((SelectBox) getView().findViewById(R.id.type)).getEntityId());
        values.put("L13", ((SpinnerBox) getView().findViewById(R.id.status)).getEntityKey());
        values.put("L12", ((SpinnerBox) getView().findViewById(R.id.priority)).getEntityKey());
        values.put("C8", ((EditText) getView().findViewById(R.id.name)).getText().toString());
        values.put("L10", ((CalculatorBox) getView().findViewById(R.id.total_amount)).getDigitalValue());
        values.put("L17", alarmEntityKey);
        values.put("L16", alarmTime);
        values.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
    }

    /**
     * Turns the alarm choice into an absolute time measured back from docTime; for example,
     * HOUR_4_BEFORE with a due time of 10:00 gives 06:00. MY_TIME returns alarmTimeIn unchanged,
     * IN_TIME returns docTime, and any key not listed, including null, gives 0.
     */
    public static long calculateAlarmTime(String alarmEntityKey, long docTime, long alarmTimeIn) {
        if (TaskAlarm.DAY_1_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addDays(docTime, -1);
        } else if (TaskAlarm.HOUR_4_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addHours(docTime, -4);
        } else if (TaskAlarm.HOUR_1_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addHours(docTime, -1);
        } else if (TaskAlarm.MIN_30_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addMinutes(docTime, -30);
        } else if (TaskAlarm.MIN_15_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addMinutes(docTime, -15);
        } else if (TaskAlarm.DAY_2_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addDays(docTime, -2);
        } else if (TaskAlarm.DAY_5_BEFORE.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = AppUtils.addDays(docTime, -5);
        } else if (TaskAlarm.MY_TIME.getCode().equals(alarmEntityKey)) {
            //use given value
        } else if (TaskAlarm.IN_TIME.getCode().equals(alarmEntityKey)) {
            alarmTimeIn = docTime;
        } else {
            alarmTimeIn = 0;
        }
        return alarmTimeIn;
    }

    @Override
    protected void onRecordSaved(SQLiteDatabase db, long recordId, boolean newRecord) {

    }

    @Override
    protected void onAfterSave(SQLiteDatabase db, long docId, boolean isNew) {
        SelectBox goodsBox;
        TextBox qty;
        CalculatorBox sum;
        TextBox rowStatus;
        LinearLayout partsRow;

        // An existing document loses all its rows, which are then inserted again from the form; a
        // new document has none to delete.
        if (!isNew) {
            db.execSQL("DELETE FROM T13 WHERE C1 = '" + docId + "' ");
        }

        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            partsRow = (LinearLayout) rowContainer.getChildAt(i);
            goodsBox = (SelectBox) partsRow.getChildAt(0);

            // Only rows with a valid goods entity or non-blank text are saved, so the trailing
            // blank row is skipped. A linked entity is stored as C53, and otherwise the trimmed
            // text goes to L23.
            if (goodsBox.hasValidEntity() || !"".equals(goodsBox.getText().toString().trim())) {
                sum = (CalculatorBox) partsRow.getChildAt(2);
                qty = (TextBox) partsRow.getChildAt(1);
                rowStatus = (TextBox) partsRow.getChildAt(3);

                ContentValues cv = new ContentValues();
                cv.put("C1", docId);
                if (goodsBox.hasValidEntity()) {
                    cv.put("C53", goodsBox.getEntityId());
                } else {
                    cv.put("L23", goodsBox.getText().toString().trim());
                }
                cv.put("C22", qty.getTextValue());
                cv.put("C21", sum.getDigitalValue());
                // An empty row status is stored as ACTIVE, which is how edited rows lose their
                // DONE state.
                cv.put("L13", AppUtils.isEmpty(rowStatus.getTextValue()) ? TaskStatus.ACTIVE.getCode() : rowStatus.getTextValue());

                db.insert("T13", null, cv);
            }
        }
    }

    @Override
    public void onResume() {
        // reopened is read before super.onResume, so anything that call triggers sees the current
        // value. The tabs are rebuilt on every resume.
        reopened = getMainActivity().isFormReopened();
        super.onResume();
        setupTabs(getView());
    }

    /**
     * Offers every CategoryType except ANY. statusItems leaves out ANY in the same way, while
     * alarmItems keeps every TaskAlarm, NONE included.
     */
    private ArrayList<SpinnerBox.EntityItem> priorityItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        for (CategoryType e : CategoryType.values()) {
            if (!CategoryType.ANY.equals(e)) {
                items.add(new SpinnerBox.EntityItem(e.getCode(), getString(e.getLabelId())));
            }
        }
        return items;
    }

    private ArrayList<SpinnerBox.EntityItem> statusItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        for (TaskStatusFilter e : TaskStatusFilter.values()) {
            if (!TaskStatusFilter.ANY.equals(e)) {
                items.add(new SpinnerBox.EntityItem(e.getCode(), getString(e.getLabelId())));
            }
        }
        return items;
    }

    private ArrayList<SpinnerBox.EntityItem> alarmItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<SpinnerBox.EntityItem>();
        for (TaskAlarm e : TaskAlarm.values()) {
            items.add(new SpinnerBox.EntityItem(e.getCode(), getString(e.getLabelId())));
        }
        return items;
    }

    /**
     * Indexes follow the order of addTab in setupTabs: 0 project, 1 goods and total, 2 party, 3
     * alarm, 4 comment. Nothing happens once the view is gone.
     */
    private void selectTab(final int tabIndex) {
        if (getView() != null) {
            if (tabIndex == 4) {
                toggleCommentSmartBox();
            } else if (tabIndex == 3) {
                toggleAlarmBox();
            } else if (tabIndex == 2) {
                togglePartySmartBox();
            } else if (tabIndex == 1) {
                toggleTotalBox();
            } else if (tabIndex == 0) {
                toggleProjectSmartBox();
            }
        }
    }

    private void updateRowVisibility(final View v) {
        boolean isEmpty;
        boolean isNotEmpty;
        LinearLayout goodsRow;
        SelectBox goods;

        // An empty comment, party or project hides its section; a filled value never hides it.
        CommentBox comment = (CommentBox) v.findViewById(R.id.comment);
        comment.setTableName("T12");
        isEmpty = comment.isTextEmpty();
        isNotEmpty = !isEmpty;
        if (!isNotEmpty) {
            v.findViewById(R.id.comment_smart_box).setVisibility(View.GONE);
        } else {
            if (isNotEmpty && comment.getVisibility() == View.GONE) {
                v.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
            }
        }

        SelectBox party = (SelectBox) v.findViewById(R.id.party);
        isEmpty = !party.hasValidEntity();
        isNotEmpty = !isEmpty;
        if (!isNotEmpty) {
            v.findViewById(R.id.party_smart_box).setVisibility(View.GONE);
        } else {
            if (isNotEmpty && party.getVisibility() == View.GONE) {
                v.findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
            }
        }

        SelectBox projectBox = (SelectBox) v.findViewById(R.id.project);
        isEmpty = !projectBox.hasValidEntity();
        isNotEmpty = !isEmpty;
        if (!isNotEmpty) {
            v.findViewById(R.id.project_smart_box).setVisibility(View.GONE);
        } else {
            if (isNotEmpty && projectBox.getVisibility() == View.GONE) {
                v.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
            }
        }

        // The goods section counts as filled when any row has a valid entity or non-blank text.
        // The section, divider and total change only when their current visibility disagrees with
        // that.
        isEmpty = true;
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            goodsRow = (LinearLayout) rowContainer.getChildAt(i);
            goods = (SelectBox) goodsRow.getChildAt(0);
            isNotEmpty = goods.hasValidEntity() || !"".equals(goods.getText().toString().trim());
            if (isNotEmpty) {
                isEmpty = false;
                break;
            }
        }

        View tabContent = v.findViewById(R.id.content);
        if (isEmpty && tabContent.getVisibility() == View.VISIBLE) {
            tabContent.setVisibility(View.GONE);
            v.findViewById(R.id.view_divider2).setVisibility(View.GONE);
            v.findViewById(R.id.total_box_smart_box).setVisibility(View.GONE);
        } else if (!isEmpty && tabContent.getVisibility() == View.GONE) {
            tabContent.setVisibility(View.VISIBLE);
            v.findViewById(R.id.view_divider2).setVisibility(View.VISIBLE);
            v.findViewById(R.id.total_box_smart_box).setVisibility(View.VISIBLE);
        }

        // NONE hides both alarm sections, and any other choice shows the alarm section. The date
        // box is then set separately and is shown only for MY_TIME.
        SpinnerBox alarm = (SpinnerBox) v.findViewById(R.id.alarm);
        if (TaskAlarm.NONE.getCode().equals(alarm.getEntityKey())) {
            v.findViewById(R.id.alarm_smart_box).setVisibility(View.GONE);
            v.findViewById(R.id.alarm_date_smart_box).setVisibility(View.GONE);
        } else if (!TaskAlarm.NONE.getCode().equals(alarm.getEntityKey())) {
            v.findViewById(R.id.alarm_smart_box).setVisibility(View.VISIBLE);
        }

        if (TaskAlarm.MY_TIME.getCode().equals(alarm.getEntityKey())) {
            v.findViewById(R.id.alarm_date_smart_box).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.alarm_date_smart_box).setVisibility(View.GONE);
        }

    }
}
