/*
 * Dashboard card that lists shopping tasks and their items. refresh turns the "B14" period
 * preference into a due-date window and hands it to the inherited loadTasks. For each bound task
 * row, onItemBound reads the task's goods from T13 into an inner list. Tapping a good strikes it
 * through and saves it as DONE; long-pressing clears the strike and saves it ACTIVE. Card-menu
 * choices flip cached preferences, persist them and ask the host to redraw the card. Each task row
 * gets a popup for edit, copy, status changes and postponing, and the header image toggles
 * keep-screen-on.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatus;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

public class ShoppingCard extends TaskListCard {
    /**
     * The four boxed fields cache default preferences; null means not yet read. The getters below
     * fill them on first use, and onMenuItemSelected writes both the field and the preference so
     * both stay in step.
     */
    private Boolean groupByType;
    private Boolean expandGroupsOnStart;
    private Boolean priorityColor;
    private Integer taskPeriod;//preferred time period for listing tasks

    public static String getCardCode() {
        return "G16";
    }

    public ShoppingCard(@NonNull DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_shopping), R.drawable.card_shopping);
    }

    private boolean isGroupedByType() {
        if (groupByType == null) {
            // Grouping by type is off unless the preference says otherwise.
            groupByType = BaseActivity.getDefaultPrefs().getBoolean("B12", false);
        }
        return groupByType;
    }

    private boolean isPriorityColorUsed() {
        if (priorityColor == null) {
            priorityColor = BaseActivity.getDefaultPrefs().getBoolean("B13", false);
        }
        return priorityColor;
    }

    private boolean isExpandedOnStart() {
        if (expandGroupsOnStart == null) {
            // Unlike the other flags, this defaults to true.
            expandGroupsOnStart = BaseActivity.getDefaultPrefs().getBoolean("B94", true);
        }
        return expandGroupsOnStart;
    }

    @SuppressWarnings("FeatureEnvy")
    private int getTaskPeriod() {
        if (taskPeriod == null) {
            // Defaults to 1, the this-week window. refresh and buildMenu recognise only 1 to 4.
            taskPeriod = BaseActivity.getDefaultPrefs().getInt("B14", 1);
        }
        return taskPeriod;
    }

    @Override
    public int getImageTint(@NonNull ImageView sender) {
        // Picks the drawable from the image view's keep-screen-on flag. These are the same two
        // images getClickListener switches between, so the icon reflects the current state.
        if (sender.getKeepScreenOn()) {
            return R.drawable.keep_screen_on;
        }
        return R.drawable.keep_screen_on_off;
    }

    @NonNull
    @Override
    protected View.OnClickListener createRecordMenuListener(final long recordId, final String recordName, final long parentId, final long dueFrom, final long dueTo, final String rescheduleField) {
        return new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                host.getMainActivity().hapticFeedback(v);
                PopupMenu popup = new PopupMenu(host.getContext(), v);
                popup.getMenu().add(Menu.NONE, R.id.dash_record_edit, 0, host.getString(R.string.popup_edit));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_copy, 0, host.getString(R.string.popup_copy));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_done, 0, host.getString(R.string.popup_done));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_cancel, 0, host.getString(R.string.popup_cancel));
                popup.getMenu().add(Menu.NONE, R.id.dash_record_archive, 0, host.getString(R.string.popup_archive));
                SubMenu subMenuPostpone = popup.getMenu().addSubMenu(host.getString(R.string.popup_postpone));
                subMenuPostpone.add(Menu.NONE, R.id.dash_record_postpone_1_day, 0, host.getString(R.string.popup_postpone_1_day));
                subMenuPostpone.add(Menu.NONE, R.id.dash_record_postpone_2_days, 0, host.getString(R.string.popup_postpone_2_days));
                subMenuPostpone.add(Menu.NONE, R.id.dash_record_postpone_3_days, 0, host.getString(R.string.popup_postpone_3_days));
                subMenuPostpone.add(Menu.NONE, R.id.dash_record_postpone_1_week, 0, host.getString(R.string.popup_postpone_1_week));
                subMenuPostpone.add(Menu.NONE, R.id.dash_record_postpone_1_month, 0, host.getString(R.string.popup_postpone_1_month));

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(@NonNull MenuItem item) {
                        host.getMainActivity().hapticFeedback(item.getActionView());
                        // Edit and copy both open the task form with the same record id. Copy
                        // differs only by setting isSynced to true on the passed record.
                        if (item.getItemId() == R.id.dash_record_edit) {//edit task and refresh dashboard
                            MoneyRecord record = new MoneyRecord();
                            record.id = recordId;
                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, record);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_copy) {//copy task and refresh dashboard
                            MoneyRecord record = new MoneyRecord();
                            record.id = recordId;
                            record.isSynced = true;
                            host.getMainActivity().openFragment(TaskDocumentFragment.class, true, record);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_done) {
                            // Done, archive and cancel go through the inherited changeTaskStatus,
                            // each with its own status code.
                            changeTaskStatus(recordId, TaskStatusFilter.DONE.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_archive) {
                            changeTaskStatus(recordId, TaskStatusFilter.ARCHIVED.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_cancel) {
                            changeTaskStatus(recordId, TaskStatusFilter.CANCELLED.getCode());
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_day) {
                            // Postponing by 1, 2 or 3 days passes the day count to
                            // rescheduleByInterval. A week and a month use their own helpers with
                            // the same arguments.
                            rescheduleByInterval(recordId, 1, dueFrom, dueTo, rescheduleField);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_2_days) {
                            rescheduleByInterval(recordId, 2, dueFrom, dueTo, rescheduleField);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_3_days) {
                            rescheduleByInterval(recordId, 3, dueFrom, dueTo, rescheduleField);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_week) {
                            rescheduleWeekly(recordId, dueFrom, dueTo, rescheduleField);
                            return true;
                        } else if (item.getItemId() == R.id.dash_record_postpone_1_month) {
                            rescheduleMonthly(recordId, dueFrom, dueTo, rescheduleField);
                            return true;
                        }
                        // Unknown item ids are reported as not handled.
                        return false;
                    }
                });

                popup.show();//showing popup menu
            }
        };
    }

    @Override
    public void refresh() {
        try {
            // For periods 1 and 3 dueFrom stays 0, so the window also covers every earlier,
            // overdue task. A period outside 1 to 4 leaves the window at 0 to now and does not
            // change lastUpdateText.
            long dueFrom = 0;   //start of the listed period
            long dueTo = System.currentTimeMillis();

            int period = getTaskPeriod();
            boolean weekStartsOnMonday = BaseActivity.getDefaultPrefs().getBoolean("S15", false);

            if (1 == period) {
                dueTo = AppUtils.endOfWeek(System.currentTimeMillis(), weekStartsOnMonday);
                lastUpdateText = host.getString(R.string.popup_task_this_week);
            } else if (2 == period) {
                // For next week the range starts at this week's start plus 7 days and ends at the
                // end of the week containing now plus 7 days, so it covers all of next week.
                dueFrom = AppUtils.addDays(AppUtils.startOfWeek(System.currentTimeMillis(), weekStartsOnMonday), 7);   //7 days
                dueTo = AppUtils.endOfWeek(AppUtils.addDays(dueTo, 7), weekStartsOnMonday); //end of next week
                lastUpdateText = host.getString(R.string.popup_task_next_week);
            } else if (3 == period) {
                dueTo = AppUtils.endOfMonth(System.currentTimeMillis());
                lastUpdateText = host.getString(R.string.popup_task_this_month);
            } else if (4 == period) {
                // Next month is bounded on both sides, so current-month tasks are left out.
                dueFrom = AppUtils.startOfNextMonth(System.currentTimeMillis());
                dueTo = AppUtils.endOfNextMonth(System.currentTimeMillis());
                lastUpdateText = host.getString(R.string.popup_task_next_month);
            }
            // Only the window and the three cached preferences vary here. The other loadTasks
            // flags are fixed for this card.
            loadTasks(dueFrom, dueTo, isGroupedByType(), isPriorityColorUsed(), false, true, false, true, isExpandedOnStart(), false);

        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void buildMenu(@NonNull Menu menu) {
        int period = getTaskPeriod();
        // The menu leaves out the period already in use, so three period choices appear at any
        // time.
        if (1 != period) {
            menu.add(Menu.NONE, R.id.dash_card_task_this_week, 0, host.getString(R.string.popup_task_this_week));
        }
        if (2 != period) {
            menu.add(Menu.NONE, R.id.dash_card_task_next_week, 0, host.getString(R.string.popup_task_next_week));
        }
        if (3 != period) {
            menu.add(Menu.NONE, R.id.dash_card_task_this_month, 0, host.getString(R.string.popup_task_this_month));
        }
        if (4 != period) {
            menu.add(Menu.NONE, R.id.dash_card_task_next_month, 0, host.getString(R.string.popup_task_next_month));
        }
        // The label names the action that follows from the current state, since selecting it flips
        // the preference.
        menu.add(Menu.NONE, R.id.dash_card_task_group_by_type, 0, isGroupedByType() ? host.getString(R.string.popup_no_group_by_type) : host.getString(R.string.popup_group_by_type));
        // The expand-on-start choice is offered only while tasks are grouped by type.
        if (isGroupedByType()) {
            menu.add(Menu.NONE, R.id.dash_card_collapse_groups, 0, isExpandedOnStart() ? host.getString(R.string.popup_expand_groups_on_start) : host.getString(R.string.popup_collapse_groups_on_start));
        }
        menu.add(Menu.NONE, R.id.dash_card_color_usage, 0, isPriorityColorUsed() ? host.getString(R.string.popup_use_priority_color) : host.getString(R.string.popup_use_type_color));
    }

    /**
     * Update the UI of dashboard row for particular shopping task
     *
     * @param view    - root view of card related to this task
     * @param idSheet - id of shopping task sheet we need to bind to dashboard list rows
     */
    @Override
    protected void onItemBound(View view, long idSheet) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // Joins T7 through C53 to get C8 as C66, used as the display name. Rows are ordered by L13
        // first, then L23 and C66.
        String queryStringSelect = "SELECT a.*,b.C8 AS C66 FROM T13 a  LEFT JOIN T7 b ON a.C53 = b.id WHERE a.C1 = ?  ORDER BY L13, L23, C66";
        Cursor shoppingC = db.rawQuery(queryStringSelect, new String[]{String.valueOf(idSheet)});
        if (shoppingC != null) {

            if (shoppingC.getCount() > 0) {
                LinearLayout details = (LinearLayout) view.findViewById(R.id.goods);

                while (shoppingC.moveToNext()) {
                    // A new row is inflated per good and appended to the goods container inside
                    // the task's row.
                    View shoppingListItem = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_shopping_data, null);
                    // The good's id is stored as a string tag on the inflated row root. The click
                    // handlers reach it through getParent, so the text view and mark_done button
                    // must stay direct children of that root.
                    shoppingListItem.setTag(shoppingC.getString(shoppingC.getColumnIndex("id")));
                    String goodName = shoppingC.getString(shoppingC.getColumnIndex("C66"));
                    // A blank joined name falls back to the good's own L23.
                    if (goodName == null || "".equals(goodName.trim())) {
                        goodName = shoppingC.getString(shoppingC.getColumnIndex("L23"));
                    }
                    String goodQuantity = shoppingC.getString(shoppingC.getColumnIndex("C22"));
                    // Quantity and unit are appended only when non-blank. Name Milk, C22 2 and C21
                    // l show as "Milk - 2 (l)", and with no unit as "Milk - 2".
                    if (goodQuantity != null && !"".equals(goodQuantity.trim())) {
                        goodName = goodName + " - " + goodQuantity;
                    }
                    String goodUnit = shoppingC.getString(shoppingC.getColumnIndex("C21"));
                    if (goodUnit != null && !"".equals(goodUnit.trim())) {
                        goodName = goodName + " (" + goodUnit + ")";
                    }

                    TextView goodNameHolder = (TextView) shoppingListItem.findViewById(R.id.presentation);
                    goodNameHolder.setText(goodName);
                    //done items are shown struck through
                    if (TaskStatus.DONE.getCode().equals(shoppingC.getString(shoppingC.getColumnIndex("L13")))) {
                        goodNameHolder.setPaintFlags(goodNameHolder.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    goodNameHolder.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(@NonNull View v) {
                            TextView tv = (TextView) v;
                            // Long-press undoes a done mark: the strike is cleared on screen and
                            // the row saved as ACTIVE at once, without a card refresh.
                            tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            LinearLayout parent = (LinearLayout) v.getParent();
                            long recId = Long.valueOf(parent.getTag().toString());
                            //mark the item active again
                            saveItemState(recId, TaskStatus.ACTIVE);
                            return true;
                        }
                    });

                    shoppingListItem.findViewById(R.id.mark_done).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View v) {
                            host.onViewTouched(v);
                            //mark the item done
                            LinearLayout parent = (LinearLayout) v.getParent();
                            TextView goodNameHolder = (TextView) parent.findViewById(R.id.presentation);
                            // The strike is applied directly to the view and the DONE state saved
                            // straight to the database, so the list updates without reloading.
                            goodNameHolder.setPaintFlags(goodNameHolder.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            long recId = Long.valueOf(parent.getTag().toString());
                            saveItemState(recId, TaskStatus.DONE);
                        }
                    });
                    details.addView(shoppingListItem);
                }

                //registering listener to the parent line
                View.OnClickListener detailedInfoListener = new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View parentView) {
                        host.onViewTouched(parentView);
                        //toggle visibility of child (goods) for the card
                        View parent = (View) parentView.getParent();
                        toggleGoodsVisibility(parent);
                    }
                };
                view.findViewById(R.id.left_part).setOnClickListener(detailedInfoListener);
                view.findViewById(R.id.details).setOnClickListener(detailedInfoListener);

                // Clears the row's long-click listener, but only for tasks that have goods.
                view.setOnLongClickListener(null);
            }
            shoppingC.close();
        }

    }

    private void toggleGoodsVisibility(@NonNull View parent) {
        // Hidden goods become visible and visible goods become hidden. Only on showing does the
        // card scroll into view.
        View goods = parent.findViewById(R.id.goods);
        //toggle visibility
        goods.setVisibility(goods.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        if (goods.getVisibility() == View.VISIBLE) {
            // Three getParent calls lead from the row to the enclosing CardView. This breaks if
            // the layout nesting changes.
            host.adapter.scrollToCard((CardView) parent.getParent().getParent().getParent());
        }
    }

    private void saveItemState(long dashboard, @NonNull TaskStatus recordState) {
        // Writes one good's status code into T13's L13. The parameter named dashboard is the
        // good's id. The update runs in its own transaction and is committed before returning.
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement updater = db.compileStatement("UPDATE " + "T13"
                + " SET " + "L13" + " =?"
                + " WHERE " + "id" + " = ? ");
        updater.bindString(1, recordState.getCode());
        updater.bindLong(2, dashboard);
        updater.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @NonNull
    @Override
    public View.OnClickListener getClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                host.getMainActivity().hapticFeedback(v);
                // The flag is set on the tapped image view itself. It keeps the screen awake only
                // while that view is on screen, and getImageTint reads it back.
                if (v.getKeepScreenOn()) {
                    v.setKeepScreenOn(false);
                    ((ImageView) v).setImageResource(R.drawable.keep_screen_on_off);
                } else {
                    host.getMainActivity().showMessage(host.getString(R.string.keep_screen_on_is_active));
                    v.setKeepScreenOn(true);
                    ((ImageView) v).setImageResource(R.drawable.keep_screen_on);
                }
            }
        };
    }

    @NonNull
    @Override
    public String getCardId() {
        return getCardCode();
    }

    @Override
    public boolean onMenuItemSelected(int menuItemId) {
        if (menuItemId == R.id.dash_card_task_group_by_type) {
            // Every toggle follows the same order: flip the cached value, persist it with apply,
            // then mark the card changed so it redraws with the new setting.
            groupByType = !isGroupedByType();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B12", groupByType).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_collapse_groups) {
            //toggle collapse groups setting
            expandGroupsOnStart = !isExpandedOnStart();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B94", expandGroupsOnStart).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_color_usage) {
            //how to use color of records?
            priorityColor = !isPriorityColorUsed();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B13", priorityColor).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_task_this_week) {
            // The period ids store 1 to 4, the same codes refresh maps to date windows.
            taskPeriod = 1;
            BaseActivity.getDefaultPrefs().edit().putInt("B14", taskPeriod).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_task_next_week) {
            taskPeriod = 2;
            BaseActivity.getDefaultPrefs().edit().putInt("B14", taskPeriod).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_task_this_month) {
            taskPeriod = 3;
            BaseActivity.getDefaultPrefs().edit().putInt("B14", taskPeriod).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        if (menuItemId == R.id.dash_card_task_next_month) {
            taskPeriod = 4;
            BaseActivity.getDefaultPrefs().edit().putInt("B14", taskPeriod).apply();
            //---refresh data
            host.markChanged(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isExpandable() {
        // This card can expand and shows a footer, unlike the quote card.
        return true;
    }

    @Override
    protected int getRowLayoutRes() {
        return R.layout.dashboard_card_text_row_shopping;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

}
