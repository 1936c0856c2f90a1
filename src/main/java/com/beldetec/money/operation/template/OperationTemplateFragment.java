/*
 * Drives the edit screen for an operation template: a record in table T17 that describes a
 * recurring or on-demand money document, with its schedule and reminder. Three child pages in a
 * ViewPager report their root views through setSectionView, and only once all three are present is
 * the form loaded and the smart grids set up. Spinner choices come back through onSelected, and
 * the visibility helpers then show or hide field boxes for the chosen document kind, repetition
 * and alarm. On save, onBeforeSave copies every widget into ContentValues and stores the computed
 * reminder time in a field, which onRecordChanged then reads to decide whether the alarm service
 * must be restarted.
 */
package com.beldetec.money.operation.template;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.task.TaskAlarm;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CommentBox;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TabsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Form fragment that listens to its own FAB and buttons as a click listener, and to the action,
 * type, repetition and alarm spinners as their selection listener.
 */
public class OperationTemplateFragment extends DocumentFormFragment implements View.OnClickListener, SpinnerBox.SelectionListener {

    /**
     * Child pages shown in the ViewPager, in tab order: head, data, repetition; cleared and
     * refilled on every onCreateView.
     */
    private final ArrayList<ActivityHost> pages = new ArrayList<>();

    /**
     * Root views reported by the child pages; each stays null until its page calls setSectionView,
     * and all three must be set before the form loads.
     */
    private View sectionFirst;
    private View sectionThird;
    private View sectionSecond;
    /**
     * Pager holding the three pages; setupTabs binds the activity's shared TabLayout to it.
     */
    private ViewPager viewPager;
    /**
     * Reminder time in milliseconds from the last onBeforeSave, kept so onRecordChanged can
     * compare it with the stored alarm time after the record is written.
     */
    private long alarmTime;

    /**
     * Builds the direction choices for plain transactions from the cash-flow directions, pairing
     * each code with its localized label.
     */
    private ArrayList<SpinnerBox.EntityItem> getDirectionItems() {
        ArrayList<SpinnerBox.EntityItem> directions = new ArrayList<>();
        for (TransactionDirection td : TransactionDirection.getCashFlowDirections()) {
            directions.add(new SpinnerBox.EntityItem(td.getCode(),
                    getString(td.getLabelRes())));
        }
        return directions;
    }

    /**
     * Direction choices for deal documents, taken from the debt directions.
     */
    private ArrayList<SpinnerBox.EntityItem> getDealDirectionItems() {
        ArrayList<SpinnerBox.EntityItem> directions = new ArrayList<>();
        for (TransactionDirection td : TransactionDirection.getDebtDirections()) {
            directions.add(new SpinnerBox.EntityItem(td.getCode(),
                    getString(td.getLabelRes())));
        }
        return directions;
    }

    /**
     * Fixed two-item list for purchase documents: purchase itself, or spending on someone else's
     * behalf.
     */
    private ArrayList<SpinnerBox.EntityItem> getPurchaseDirectionItems() {
        ArrayList<SpinnerBox.EntityItem> directions = new ArrayList<>();
        directions.add(new SpinnerBox.EntityItem(TransactionDirection.PURCHASE.getCode(),
                getString(TransactionDirection.PURCHASE.getLabelRes())));
        directions.add(new SpinnerBox.EntityItem(TransactionDirection.SPEND_FOR_SOMEONE.getCode(),
                getString(TransactionDirection.SPEND_FOR_SOMEONE.getLabelRes())));
        return directions;
    }

    /**
     * Lists the five document kinds the template can produce; the codes are what the action
     * spinner stores in column L8, and TRANSACTION is the default for new templates.
     */
    private ArrayList<SpinnerBox.EntityItem> getDocumentTypeItems() {
        ArrayList<SpinnerBox.EntityItem> types = new ArrayList<>();
        types.add(new SpinnerBox.EntityItem(TransactionKind.TRANSACTION.getCode(),
                getString(R.string.transaction)));
        types.add(new SpinnerBox.EntityItem(TransactionKind.TRANSFER.getCode(),
                getString(R.string.new_transfer_document)));
        types.add(new SpinnerBox.EntityItem(TransactionKind.EXCHANGE.getCode(),
                getString(R.string.new_exchange_document)));
        types.add(new SpinnerBox.EntityItem(TransactionKind.DEAL.getCode(),
                getString(R.string.new_deal_document)));
        types.add(new SpinnerBox.EntityItem(TransactionKind.PURCHASE.getCode(),
                getString(R.string.purchase)));
        return types;
    }

