/*
 * Shows the dashboard's list of open tasks due up to the end of today, or up to the end of
 * tomorrow when that option is on, and gives each row a popup of actions. Six display options live
 * in Boolean fields that stay null until their getter first reads them from the default
 * SharedPreferences. buildMenu offers a toggle for each option, and onMenuItemSelected flips it,
 * writes the new value back and calls host.markChanged. refresh passes the options and the time
 * window to the inherited loadTasks. The row popup turns a choice into a status change,
 * reschedule, reminder update, call, email or document open, and remindTomorrow writes straight to
 * the database inside a transaction.
 */
package com.beldetec.money.dashboard.cards;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.calendar.CalendarFilterDialog;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.task.TaskAlarm;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.tasktype.TaskType;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

public class ActiveTasksCard extends TaskListCard {

    /**
     * Each option field is tri-state: null means not yet loaded. The first getter call reads the
     * preference and later calls reuse the cached value. onMenuItemSelected keeps the field and
     * the stored preference equal.
     */
    private Boolean showTomorrow;
    private Boolean groupByType;
    private Boolean colorUsage;
    private Boolean showSystemEvents;
    private Boolean collapseGroups;
    private Boolean hideRecurring;

    public ActiveTasksCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_active_tasks), R.drawable.card_active_tasks);
    }

    /**
     * Reads preference "B32" on first use, defaulting to false; it only affects output while
     * system events are shown, because buildMenu offers its toggle only then.
     */
    private boolean getHideRecurring() {
        if (hideRecurring == null)
            hideRecurring = BaseActivity.getDefaultPrefs().getBoolean("B32", false);
        return hideRecurring;
    }

    private boolean getShowTomorrow() {
        if (showTomorrow == null)
            showTomorrow = BaseActivity.getDefaultPrefs().getBoolean("I15", false);
        return showTomorrow;
    }

    private boolean getGroupByType() {
        if (this.groupByType == null)
            this.groupByType = BaseActivity.getDefaultPrefs().getBoolean("B6", false);
        return this.groupByType;
    }

    private boolean getColorUsage() {
        if (this.colorUsage == null)
            this.colorUsage = BaseActivity.getDefaultPrefs().getBoolean("B7", false);
        return this.colorUsage;
    }

    private boolean getSystemEvents() {
        if (this.showSystemEvents == null)
            this.showSystemEvents = BaseActivity.getDefaultPrefs().getBoolean("B30", false);
        return this.showSystemEvents;
    }

    /**
     * Unlike the other five options, this one defaults to true when preference "B92" has never
     * been written.
     */
    private boolean getCollapseGroups() {
        if (this.collapseGroups == null)
            this.collapseGroups = BaseActivity.getDefaultPrefs().getBoolean("B92", true);
        return this.collapseGroups;
    }


    @Override
    protected View.OnClickListener createRecordMenuListener(final long id, final String type, final long linkedId, final long startAt, final long endAt, final String systemEventId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.getMainActivity().hapticFeedback(view);

                PopupMenu popup = new PopupMenu(host.getContext(), view);
                // The inherited helpers add their own items to the popup and return the number and
                // address that the plain call and send-email items below use; the results are
                // captured as finals for the click handler.
                final String tel = addCallMenuItems(popup, type, linkedId);
                final String email = addEmailMenuItem(popup, type, linkedId);

                // Rows of the system type get only an open item. Every other type gets edit, copy,
                // remind-tomorrow, the three status changes and a postpone submenu.
                if (TaskType.SYSTEM.getCode().equals(type)) {
                    popup.getMenu().add(Menu.NONE, R.id.dash_open_system_event, Menu.NONE, host.getString(R.string.popup_open));
                } else {
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_edit, Menu.NONE, host.getString(R.string.popup_edit));
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_copy, Menu.NONE, host.getString(R.string.popup_copy));
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_remind_tomorrow, Menu.NONE, host.getString(R.string.popup_remind_tomorrow));
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_done, Menu.NONE, host.getString(R.string.popup_done));
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_cancel, Menu.NONE, host.getString(R.string.popup_cancel));
                    popup.getMenu().add(Menu.NONE, R.id.dash_record_archive, Menu.NONE, host.getString(R.string.popup_archive));
                    Menu postponeSubmenu = popup.getMenu().addSubMenu(host.getString(R.string.popup_postpone));
                    postponeSubmenu.add(Menu.NONE, R.id.dash_record_postpone_1_day, Menu.NONE, host.getString(R.string.popup_postpone_1_day));
                    postponeSubmenu.add(Menu.NONE, R.id.dash_record_postpone_2_days, Menu.NONE, host.getString(R.string.popup_postpone_2_days));
                    postponeSubmenu.add(Menu.NONE, R.id.dash_record_postpone_3_days, Menu.NONE, host.getString(R.string.popup_postpone_3_days));
                    postponeSubmenu.add(Menu.NONE, R.id.dash_record_postpone_1_week, Menu.NONE, host.getString(R.string.popup_postpone_1_week));
                    postponeSubmenu.add(Menu.NONE, R.id.dash_record_postpone_1_month, Menu.NONE, host.getString(R.string.popup_postpone_1_month));
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        host.getMainActivity().hapticFeedback(item.getActionView());
                        // Edit and copy both open TaskDocumentFragment with a MoneyRecord that
                        // carries only the id. The copy path differs only by setting isSynced to
                        // true, so that flag is the one thing the fragment receives to tell them
                        // apart.
                        if (item.getItemId() == R.id.dash_record_edit) {

                            MoneyRecord fakeRecord = new MoneyRecord();
                            fakeRecord.id = id;

                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, fakeRecord);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_copy) {

                            MoneyRecord fakeRecord = new MoneyRecord();
                            fakeRecord.id = id;
                            fakeRecord.isSynced = true;

                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, fakeRecord);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_send_email) {
                            composeEmail(email);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_call) {
                            dialPhone(tel);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_call_mobile
                                || item.getItemId() == R.id.dash_record_call_phone
                                || item.getItemId() == R.id.dash_record_call_work) {

                            dialPhone(item.getTitle().toString());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_remind_tomorrow) {
                            remindTomorrow(id);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_done) {
                            changeTaskStatus(id, TaskStatusFilter.DONE.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_archive) {
                            changeTaskStatus(id, TaskStatusFilter.ARCHIVED.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_cancel) {
                            changeTaskStatus(id, TaskStatusFilter.CANCELLED.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_day) {
                            rescheduleByInterval(id, 1, startAt, endAt, systemEventId);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_2_days) {
                            rescheduleByInterval(id, 2, startAt, endAt, systemEventId);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_3_days) {
                            rescheduleByInterval(id, 3, startAt, endAt, systemEventId);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_week) {
                            rescheduleWeekly(id, startAt, endAt, systemEventId);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_month) {
                            rescheduleMonthly(id, startAt, endAt, systemEventId);
                            return true;
                        } else if (item.getItemId() == R.id.dash_open_system_event) {
                            openCalendarEvent(id, 0L, 0L);
                            return true;
                        }
                        // Any id not matched above returns false, so the popup treats the click as
                        // unhandled.
                        return false;
                    }
                });
                popup.show();
            }
        };
    }

    @Override
    public void refresh() {
        try {
            // The lower bound is 0 rather than the start of today, unlike the finance cards, so
            // the window handed to loadTasks reaches back to the epoch; only the upper bound moves
            // with the tomorrow option.
            long start = 0;
            long end = getShowTomorrow() ? AppUtils.endOfTomorrow(System.currentTimeMillis()) :
                    AppUtils.endOfDay(System.currentTimeMillis());

            // Arguments are positional and must follow loadTasks' parameter order; the four
            // literal false values are fixed settings this card has no menu entry for.
            loadTasks(start, end, getGroupByType(), getColorUsage(), false,
                    false, getSystemEvents(), getHideRecurring(), getCollapseGroups(), false);
        } catch (Exception e) {
            // Failures go to reportError and are not rethrown, so a failed load does not stop the
            // caller.
            reportError(e);
        }
    }

    // Sets the task's next alarm to 8 hours after the end of today.
    public void remindTomorrow(long id) {
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached, so any failure before that rolls the update back.
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            // Sets columns L16 and L17 of table T12 on the row with this id; the three
            // placeholders are bound in order 1 to 3 below.
            String sql = "UPDATE " + "T12" +
                    " SET " + "L16" + " =?," +
                    "L17" + " =?" +
                    " WHERE " + "id" + " = ? ";

            SQLiteStatement updateStatement = db.compileStatement(sql);
            // For example, if endOfDay returns 23:59:59.999 today, adding 8 hours gives
            // 07:59:59.999 tomorrow.
            updateStatement.bindLong(1, AppUtils.addHours(AppUtils.endOfDay(System.currentTimeMillis()), 8));
            // The code of TaskAlarm.MY_TIME is stored in L17 next to the time written to L16.
            updateStatement.bindString(2, TaskAlarm.MY_TIME.getCode());
            updateStatement.bindLong(3, id);
            updateStatement.execute();
            db.setTransactionSuccessful();
            host.markChanged(this);
        } catch (Exception e) {
            // The user sees the message first, then the exception is rethrown wrapped in a
            // RuntimeException, so the popup handler that called this also fails; the finally
            // block still ends the transaction.
            host.getMainActivity().showMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void buildMenu(Menu menu) {
        // Each toggle's label names the state a tap would switch to, so the text is picked from
        // the current value.
        menu.add(Menu.NONE, R.id.dash_card_task_group_by_type, Menu.NONE, getGroupByType() ?
                host.getString(R.string.popup_no_group_by_type) : host.getString(R.string.popup_group_by_type));

        // The collapse-on-start item appears only while grouping by type is on, and the
        // hide-recurring item only while system events are shown.
        if (getGroupByType()) {
            menu.add(Menu.NONE, R.id.dash_card_collapse_groups, Menu.NONE, getCollapseGroups() ?
                    host.getString(R.string.popup_expand_groups_on_start) : host.getString(R.string.popup_collapse_groups_on_start));
        }

        menu.add(Menu.NONE, R.id.dash_card_color_usage, Menu.NONE, getColorUsage() ?
                host.getString(R.string.popup_use_priority_color) : host.getString(R.string.popup_use_type_color));

        menu.add(Menu.NONE, R.id.dash_card_system_calendar_events, Menu.NONE, getSystemEvents() ?
                host.getString(R.string.popup_hide_system_calendar_events) : host.getString(R.string.popup_show_system_calendar_events));

        if (getSystemEvents())
            menu.add(Menu.NONE, R.id.dash_card_hide_recurring_events, Menu.NONE, getHideRecurring() ?
                    host.getString(R.string.popup_show_recurring_events) : host.getString(R.string.popup_hide_recurring_events));

        menu.add(Menu.NONE, R.id.dash_card_show_tomorrow_tasks, Menu.NONE, getShowTomorrow() ?
                host.getString(R.string.popup_hide_tomorrow_tasks) : host.getString(R.string.popup_show_tomorrow_tasks));

        menu.add(Menu.NONE, R.id.dash_card_calendar_filter, Menu.NONE, host.getString(R.string.dash_card_calendar_filter));
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Each toggle inverts the value through its getter, so a still-null field is loaded first.
        // It then stores the result with apply(), which writes the preference asynchronously,
        // calls host.markChanged and returns true.
        if (itemId == R.id.dash_card_task_group_by_type) {
            this.groupByType = !getGroupByType();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B6", this.groupByType).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_calendar_filter) {
            // Opens CalendarFilterDialog for the host through the activity's fragment manager,
            // tagged with the dialog's class name.
            CalendarFilterDialog.newInstance(host).show(host.getMainActivity().getSupportFragmentManager(), CalendarFilterDialog.class.getName());
        } else if (itemId == R.id.dash_card_collapse_groups) {
            this.collapseGroups = !getCollapseGroups();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B92", this.collapseGroups).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_color_usage) {
            this.colorUsage = !getColorUsage();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B7", this.colorUsage).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_system_calendar_events) {
            this.showSystemEvents = !getSystemEvents();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B30", this.showSystemEvents).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_hide_recurring_events) {
            this.hideRecurring = !getHideRecurring();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B32", this.hideRecurring).apply();
            host.markChanged(this);
            return true;
        } else if (itemId == R.id.dash_card_show_tomorrow_tasks) {
            this.showTomorrow = !getShowTomorrow();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I15", this.showTomorrow).apply();
            host.markChanged(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    /**
     * Static so the key can be read without an instance; getCardId returns the same value, keeping
     * both ids equal.
     */
    public static String cardKey() {
        return "G14";
    }

    @Override
    public String getCardId() {
        return cardKey();
    }
}