    /**
     * One choice per Repetition value, in enum order; ON_DEMAND among them hides every scheduling
     * field.
     */
    private ArrayList<SpinnerBox.EntityItem> getRepetitionItems() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (Repetition value : Repetition.values()) {
            result.add(new SpinnerBox.EntityItem(value.getCode(),
                    getString(value.getLabelResId())));
        }
        return result;
    }

    /**
     * One choice per OperationType value, saved to column L20.
     */
    private ArrayList<SpinnerBox.EntityItem> getOperationTypeItems() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (OperationType value : OperationType.values()) {
            result.add(new SpinnerBox.EntityItem(value.getCode(),
                    getString(value.getLabelResId())));
        }
        return result;
    }

    /**
     * One choice per TaskAlarm value; MY_TIME is the only key that reveals the custom alarm date
     * box.
     */
    private ArrayList<SpinnerBox.EntityItem> getAlarmItems() {
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (TaskAlarm value : TaskAlarm.values()) {
            result.add(new SpinnerBox.EntityItem(value.getCode(),
                    getString(value.getLabelId())));
        }
        return result;
    }

    /**
     * Points the activity-level tab bar at this form's pager; it is called on resume and when the
     * fragment is shown again, because the tab bar belongs to the activity and another screen may
     * have rebound it.
     */
    private void setupTabs(View view) {
        TabLayout tabs = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        // A tab bar left INVISIBLE stays so; GONE becomes VISIBLE.
        if (tabs.getVisibility() != View.INVISIBLE) {
            tabs.setVisibility(View.VISIBLE);
        }
        // Drops whatever tab listener the previous screen installed before binding to this pager.
        tabs.setOnTabSelectedListener(null);
        tabs.setupWithViewPager(viewPager);
        tabs.setSelectedTabIndicatorColor(AppUtils.getThemeColor(getMainActivity(), R.attr.handyTabIndicatorColor));
    }

    /**
     * Shows the custom alarm date only for the MY_TIME key; every other key, null included, hides
     * it.
     */
    private void updateAlarmDateVisibility(String key) {
        LinearLayout alarmDateSmartBox = (LinearLayout) getView().findViewById(R.id.alarm_date_smart_box);
        if (TaskAlarm.MY_TIME.getCode().equals(key)) {
            alarmDateSmartBox.setVisibility(View.VISIBLE);
        } else {
            alarmDateSmartBox.setVisibility(View.GONE);
        }
    }

    /**
     * Sets which boxes are visible for a document kind code: TRANSFER and EXCHANGE show the target
     * account and hide direction, party, project, category and goods; PURCHASE shows goods and
     * hides category; every other code gets the transaction layout.
     */
    private void updateFieldVisibility(String actionKey) {
        CommentBox actionBox = (CommentBox) getView().findViewById(R.id.comment);
        // Points the comment box at the template table on every call, whatever the kind.
        actionBox.setTableName("T17");
        // Transfer moves money between accounts, so the source account gets the "from" hint and
        // only the target account box is added.
        if (TransactionKind.TRANSFER.getCode().equals(actionKey)) {
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            accountBox.setHint(R.string.from_account_hint);
            getView().findViewById(R.id.direction_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.party_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.project_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.category_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.to_account_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.amount_to_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.goods_smart_box).setVisibility(View.GONE);
        } else if (TransactionKind.EXCHANGE.getCode().equals(actionKey)) {
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            accountBox.setHint(R.string.from_account_hint);
            getView().findViewById(R.id.direction_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.party_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.project_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.category_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.to_account_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.amount_to_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.goods_smart_box).setVisibility(View.GONE);
        } else if (TransactionKind.PURCHASE.getCode().equals(actionKey)) {
            SpinnerBox directionBox = (SpinnerBox) getView().findViewById(R.id.direction);
            directionBox.populate(getPurchaseDirectionItems(), null);
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            accountBox.setHint(R.string.account_hint);
            getView().findViewById(R.id.direction_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.category_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.to_account_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.amount_to_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.goods_smart_box).setVisibility(View.VISIBLE);
        } else {
            SelectBox accountBox = (SelectBox) getView().findViewById(R.id.account);
            accountBox.setHint(R.string.account_hint);
            getView().findViewById(R.id.direction_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.category_smart_box).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.to_account_smart_box).setVisibility(View.GONE);
            getView().findViewById(R.id.amount_to_smart_box).setVisibility(View.GONE);
            SpinnerBox directionBox = (SpinnerBox) getView().findViewById(R.id.direction);
            // Passes the current direction key to populate, so the previous choice can be kept
            // when it exists in the new list.
            if (TransactionKind.DEAL.getCode().equals(actionKey)) {
                directionBox.populate(getDealDirectionItems(), directionBox.getEntityKey());
            } else if (TransactionKind.PURCHASE.getCode().equals(actionKey)) {
                directionBox.populate(getPurchaseDirectionItems(), directionBox.getEntityKey());
            } else {
                directionBox.populate(getDirectionItems(), directionBox.getEntityKey());
            }
            getView().findViewById(R.id.goods_smart_box).setVisibility(View.GONE);
        }
    }

    /**
     * Перед сохранением проверяем заполнение полей:
     * валюта документа,
     * счет проведения документа
     */
    @Override
    protected boolean isSaveAllowed() {
        // Валюта документа, Счет проведения документа
        boolean currencyValid = ((SelectBox) getView().findViewById(R.id.currency)).validateRequired();
        // Currency is validated in its own statement first, so its required check still runs when
        // the account check returns false and the && stops early.
        return ((SelectBox) getView().findViewById(R.id.account)).validateRequired() && currencyValid;
    }

    /**
     * Loads one template row together with the display name (column C8) of each record it
     * references; each alias here is a column name that onBindFields reads.
     */
    @Override
    protected Cursor loadCursor(long id) {
        String source = getTableName();
        // Each LEFT JOIN pairs an id column with a name alias (C46 to C47, L1 to L3, C75 to C76,
        // C80 to C82, C83 to C87, C42 to C45, C26 to C27, L71 to M7, C53 to C66), and an unset
        // reference yields a null name while the row is still returned.
        return HandyApplication.getDatabase().getReadableDatabase().rawQuery("SELECT a.* " +
                ",p.C8 AS C45" +
                ",b.C8 AS C47" +
                ",s.C8 AS L3" +
                ",c.C8 AS C87" +
                ",d.C8 AS C76" +
                ",h.C8 AS C82" +
                ",e.C8 AS C27" +
                ",r.C8 AS M7" +
                ",q.C8 AS C66" +
                " FROM " + source + " a " +
                " LEFT JOIN T4 b ON a.C46 = b.id" +
                " LEFT JOIN T4 s ON a.L1 = s.id" +
                " LEFT JOIN T8 c ON a.C83 = c.id" +
                " LEFT JOIN T2 d ON a.C75 = d.id" +
                " LEFT JOIN T2 h ON a.C80 = h.id" +
                " LEFT JOIN T6 e ON a.C26 = e.id" +
                " LEFT JOIN T24 p ON a.C42 = p.id" +
                " LEFT JOIN T32 r ON a.L71 = r.id" +
                " LEFT JOIN T7 q ON a.C53 = q.id" +
                " WHERE a.id = '" + id + "'", new String[0]);
    }

    /**
     * Routes spinner selections by view id: alarm and repetition have their own handlers, and
     * every other registered spinner, such as action, goes to updateFieldVisibility.
     */
    @Override
    public void onSelected(long viewId, String key, String name, String description) {
        if (viewId == R.id.alarm) {
            updateAlarmDateVisibility(key);
        } else if (viewId == R.id.repetition) {
            updateRepetitionVisibility(key);
        } else {
            updateFieldVisibility(key);
        }
    }

    /**
     * Runs after a save; the alarm service is restarted only when this template has a reminder
     * (alarmTime > 0) that is earlier than the stored one, or when no time is stored, or when the
     * stored time has already passed.
     */
    @Override
    protected void onRecordChanged(long id, boolean pendingSync) {
        // переустанавливаем будильник, если новое время напоминания раньше сохранённого,
        // либо сохранённое не задано или уже прошло
        long serverTime = BaseActivity.getDefaultPrefs().getLong("S82", 0);
        // Example: alarmTime 1000 and S82 2000 restarts the service; alarmTime 3000 with S82 2000
        // still in the future does not, because the stored alarm fires first.
        if (alarmTime > 0 && (alarmTime < serverTime || serverTime == 0 || serverTime < System.currentTimeMillis())) {
            getMainActivity().startAlarmService();
        }
    }

    /**
     * Copies every widget value into the row before it is written; the order matters only at the
     * end, where the next date feeds the alarm calculation.
     */
    @Override
    protected void onBeforeSave(ContentValues cv, boolean isNew) {
        String repetitionKey = ((SpinnerBox) getView().findViewById(R.id.repetition)).getEntityKey();

        cv.put("L20", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());

        cv.put("C46", ((SelectBox) getView().findViewById(R.id.currency)).getEntityId());
        cv.put("C75", ((SelectBox) getView().findViewById(R.id.account)).getEntityId());
        cv.put("C26", ((SelectBox) getView().findViewById(R.id.category)).getEntityId());
        cv.put("C83", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        cv.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());
        cv.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        cv.put("C53", ((SelectBox) getView().findViewById(R.id.goods)).getEntityId());
        cv.put("C74", ((SpinnerBox) getView().findViewById(R.id.direction)).getEntityKey());
        cv.put("L10", ((CalculatorBox) getView().findViewById(R.id.amount)).getDigitalValue());

        cv.put("L29", repetitionKey);
        cv.put("M50", ((CheckBox) getView().findViewById(R.id.autocreate_as_draft)).isChecked() ? 1 : 0);
        cv.put("L44", ((CheckBox) getView().findViewById(R.id.autocreate)).isChecked() ? 1 : 0);
        cv.put("L27", ((CheckBox) getView().findViewById(R.id.active)).isChecked() ? 1 : 0);

        // When no next date is entered, it is derived by advancing the document date by one period
        // of the chosen repetition.
        Long nextDate = ((DateTimeBox) getView().findViewById(R.id.next_date)).getTime();
        if (nextDate == null) {
            nextDate = advanceByPeriod(repetitionKey, ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime());
        }

        // L28 receives the entered or derived next date, which may still be null if
        // advanceByPeriod returns null.
        cv.put("L28", nextDate);
        cv.put("L70", ((DateTimeBox) getView().findViewById(R.id.stop_date)).getTime());

        cv.put("L30", ((EditText) getView().findViewById(R.id.title)).getText().toString());
        cv.put("L8", ((SpinnerBox) getView().findViewById(R.id.action)).getEntityKey());

        cv.put("L1", ((SelectBox) getView().findViewById(R.id.currency_to)).getEntityId());
        cv.put("C80", ((SelectBox) getView().findViewById(R.id.account_to)).getEntityId());
        cv.put("L19", ((CalculatorBox) getView().findViewById(R.id.amount_to)).getDigitalValue());

        // Reminder time comes from the alarm key, the next date and the custom alarm date, and is
        // kept in alarmTime for onRecordChanged as well as stored in L16.
        String alarm = ((SpinnerBox) getView().findViewById(R.id.alarm)).getEntityKey();
        long alarmDate = ((DateTimeBox) getView().findViewById(R.id.alarm_date)).getTime();
        alarmTime = TaskDocumentFragment.calculateAlarmTime(alarm, nextDate, alarmDate);
        cv.put("L17", alarm);
        cv.put("L16", alarmTime);

        // Marks the dashboard for a refresh the next time it is shown, so it reflects the changed
        // template.
        DashboardFragment.refreshOnShow = true;
    }

    /**
     * Fills the widgets from a row loaded by loadCursor, pairing each id column with its joined
     * name alias, and then reconciles visibility for the stored kind, alarm and repetition.
     */
    @Override
    protected void onBindFields(View view, Cursor cursor, long id) {
        ((SelectBox) view.findViewById(R.id.currency)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C46")),
                cursor.getString(cursor.getColumnIndex("C47")));
        ((SelectBox) view.findViewById(R.id.currency_to)).restoreEntity(cursor.getLong(cursor.getColumnIndex("L1")),
                cursor.getString(cursor.getColumnIndex("L3")));

        // The action key is read before the direction spinner is filled, because it decides which
        // direction list applies, as in updateFieldVisibility.
        String actionKey = cursor.getString(cursor.getColumnIndex("L8"));
        ((SpinnerBox) view.findViewById(R.id.action)).populate(getDocumentTypeItems(), actionKey);
        ((SpinnerBox) view.findViewById(R.id.action)).setCallbackListener(this);

        String directionKey = cursor.getString(cursor.getColumnIndex("C74"));
        if (TransactionKind.DEAL.getCode().equals(actionKey)) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(getDealDirectionItems(), directionKey);
        } else if (TransactionKind.PURCHASE.getCode().equals(actionKey)) {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(getPurchaseDirectionItems(), directionKey);
        } else {
            ((SpinnerBox) view.findViewById(R.id.direction)).populate(getDirectionItems(), directionKey);
        }

        ((SelectBox) view.findViewById(R.id.goods)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C53")),
                cursor.getString(cursor.getColumnIndex("C66")));

        ((SelectBox) view.findViewById(R.id.account)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C75")),
                cursor.getString(cursor.getColumnIndex("C76")));
        ((SelectBox) view.findViewById(R.id.account_to)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C80")),
                cursor.getString(cursor.getColumnIndex("C82")));

        ((SelectBox) view.findViewById(R.id.party)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C83")),
                cursor.getString(cursor.getColumnIndex("C87")));
        ((SelectBox) view.findViewById(R.id.project)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C42")),
                cursor.getString(cursor.getColumnIndex("C45")));

        ((SelectBox) view.findViewById(R.id.category)).restoreEntity(cursor.getLong(cursor.getColumnIndex("C26")),
                cursor.getString(cursor.getColumnIndex("C27")));

        String amountTo = cursor.getString(cursor.getColumnIndex("L19"));
        ((CalculatorBox) view.findViewById(R.id.amount_to)).setText(amountTo);

        String amount = cursor.getString(cursor.getColumnIndex("L10"));
        ((CalculatorBox) view.findViewById(R.id.amount)).setText(amount);

        String operationTypeKey = cursor.getString(cursor.getColumnIndex("L20"));
        SpinnerBox spinnerBox = (SpinnerBox) view.findViewById(R.id.type);
        spinnerBox.populate(getOperationTypeItems(), operationTypeKey);
        spinnerBox.setCallbackListener(this);

        String repetitionKey = cursor.getString(cursor.getColumnIndex("L29"));
        SpinnerBox repetitionBox = (SpinnerBox) view.findViewById(R.id.repetition);
        repetitionBox.populate(getRepetitionItems(), repetitionKey);
        repetitionBox.setCallbackListener(this);

        // A stop date of zero leaves the box unset, so no end date is shown.
        long stopDate = cursor.getLong(cursor.getColumnIndex("L70"));
        if (stopDate > 0) {
            ((DateTimeBox) view.findViewById(R.id.stop_date)).setTimeAndRefresh(stopDate);
        }

        // Next date is set without a zero check, unlike the stop date.
        long nextDate = cursor.getLong(cursor.getColumnIndex("L28"));
        ((DateTimeBox) view.findViewById(R.id.next_date)).setTimeAndRefresh(nextDate);

        // Flags are stored as 1 or 0, so any other stored value leaves the box unchecked.
        int autocreateAsDraft = cursor.getInt(cursor.getColumnIndex("M50"));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.autocreate_as_draft);
        checkBox.setChecked(autocreateAsDraft == 1);
        checkBox.invalidate();

        int autocreate = cursor.getInt(cursor.getColumnIndex("L44"));
        checkBox = (CheckBox) view.findViewById(R.id.autocreate);
        checkBox.setChecked(autocreate == 1);
        checkBox.invalidate();

        int active = cursor.getInt(cursor.getColumnIndex("L27"));
        checkBox = (CheckBox) view.findViewById(R.id.active);
        checkBox.setChecked(active == 1);

        ((EditText) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("L30")));

        SelectBox selectBox = (SelectBox) view.findViewById(R.id.person);
        // The person box is shown only when preference B42 is on; this method never hides it.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        selectBox.restoreEntity(cursor.getLong(cursor.getColumnIndex("L71")),
                cursor.getString(cursor.getColumnIndex("M7")));

        // The alarm spinner keeps its listener so later changes update the custom date box.
        String alarmKey = cursor.getString(cursor.getColumnIndex("L17"));
        spinnerBox = (SpinnerBox) view.findViewById(R.id.alarm);
        spinnerBox.populate(getAlarmItems(), alarmKey);
        view.findViewById(R.id.alarm_smart_box).setVisibility(View.VISIBLE);
        spinnerBox.setCallbackListener(this);

        // Any repetition other than ON_DEMAND shows the scheduling boxes here;
        // updateRepetitionVisibility at the end applies the same rule again.
        if (!Repetition.ON_DEMAND.getCode().equals(repetitionKey)) {
            view.findViewById(R.id.alarm_smart_box).setVisibility(View.VISIBLE);
            view.findViewById(R.id.autocreate_smart_box).setVisibility(View.VISIBLE);
            view.findViewById(R.id.autocreate_as_draft_smart_box).setVisibility(View.VISIBLE);
            view.findViewById(R.id.next_date_smart_box).setVisibility(View.VISIBLE);
            view.findViewById(R.id.stop_date_smart_box).setVisibility(View.VISIBLE);
        }


        // For MY_TIME the saved reminder time (L16) is restored; otherwise the date box is seeded
        // with the next date, so switching to MY_TIME later starts from that date.
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.alarm_date);
        if (TaskAlarm.MY_TIME.getCode().equals(alarmKey)) {
            dateTimeBox.setTimeAndRefresh(cursor.getLong(cursor.getColumnIndex("L16")));
            view.findViewById(R.id.alarm_date_smart_box).setVisibility(View.VISIBLE);
        } else {
            dateTimeBox.setTimeAndRefresh(nextDate);
        }

        // Runs after every value is bound, so the hint, direction list and visibility match the
        // stored kind, alarm and repetition.
        updateFieldVisibility(actionKey);
        updateAlarmDateVisibility(spinnerBox.getEntityKey());
        updateRepetitionVisibility(repetitionBox.getEntityKey());
    }

    public void onSectionsUpdated(boolean refreshSecond, boolean refreshThird) {

    }

    /**
     * Records a page's root view: refreshFirst stores the first section, otherwise refreshSecond
     * stores the second, and with both false the third; each call then tries to finish loading.
     */
    public void setSectionView(boolean refreshFirst, boolean refreshSecond, View view) {
        if (refreshFirst) {
            sectionFirst = view;
        } else if (refreshSecond) {
            sectionSecond = view;
        } else {
            sectionThird = view;
        }
        refreshSectionsIfReady();
    }

    /**
     * Loads the form and builds the grids only once all three sections exist; any later call
     * repeats the whole load.
     */
    public void refreshSectionsIfReady() {
        if (sectionFirst != null && sectionThird != null && sectionSecond != null) {
            loadForm(getView());
            viewPager.setCurrentItem(0);
            // Each section view is paired with a preference key and an id list exactly as written
            // here, and the id lists are declared below.
            setupSmartGrid(sectionSecond, "B64", firstSectionIds);
            setupSmartGrid(sectionFirst, "B65", secondSectionIds);
            setupSmartGrid(sectionThird, "B66", thirdSectionIds);
        }
    }

    /**
     * Field boxes of the document part: kind, direction, parties, accounts, amounts and goods.
     */
    public Integer[] firstSectionIds = new Integer[]{R.id.action_smart_box, R.id.direction_smart_box,
            R.id.person_smart_box, R.id.category_smart_box, R.id.party_smart_box,
            R.id.project_smart_box, R.id.account_smart_box, R.id.amount_smart_box,
            R.id.to_account_smart_box, R.id.amount_to_smart_box, R.id.goods_smart_box};

    /**
     * Field boxes for date, title, comment and the active flag.
     */
    public Integer[] secondSectionIds = new Integer[]{R.id.date_smart_box, R.id.title_smart_box,
            R.id.comment_smart_box, R.id.active_smart_box};

    /**
     * Field boxes for the schedule and reminder, the same set that updateRepetitionVisibility
     * toggles.
     */
    public Integer[] thirdSectionIds = new Integer[]{R.id.repetition_smart_box, R.id.next_date_smart_box,
            R.id.alarm_smart_box, R.id.alarm_date_smart_box, R.id.autocreate_smart_box,
            R.id.autocreate_as_draft_smart_box, R.id.stop_date_smart_box};


    /**
     * Sets defaults for a new template: last-used entities from app preferences, the current time
     * as document date, TRANSACTION as kind and no alarm; then applies the visibility rules and
     * the optional-field preferences.
     */
    @Override
    protected void onFieldsInitialized(View view) {
        // Saved app state: each entity pair is an id under one key and a display name under
        // another, for example K8 and K9 for currency.
        Map<String, ?> stateValues = getMainActivity().getAllAppPrefs();
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();

        SelectBox currencySelectBox = (SelectBox) view.findViewById(R.id.currency);
        SelectBox partySelectBox = (SelectBox) view.findViewById(R.id.party);
        SelectBox accountBox = (SelectBox) view.findViewById(R.id.account);
        SelectBox personBox = (SelectBox) view.findViewById(R.id.person);
        if (prefs.getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }

        personBox.restoreEntity((Long) stateValues.get("K39"),
                (String) stateValues.get("K40"));
        currencySelectBox.restoreEntity((Long) stateValues.get("K8"),
                (String) stateValues.get("K9"));
        partySelectBox.restoreEntity((Long) stateValues.get("K16"),
                (String) stateValues.get("K17"));
        accountBox.restoreEntity((Long) stateValues.get("K19"),
                (String) stateValues.get("K18"));

        DateTimeBox docDate = (DateTimeBox) view.findViewById(R.id.doc_date);
        docDate.setTimeAndRefresh(new Date().getTime());

        // New templates start as plain transactions, so the direction spinner gets the cash-flow
        // list with nothing preselected.
        String firstAction = TransactionKind.TRANSACTION.getCode();

        SpinnerBox directionBox = (SpinnerBox) view.findViewById(R.id.direction);
        directionBox.populate(getDirectionItems(), null);

        SpinnerBox spinnerBox = (SpinnerBox) view.findViewById(R.id.action);
        spinnerBox.populate(getDocumentTypeItems(), firstAction);
        spinnerBox.setCallbackListener(this);

        spinnerBox = (SpinnerBox) view.findViewById(R.id.type);
        spinnerBox.populate(getOperationTypeItems(), null);
        spinnerBox.setCallbackListener(this);

        SpinnerBox repetitionBox = (SpinnerBox) view.findViewById(R.id.repetition);
        repetitionBox.populate(getRepetitionItems(), null);
        repetitionBox.setCallbackListener(this);

        spinnerBox = (SpinnerBox) view.findViewById(R.id.alarm);
        // Alarm defaults to NONE, which keeps the custom alarm date hidden.
        spinnerBox.populate(getAlarmItems(), TaskAlarm.NONE.getCode());
        spinnerBox.setCallbackListener(this);

        // The alarm date starts at the document date, so choosing MY_TIME shows a sensible
        // starting point.
        DateTimeBox dateTime = (DateTimeBox) view.findViewById(R.id.alarm_date);
        dateTime.setTimeAndRefresh(docDate.getTime());

        // Visibility is applied before the preference overrides below, so those overrides are not
        // hidden again.
        updateFieldVisibility(firstAction);
        updateAlarmDateVisibility(spinnerBox.getEntityKey());
        updateRepetitionVisibility(repetitionBox.getEntityKey());

        // Preferences B20, I24 and I23 can force the comment, project and party boxes on; they are
        // never turned off here.
        if (BaseActivity.getDefaultPrefs().getBoolean("B20", false)) {
            view.findViewById(R.id.comment_smart_box).setVisibility(View.VISIBLE);
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("I24", false)) {
            view.findViewById(R.id.project_smart_box).setVisibility(View.VISIBLE);
        }
        if (BaseActivity.getDefaultPrefs().getBoolean("I23", false)) {
            view.findViewById(R.id.party_smart_box).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the schedule and reminder boxes for a repetition key: ON_DEMAND hides all
     * six, and any other key, null included, shows them.
     */
    public void updateRepetitionVisibility(String repetitionKey) {
        LinearLayout nextDateSmartBox = (LinearLayout) getView().findViewById(R.id.next_date_smart_box);
        LinearLayout stopDateSmartBox = (LinearLayout) getView().findViewById(R.id.stop_date_smart_box);
        LinearLayout autocreateSmartBox = (LinearLayout) getView().findViewById(R.id.autocreate_smart_box);
        LinearLayout autocreateAsDraftSmartBox = (LinearLayout) getView().findViewById(R.id.autocreate_as_draft_smart_box);
        LinearLayout alarmSmartBox = (LinearLayout) getView().findViewById(R.id.alarm_smart_box);
        LinearLayout alarmDateSmartBox = (LinearLayout) getView().findViewById(R.id.alarm_date_smart_box);
        SpinnerBox alarmBox = (SpinnerBox) getView().findViewById(R.id.alarm);

        // With ON_DEMAND there is no schedule, so next date, stop date, auto-create options and
        // both alarm boxes are hidden.
        if (Repetition.ON_DEMAND.getCode().equals(repetitionKey)) {
            nextDateSmartBox.setVisibility(View.GONE);
            stopDateSmartBox.setVisibility(View.GONE);
            autocreateSmartBox.setVisibility(View.GONE);
            autocreateAsDraftSmartBox.setVisibility(View.GONE);
            alarmSmartBox.setVisibility(View.GONE);
            alarmDateSmartBox.setVisibility(View.GONE);
        } else {
            // For a scheduled repetition, the alarm date box is not forced on; it follows the
            // current alarm key, so it appears only for MY_TIME.
            stopDateSmartBox.setVisibility(View.VISIBLE);
            nextDateSmartBox.setVisibility(View.VISIBLE);
            autocreateSmartBox.setVisibility(View.VISIBLE);
            autocreateAsDraftSmartBox.setVisibility(View.VISIBLE);
            alarmSmartBox.setVisibility(View.VISIBLE);
            updateAlarmDateVisibility(alarmBox.getEntityKey());
        }
    }

    /**
     * onViewTouched runs first for every click, and the view is then matched to a save variant or
     * to delete.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        // The floating button and the save button both call save(true, false).
        if (v.equals(fabView)) {
            save(true, false);
        } else if (v.getId() == R.id.save) {
            save(true, false);
        } else if (v.getId() == R.id.save_and_copy) {
            // save_and_copy passes true as the second flag; preliminary_save passes false as the
            // first.
            save(true, true);
        } else if (v.getId() == R.id.delete) {
            requestDelete();
        } else if (v.getId() == R.id.preliminary_save) {
            save(false, false);
        }
    }

    /**
     * Inflates the template layout, binds it to table T17 and builds the three pages; the form
     * itself is loaded later, in refreshSectionsIfReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operation_template, root, false);

        setTableName("T17");
        setTabsHidden();

        // Automatic loading is turned off because the form is loaded only when all three section
        // views have been reported.
        setSkipAutoLoad(true);

        // fabView is checked by onClick to route floating-button taps to save.
        fabView = createFab(view, this, false);

        // Each page gets this form through idListToSql before setTabsHidden is called.
        OperationTemplateHeadFragment headFragment = new OperationTemplateHeadFragment();
        headFragment.idListToSql(this);
        headFragment.setTabsHidden();

        OperationTemplateDataFragment dataFragment = new OperationTemplateDataFragment();
        dataFragment.idListToSql(this);
        dataFragment.setTabsHidden();

        RepetitionTabFragment repetitionFragment = new RepetitionTabFragment();
        repetitionFragment.idListToSql(this);
        repetitionFragment.setTabsHidden();

        // Clearing first keeps the page list at three when the view is recreated on the same
        // fragment.
        pages.clear();
        pages.add(headFragment);
        pages.add(dataFragment);
        pages.add(repetitionFragment);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabsAdapter adapter = new TabsAdapter(this, getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps all three pages instantiated, not just
        // the neighbours of the current one.
        viewPager.setOffscreenPageLimit(pages.size());

        return view;
    }

    /**
     * The tab bar is rebound when the fragment is shown again, since it is shared with other
     * screens.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupTabs(getView());
        }
    }

    /**
     * The tab bar is also rebound on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupTabs(getView());
    }

    /**
     * Screen title comes from the operation_template string resource.
     */
    @Override
    public String getAppName() {
        return getActivity().getString(R.string.operation_template);
    }
}
