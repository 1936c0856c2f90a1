/*
 * Builds the rows of a dashboard card from active tasks in T12 and, optionally, from device
 * calendar instances. loadTasks is the entry point: it clears items and holders and runs the SQL
 * from buildTaskQuery. It then buckets rows into a TreeMap keyed by group name or a single fixed
 * key, counts them by date band and category, and merges calendar instances into the same buckets.
 * Next it writes summary lines with addSummaryRows and inflates one view per row, plus a
 * collapsible header per group. Subclasses supply the per-row menu through
 * createRecordMenuListener. They can use the reschedule and status helpers, which write T12 in a
 * transaction and call host.markChanged.
 */
package com.beldetec.money.dashboard.cards;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.CardView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.tasktype.TaskType;
import com.beldetec.money.task.CategoryType;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.AvatarGenerator;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.DateTimePickerDialog;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Dashboard card listing tasks and, optionally, calendar events.
 */
public abstract class TaskListCard extends DashboardCard {
    public final android.support.v4.util.ArraySet<String> expandedGroups = new android.support.v4.util.ArraySet<>();
    protected String projectName;
    /**
     * When set, tasks are limited to this value in C42.
     */
    protected String projectId;

    public TaskListCard(DashboardFragment fragment, String title, int id) {
        super(fragment, title, id);
    }

    /**
     * Adds instances from the calendars selected in pref "S13" into treeMap and returns how many
     * were added. Returns 0 when no calendar is selected or the provider returns no cursor.
     */
    private int loadCalendarEvents(long startMillis, long endMillis, TreeMap<String, ArrayList<CardItem>> treeMap, boolean grouped, boolean useGroupColors, String dateFormat, boolean skipRecurring) {
        int count = 0;
        // Pref S13 holds the chosen calendar ids as strings.
        Set<String> stringSet = BaseActivity.getDefaultPrefs().getStringSet("S13", null);
        if (stringSet != null && stringSet.size() > 0) {
            // The fallback avatar colour, taken from CategoryType.NONE, for events without a
            // displayColor.
            String hex = ColorPickerBox.toHex(AppUtils.getAppColor(CategoryType.NONE.getColorIndex()));
            StringBuilder sb = new StringBuilder();
            sb.append(" (calendar_id IN (");
            Iterator<String> it = stringSet.iterator();
            // Separates the ids with commas, so a set of "3" and "5" gives " (calendar_id IN
            // ('3','5')) ".
            boolean first = true;
            while (it.hasNext()) {
                String calendarId = it.next();
                if (!first) {
                    sb.append(",");
                }
                sb.append("'");
                sb.append(calendarId);
                sb.append("'");
                first = false;
            }
            sb.append(")) ");
            // With skipRecurring, instances whose rrule matches any of the three frequency
            // patterns are dropped, while other rules and non-recurring events stay.
            if (skipRecurring) {
                sb.append(" AND (((");
                sb.append("rrule");
                sb.append(" NOT LIKE '%FREQ=WEEKLY%') AND (");
                sb.append("rrule");
                sb.append(" NOT LIKE  '%FREQ=DAYLY%') AND (");
                sb.append("rrule");
                // Events with no recurrence rule are kept through the IS NULL branch. NOT LIKE on
                // a NULL rrule is never true in SQL, so without it they would be filtered out too.
                sb.append(" NOT LIKE  '%FREQ=DAILY%')) OR (");
                sb.append("rrule");
                sb.append(" IS NULL ))");
            }
            ContentResolver contentResolver = this.host.getMainActivity().getContentResolver();
            // Column indices used below follow this order: 0 event_id, 1 title, 2 description, 3
            // begin, 5 eventLocation, 6 allDay and 7 displayColor.
            String[] projection = new String[]{"event_id", "title", "description", "begin", "end", "eventLocation", "allDay", "displayColor", "calendar_id", "calendar_displayName"};
            // The Instances table expands recurring events into one row per occurrence inside the
            // range, so one event can produce several items.
            Uri.Builder buildUpon = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the range as two path segments, begin and then end. Swapping
            // the two appendId calls changes the range.
            ContentUris.appendId(buildUpon, startMillis);
            ContentUris.appendId(buildUpon, endMillis);
            // Sorted by begin, so grouped lists are filled in date order by plain appends.
            Cursor query = contentResolver.query(buildUpon.build(), projection, sb.toString(), null, "begin ASC");
            if (query != null) {
                if (query.getCount() > 0) {
                    // The date bands are computed once per load, so every row is compared with the
                    // same boundaries.
                    Date startOfDay = AppUtils.startOfDay(new Date());
                    Date endOfDay = AppUtils.endOfDay(startOfDay);
                    Date endOfTomorrow = AppUtils.endOfTomorrow(startOfDay);
                    String hex2 = ColorPickerBox.toHex(AppUtils.getThemeColor(this.host.getMainActivity(), R.attr.handyBalanceColor));
                    String hex3 = ColorPickerBox.toHex(AppUtils.getThemeColor(this.host.getMainActivity(), R.attr.handyExpenseColor));
                    String hex4 = ColorPickerBox.toHex(Color.RED);
                    // moveToFirst with a do/while is valid only because getCount() > 0 was checked
                    // above.
                    query.moveToFirst();
                    // Counts every instance added, and that number becomes the calendar count in
                    // the summary line.
                    count = 0;
                    do {
                        // This single-bucket key is the same one loadTasks uses. In ungrouped
                        // mode, calendar events land in the same list as the tasks.
                        String groupKey = "x---DT--x";
                        if (grouped) {
                            // Indices follow the projection: 8 is calendar_id and 9 is
                            // calendar_displayName. A row without a calendar id goes under the
                            // SYSTEM task-type title.
                            if (query.getString(8) == null || "".equals(query.getString(8).trim())) {
                                groupKey = this.host.getString(TaskType.SYSTEM.getLabelRes());
                            } else {
                                groupKey = query.getString(9).trim();
                            }
                        }
                        // Creates the bucket on first use; in grouped mode each calendar name gets
                        // its own bucket beside the task groups.
                        ArrayList<CardItem> arrayList = treeMap.get(groupKey);
                        if (arrayList == null) {
                            arrayList = new ArrayList<>();
                            treeMap.put(groupKey, arrayList);
                        }
                        String eventTitle = query.getString(1);
                        // The avatar letter is the upper-cased first character of the title, or
                        // "?" for a blank title.
                        String upperCase = (eventTitle == null || "".equals(eventTitle.trim())) ? "?" : eventTitle.substring(0, 1).toUpperCase();
                        // displayColor holds an integer colour. When it is absent, the colour of
                        // CategoryType.NONE is used.
                        String eventHex = (query.getString(7) == null || "".equals(query.getString(7).trim())) ? hex : ColorPickerBox.toHex(Integer.valueOf(query.getString(7)));
                        // With group colours the avatar uses the event's own colour; otherwise
                        // createLabel ignores eventHex and uses the NONE category colour.
                        AvatarGenerator createLabel = createLabel(useGroupColors, CategoryType.NONE, eventHex, upperCase);
                        boolean allDay = query.getInt(6) == 1;
                        // The instance start in epoch milliseconds, read from column 3 as text.
                        long parseLong = Long.parseLong(query.getString(3));
                        if (allDay) {
                            // All-day instances are shifted by the zone's raw offset (daylight
                            // saving not included) and moved to the end of that day. They then
                            // count as due through the whole day rather than overdue from its
                            // first moment, and they sort after timed events on the same day.
                            parseLong = AppUtils.endOfDayMillis(parseLong - TimeZone.getDefault().getRawOffset());
                        }
                        String formatRelativeDate = AppUtils.formatRelativeDate(this.host.getActivity(), dateFormat, parseLong, allDay);
                        Date date = new Date(parseLong);
                        // Colour bands: before the start of today is red (overdue), up to the end
                        // of today uses the expense colour, up to the end of tomorrow uses the
                        // balance colour, and anything later stays uncoloured. loadTasks applies
                        // the same bands.
                        if (startOfDay.compareTo(date) > 0) {
                            formatRelativeDate = AppUtils.colorizeHtml(hex4, formatRelativeDate);
                        } else if (endOfDay.compareTo(date) >= 0) {
                            formatRelativeDate = AppUtils.colorizeHtml(hex3, formatRelativeDate);
                        } else if (endOfTomorrow.compareTo(date) >= 0) {
                            formatRelativeDate = AppUtils.colorizeHtml(hex2, formatRelativeDate);
                        }
                        String text = "" + formatRelativeDate;
                        // A non-empty location follows the date text after ". ".
                        if (!(query.getString(5) == null || "".equals(query.getString(5)))) {
                            if (!"".equals(text)) {
                                text = text + ". ";
                            }
                            text = text + query.getString(5);
                        }
                        String details = "";
                        // A description made only of newlines is skipped. Remaining newlines
                        // become <br> because the row text is rendered as HTML.
                        if (!(query.getString(2) == null || "".equals(query.getString(2).replaceAll("\n", "")))) {
                            if (!"".equals(text)) {
                                details = details + "<br><br>";
                            }
                            details = details + query.getString(2).trim().replaceAll("\n", "<br>");
                        }
                        // Ungrouped events share the bucket with tasks, so they are inserted in
                        // date order. Grouped events are simply appended, because the cursor is
                        // already sorted by begin.
                        if (!grouped) {
                            // keep the list ordered by date: insert before the first later item
                            int insertAt = arrayList.size();
                            long previousDate = 0;
                            int index = 0;
                            while (index < arrayList.size()) {
                                // The walk continues past every item with an earlier date. For
                                // dates [10, 20, 30] and a new 25, it steps past 10 and 20 and
                                // stops at index 2, giving [10, 20, 25, 30]; a new 35 reaches the
                                // end and is appended. The second test keeps the walk going when
                                // an item is not later than the one before it.
                                if (parseLong > arrayList.get(index).date || parseLong <= previousDate) {
                                    previousDate = arrayList.get(index).date;
                                    index++;
                                } else {
                                    insertAt = index;
                                    break;
                                }
                            }
                            // Type SYSTEM makes a long click open the calendar event instead of
                            // the task document.
                            arrayList.add(insertAt, new CardItem(query.getLong(0), eventTitle, text, createLabel, parseLong, 0, null, TaskType.SYSTEM.getCode(), 0, details));
                        } else {
                            // The event_id is stored as the item id, and openCalendarEvent later
                            // appends it to the Events URI.
                            arrayList.add(new CardItem(query.getLong(0), eventTitle, text, createLabel, parseLong, 0, null, TaskType.SYSTEM.getCode(), 0, details));
                        }
                        count++;
                    } while (query.moveToNext());
                }
                // The cursor is closed on every path that obtained one, including an empty result,
                // which returns 0.
                query.close();
                return count;
            }
        }
        return 0;
    }

    /**
     * The letter avatar is 20dp square. With group colours, colorHex is parsed by
     * Color.parseColor, which throws on a malformed string; otherwise the category colour is used.
     */
    private AvatarGenerator createLabel(boolean useGroupColor, CategoryType categoryType, String colorHex, String letter) {
        // Builds a 20 x 20 dp letter drawable that loadTasks sets as the row's left compound
        // drawable.
        return AvatarGenerator.builder().beginConfig().width(AppUtils.dpToPx(20)).height(AppUtils.dpToPx(20)).endConfig().build(letter, useGroupColor ? Color.parseColor(colorHex) : AppUtils.getAppColor(categoryType.getColorIndex()));
    }

    /**
     * Selects active tasks with C97 between startTime and endTime, both inclusive, and L22 = '1'.
     * Optionally filters by projectId. When several type flags are set, shopping wins over
     * memory, and memory over gtd.
     */
    private StringBuilder buildTaskQuery(long startTime, long endTime, boolean memoryOnly, boolean shoppingOnly, boolean gtdOnly) {
        StringBuilder sb = new StringBuilder();
        // Besides all columns of a, it adds four aliased columns that loadTasks reads by name. C47
        // is cu's C8, read after the amount on shopping rows; L72 is w's C8, used as the group
        // name; L20 is w's L20, the task type; and C7 is w's C7, the group colour.
        sb.append("SELECT a.* ");
        sb.append(",cu.");
        sb.append("C8");
        sb.append(" AS ");
        sb.append("C47");
        sb.append(",w.");
        sb.append("C8");
        sb.append(" AS ");
        sb.append("L72");
        sb.append(",w.");
        sb.append("L20");
        sb.append(" AS ");
        sb.append("L20");
        sb.append(",w.");
        sb.append("C7");
        sb.append(" AS ");
        sb.append("C7");
        sb.append(" FROM ");
        sb.append("T12");
        sb.append(" a ");
        // The LEFT JOIN keeps the task row when C92 has no match, with every w column read as
        // NULL.
        sb.append(" LEFT JOIN ");
        sb.append("T1");
        sb.append(" w ON a.");
        sb.append("C92");
        sb.append(" = w.");
        sb.append("id");
        sb.append(" LEFT JOIN ");
        sb.append("T4");
        sb.append(" cu ON a.");
        sb.append("C46");
        sb.append(" = cu.");
        sb.append("id");
        // Only rows with the ACTIVE status code are selected.
        sb.append(" WHERE a.");
        sb.append("L13");
        sb.append(" = '");
        sb.append(TaskStatusFilter.ACTIVE.getCode());
        sb.append("' AND a.");
        sb.append("C97");
        sb.append(" >= '");
        sb.append(startTime);
        sb.append("' AND a.");
        sb.append("C97");
        sb.append(" <= '");
        sb.append(endTime);
        sb.append("' ");
        sb.append(" AND ");
        sb.append("L22");
        sb.append(" = '1' ");
        // projectId is spliced into the SQL as a quoted literal.
        if (projectId != null) {
            sb.append(" AND a.");
            sb.append("C42");
            sb.append(" = '");
            sb.append(projectId);
            sb.append("' ");
        }
        if (shoppingOnly) {
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" = '");
            sb.append(TaskType.SHOPPING.getCode());
            sb.append("' ");
        } else if (memoryOnly) {
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" = '");
            sb.append(TaskType.MEMORY.getCode());
            sb.append("' ");
        } else if (gtdOnly) {
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" = '");
            sb.append(TaskType.GTD.getCode());
            sb.append("' ");
        } else {
            // In the default case, all three special types are excluded. Because w is LEFT JOINed,
            // rows with no matching w row also drop out here, since a != comparison with NULL is
            // never true.
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" != '");
            sb.append(TaskType.SHOPPING.getCode());
            sb.append("' ");
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" != '");
            sb.append(TaskType.MEMORY.getCode());
            sb.append("' ");
            sb.append(" AND w.");
            sb.append("L20");
            sb.append(" != '");
            sb.append(TaskType.GTD.getCode());
            sb.append("' ");
        }
        // Ordering by C97 and then C8 means each group list in loadTasks is already in date order.
        sb.append(" ORDER BY a.");
        sb.append("C97");
        sb.append(", a.");
        sb.append("C8");
        return sb;
    }

    /**
     * The expanded flag is flipped after each call. When it is set, child rows are shown directly
     * under the group row and the adapter is notified; otherwise they are removed.
     */
    private void toggleCardGroup(View view, CardRow cardRow) {
        // Reports the touch to the host before the layout changes.
        this.host.onViewTouched(view);
        // The group row and its children are siblings in the same LinearLayout, so the children
        // are placed by index next to the header.
        LinearLayout linearLayout = (LinearLayout) cardRow.view.getParent();
        int indexOfChild = linearLayout.indexOfChild(cardRow.view);
        // The flag is true while the children are hidden, so this branch shows them and switches
        // the icon to "up".
        if (cardRow.expanded) {
            ((ImageView) view).setImageResource(R.drawable.show_details_up);
            // Going backwards and always inserting at indexOfChild + 1 keeps the original order:
            // for children A, B, C it inserts C, then B before C, then A before B. A child still
            // attached elsewhere is detached first, because a View can have only one parent and
            // addView throws otherwise.
            for (int index = cardRow.childViews.size() - 1; index >= 0; index--) {
                if (cardRow.childViews.get(index).getParent() != null) {
                    ((ViewGroup) cardRow.childViews.get(index).getParent()).removeView(cardRow.childViews.get(index));
                }
                linearLayout.addView(cardRow.childViews.get(index), indexOfChild + 1);
            }
            // The CardView is expected two parents above the row container. Any other layout
            // nesting makes this cast fail.
            this.host.adapter.scrollToCard((CardView) linearLayout.getParent().getParent());
        } else {
            // Removing children that are not attached leaves the layout unchanged, so collapsing
            // works whatever the current state is.
            for (int index = cardRow.childViews.size() - 1; index >= 0; index--) {
                linearLayout.removeView(cardRow.childViews.get(index));
            }
            ((ImageView) view).setImageResource(R.drawable.show_details_down);
        }
        cardRow.expanded = !cardRow.expanded;
    }

    /**
     * The first line summarises counts by date band and calendar events. It is left out for memory
     * and gtd cards and when every count is 0. Category counts follow, three per line, in reverse
     * order of category code.
     */
    private void addSummaryRows(boolean gtdOnly, boolean memoryOnly, int todayCount, int overdueCount, int tomorrowCount, int plannedCount, TreeMap<String, Integer> categoryCounts, int calendarCount) {
        StringBuilder sb = new StringBuilder();
        // Parts follow a fixed order: overdue, today, tomorrow, planned and then calendar. Each
        // part is prefixed by ", " once the builder is non-empty, so overdue 2 and today 1 give
        // "<overdue> 2, <today> 1".
        if (overdueCount > 0) {
            sb.append(this.host.getString(R.string.overdue_task_qty));
            sb.append(" ");
            sb.append(overdueCount);
        }
        if (todayCount > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(this.host.getString(R.string.today_task_qty));
            sb.append(" ");
            sb.append(todayCount);
        }
        if (tomorrowCount > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(this.host.getString(R.string.tomorrow_task_qty));
            sb.append(" ");
            sb.append(tomorrowCount);
        }
        if (plannedCount > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(this.host.getString(R.string.planned_task_qty));
            sb.append(" ");
            sb.append(plannedCount);
        }
        if (calendarCount > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(this.host.getString(R.string.system_task_qty));
            sb.append(" ");
            sb.append(calendarCount);
        }
        if (!memoryOnly && !gtdOnly && sb.length() > 0) {
            DashboardCard.CardItem summaryLine = new DashboardCard.CardItem();
            summaryLine.title = AppUtils.fromHtml(sb.toString());
            this.items.add(summaryLine);
        }
        if (categoryCounts.size() > 0) {
            // A reversed TreeMap lists category codes from highest to lowest; for example the
            // codes C, B and A come out as C, B, A.
            TreeMap<String, Integer> reversedCounts = new TreeMap<>(Collections.reverseOrder());
            reversedCounts.putAll(categoryCounts);
            StringBuilder sb2 = new StringBuilder();
            int inLine = 0;
            for (Map.Entry<String, Integer> entry : reversedCounts.entrySet()) {
                // A line is flushed before the fourth entry is added, so each line holds three
                // categories.
                if (inLine == 3) {
                    DashboardCard.CardItem summaryLine2 = new DashboardCard.CardItem();
                    summaryLine2.title = AppUtils.fromHtml(sb2.toString());
                    this.items.add(summaryLine2);
                    sb2 = new StringBuilder();
                    // The cap counts every entry in items, including the counts line. With a
                    // counts line and seven categories, the third line is emitted at the seventh
                    // entry and the loop stops, so that category is dropped. Without a counts
                    // line, at most nine categories are shown.
                    if (this.items.size() == 3) {
                        break;
                    }
                    inLine = 0;
                }
                inLine++;
                if (sb2.length() > 0) {
                    sb2.append(", ");
                }
                // The label is the category title looked up from the code key, followed by ": "
                // and the count.
                sb2.append(this.host.getString(CategoryType.titleResOf(entry.getKey())));
                sb2.append(": ");
                sb2.append(entry.getValue());
            }
            // A partial last line is added only while fewer than three lines exist.
            if (sb2.length() > 0 && this.items.size() < 3) {
                DashboardCard.CardItem summaryLine3 = new DashboardCard.CardItem();
                summaryLine3.title = AppUtils.fromHtml(sb2.toString());
                this.items.add(summaryLine3);
            }
        }
    }

    /**
     * Moves the task's C97 and C96 to nextDate and sets L16 to alarmTime in one transaction. If
     * anything throws before setTransactionSuccessful, endTransaction rolls the update back, the
     * error is shown, and the exception is rethrown.
     */
    private void rescheduleTask(final long taskId, final long nextDate, long alarmTime, final String alarmTitle) {
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            // Both C97 and C96 receive nextDate, and the alarm time goes to L16.
            SQLiteStatement compileStatement = writableDatabase.compileStatement("UPDATE " + "T12" + " SET " + "C97" + " =?," + "C96" + " =?," + "L16" + " =?" + " WHERE " + "id" + " = ? ");
            compileStatement.bindLong(1, nextDate);
            compileStatement.bindLong(2, nextDate);
            compileStatement.bindLong(3, alarmTime);
            compileStatement.bindLong(4, taskId);
            compileStatement.execute();
            // The date pattern comes from pref "S11", defaulting to dd/MM/yyyy.
            String datePattern = BaseActivity.getDefaultPrefs().getString("S11", "dd/MM/yyyy");
            Date date = new Date(nextDate);
            // The message text is the fixed prefix plus the new date formatted with that pattern
            // in the current locale.
            String message = this.host.getString(R.string.new_next_date_for_task_is) + " - " + new SimpleDateFormat(datePattern, AppUtils.getCurrentLocale()).format(date);
            // The "change" action reopens this method with the picked date, so the task can be
            // moved again straight from the message.
            View.OnClickListener changeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DateTimePickerDialog newInstance = DateTimePickerDialog.newInstance(new DateTimePickerDialog.DateSelectedListener() {
                        @Override
                        public void onDateSelected(long selected) {
                            // The picked value serves as both the new date and the start used for
                            // the alarm.
                            long calculateAlarmTime = TaskDocumentFragment.calculateAlarmTime(alarmTitle, selected, selected);
                            // This runs when the snackbar action is tapped, after the surrounding
                            // transaction has ended, so the call opens a transaction of its own.
                            TaskListCard.this.rescheduleTask(taskId, selected, calculateAlarmTime, alarmTitle);
                            TaskListCard.this.refreshCard();
                            // A static flag that marks every dashboard card for refresh, not only
                            // this one.
                            DashboardFragment.refreshAll = true;
                        }
                    }, nextDate, DateTimePickerDialog.PickerMode.FULL, DateTimeBox.is24Hour());
                    newInstance.show(TaskListCard.this.host.getMainActivity().getDialogFragmentManager(), DateTimePickerDialog.class.getName());
                }
            };
            this.host.showSnackbar(message, changeListener, this.host.getString(R.string.change_action_txt));
            // Commits the update; the snackbar was queued before this point.
            writableDatabase.setTransactionSuccessful();
            // Marks this card for rebuilding, so the moved task shows its new date or leaves the
            // range.
            this.host.markChanged(this);
            DashboardFragment.refreshAll = true;
        } catch (Exception e) {
            this.host.getMainActivity().showError("ERROR: " + e.getMessage());
            // The exception is rethrown wrapped; the finally block still ends the transaction
            // first, which rolls back the uncommitted update.
            throw new RuntimeException(e);
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * The next date is alarm + days, and the alarm is recomputed from start shifted by the same
     * number of days. For example, with days = 3 both values move three days later.
     */
    public void rescheduleByInterval(long taskId, int days, long alarm, long start, String alarmTitle) {
        long addDays = AppUtils.addDays(alarm, days);
        // The old alarm value is the base for the new date, while calculateAlarmTime gets the new
        // date and a start shifted by the same number of days.
        rescheduleTask(taskId, addDays, TaskDocumentFragment.calculateAlarmTime(alarmTitle, addDays, AppUtils.addDays(start, days)), alarmTitle);
    }

    /**
     * Both the date and the start move by one calendar month.
     */
    public void rescheduleMonthly(long taskId, long epoch, long start, String alarmTitle) {
        long addMonthsToMillis = AppUtils.addMonthsToMillis(epoch, 1);
        // For example, an epoch of the 15th becomes the 15th of the next month, and start moves by
        // the same month.
        rescheduleTask(taskId, addMonthsToMillis, TaskDocumentFragment.calculateAlarmTime(alarmTitle, addMonthsToMillis, AppUtils.addMonthsToMillis(start, 1)), alarmTitle);
    }

    /**
     * Both the date and the start move forward by seven days.
     */
    public void rescheduleWeekly(long taskId, long epoch, long start, String alarmTitle) {
        long addDays = AppUtils.addDays(epoch, 7);
        rescheduleTask(taskId, addDays, TaskDocumentFragment.calculateAlarmTime(alarmTitle, addDays, AppUtils.addDays(start, 7)), alarmTitle);
    }

    /**
     * Shared by tasks and calendar events. For tasks, loadTasks stores the alarm time in endTime
     * and the alarm title in location, and both reach createRecordMenuListener under those names.
     * For calendar events, endTime is 0 and location is null. details is never null.
     */
    private static class CardItem {
        public final long id;
        public final String title;
        public final String text;
        public final AvatarGenerator icon;
        public final long date;
        public final long endTime;
        public final String location;
        public final String type;
        public final long linkedId;
        public final String details;

        public CardItem(long id, String title, String text, AvatarGenerator icon, long date, long endTime, String location, String type, long linkedId, String details) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.date = date;
            this.endTime = endTime;
            this.location = location;
            this.type = type;
            this.linkedId = linkedId;
            this.details = details == null ? "" : details;
        }
    }

    /**
     * Begin and end extras are added only when positive. The long-click path passes 0, so only the
     * event URI is sent.
     */
    protected void openCalendarEvent(long eventId, long beginTime, long endTime) {
        // The id is an event_id, so the viewer opens the whole event rather than one particular
        // instance of it.
        Uri withAppendedId = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent data = new Intent("android.intent.action.VIEW").setData(withAppendedId);
        if (beginTime > 0) {
            data.putExtra("beginTime", beginTime);
        }
        if (endTime > 0) {
            data.putExtra("endTime", endTime);
        }
        this.host.getMainActivity().startActivity(data);
    }

    /**
     * An empty hook that loadTasks calls for each row after its listeners are set; subclasses can
     * override it to decorate the row.
     */
    protected void onItemBound(View view, long id) {
    }

    /**
     * Handles only CALL items with a positive id. With one non-empty number a single item is
     * added; with several, a submenu lists each one. Returns the last non-empty number in the
     * order mobile, phone, work, or null when all are empty.
     */
    protected String addCallMenuItems(PopupMenu popupMenu, String type, long id) {
        String number;
        if (TaskType.CALL.getCode().equals(type) && id > 0) {
            String selection = "id = '" + id + "'";
            SQLiteDatabase readableDatabase = HandyApplication.getDatabase().getReadableDatabase();
            // Reads the T8 row whose id is the given id and takes its three number columns, C71,
            // C72 and C73.
            Cursor query = readableDatabase.query("T8", null, selection, null, null, null, null);
            query.moveToFirst();
            String mobile = query.getString(query.getColumnIndex("C71"));
            String phone = query.getString(query.getColumnIndex("C72"));
            String work = query.getString(query.getColumnIndex("C73"));
            query.close();
            // Counts the non-empty numbers. For mobile and work set with phone empty, numbers
            // becomes 2 and number ends as the work value.
            int numbers = 0;
            if (mobile != null && !"".equals(mobile.trim())) {
                number = mobile;
                numbers = 1;
            } else {
                number = null;
            }
            if (phone != null && !"".equals(phone.trim())) {
                numbers++;
                number = phone;
            }
            if (work != null && !"".equals(work.trim())) {
                numbers++;
                number = work;
            }
            if (numbers == 1) {
                Menu menu = popupMenu.getMenu();
                // The single entry uses dash_record_call, so the caller dials the returned number.
                menu.add(0, R.id.dash_record_call, 0, this.host.getString(R.string.popup_call));
            } else if (numbers > 1) {
                // Each submenu entry has its own id (mobile, phone or work), so the menu handler
                // can tell which field was chosen.
                Menu addSubMenu = popupMenu.getMenu().addSubMenu(this.host.getString(R.string.popup_call));
                if (mobile != null && !"".equals(mobile.trim())) {
                    addSubMenu.add(0, R.id.dash_record_call_mobile, 0, mobile);
                }
                if (phone != null && !"".equals(phone.trim())) {
                    addSubMenu.add(0, R.id.dash_record_call_phone, 0, phone);
                }
                if (work != null && !"".equals(work.trim())) {
                    addSubMenu.add(0, R.id.dash_record_call_work, 0, work);
                }
            }
            return number;
        }
        return null;
    }

    /**
     * Returns the stored C67 value even when it is blank, but adds the menu item only when it has
     * text.
     */
    protected String addEmailMenuItem(PopupMenu popupMenu, String type, long id) {
        String string;
        if (!TaskType.EMAIL.getCode().equals(type) || id <= 0) {
            string = null;
        } else {
            String selection = "id = '" + id + "'";
            Cursor query = HandyApplication.getDatabase().getReadableDatabase().query("T8", null, selection, null, null, null, null);
            query.moveToFirst();
            // C67 of the T8 row with the given id is returned even when it is blank.
            string = query.getString(query.getColumnIndex("C67"));
            query.close();
            if (string != null && !"".equals(string.trim())) {
                popupMenu.getMenu().add(0, R.id.dash_record_send_email, 0, this.host.getString(R.string.popup_send_email));
            }
        }
        return string;
    }

    protected void dialPhone(String number) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + number));
        this.host.getMainActivity().startActivity(intent);
    }

    protected void composeEmail(String addresses) {
        // Uri.fromParts encodes the address part of the mailto URI.
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", addresses, null));
        intent.putExtra("android.intent.extra.SUBJECT", "Question");
        intent.putExtra("android.intent.extra.TEXT", "Hello, \n ");
        // The chooser lets the user pick the mail app each time.
        this.host.getMainActivity().startActivity(Intent.createChooser(intent, "Message"));
    }

    /**
     * Called once per row in loadTasks; the listener it returns is attached to that row's record
     * menu view.
     */
    protected abstract View.OnClickListener createRecordMenuListener(long id, String type, long linkedId, long date, long endTime, String location);

    /**
     * Subclasses may swap the row layout, but it must provide the details, left_part, right_part
     * and record_menu ids that loadTasks looks up.
     */
    protected int getRowLayoutRes() {
        return R.layout.dashboard_card_text_row_expandable;
    }

    /**
     * Rebuilds items and holders from scratch. Rows go into buckets keyed by group name when
     * grouped, or into a single bucket otherwise, and the TreeMap orders groups by name. A read
     * error is shown, and whatever was read before it is still displayed.
     */
    protected void loadTasks(long startTime, long endTime, boolean grouped, boolean useGroupColors, boolean memoryOnly, boolean shoppingOnly, boolean withCalendar, boolean skipRecurringEvents, final boolean collapsed, boolean gtdOnly) {
        // Both lists are rebuilt on every load, so calling this again replaces the card's
        // contents.
        this.items.clear();
        this.holders.clear();
        // The date format comes from pref "S12", with the year shortened for the compact rows.
        String shortenYear = AppUtils.shortenYear(BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm"));
        StringBuilder taskQuery = buildTaskQuery(startTime, endTime, memoryOnly, shoppingOnly, gtdOnly);
        Cursor rawQuery = HandyApplication.getDatabase().getReadableDatabase().rawQuery(taskQuery.toString(), new String[0]);
        Date startOfDay = AppUtils.startOfDay(new Date());
        Date endOfDay = AppUtils.endOfDay(startOfDay);
        Date endOfTomorrow = AppUtils.endOfTomorrow(startOfDay);
        String hex = ColorPickerBox.toHex(AppUtils.getThemeColor(this.host.getMainActivity(), R.attr.handyBalanceColor));
        String hex2 = ColorPickerBox.toHex(AppUtils.getThemeColor(this.host.getMainActivity(), R.attr.handyExpenseColor));
        String hex3 = ColorPickerBox.toHex(Color.RED);
        // The buckets are keyed by group name, or by the single fixed key when ungrouped, with key
        // order deciding the group order.
        TreeMap<String, ArrayList<CardItem>> treeMap = new TreeMap<>();
        // Task counts keyed by category code, which addSummaryRows turns into the category lines.
        TreeMap<String, Integer> treeMap2 = new TreeMap<>();
        int todayCount = 0;
        int overdueCount = 0;
        int tomorrowCount = 0;
        int plannedCount = 0;
        if (rawQuery != null) {
            try {
                if (rawQuery.getCount() > 0) {
                    while (rawQuery.moveToNext()) {
                        long taskId = rawQuery.getLong(rawQuery.getColumnIndex("id"));
                        long linkedId = rawQuery.getLong(rawQuery.getColumnIndex("C83"));
                        CategoryType categoryType = CategoryType.fromCode(rawQuery.getString(rawQuery.getColumnIndex("L12")));
                        String status = rawQuery.getString(rawQuery.getColumnIndex("L13"));
                        String title = rawQuery.getString(rawQuery.getColumnIndex("C8"));
                        String note = rawQuery.getString(rawQuery.getColumnIndex("L23"));
                        // L72 is the aliased group name from the joined w row, and it is NULL when
                        // C92 has no match.
                        String groupName = rawQuery.getString(rawQuery.getColumnIndex("L72"));
                        String taskType = rawQuery.getString(rawQuery.getColumnIndex("L20"));
                        String groupColor = rawQuery.getString(rawQuery.getColumnIndex("C7"));
                        long date = rawQuery.getLong(rawQuery.getColumnIndex("C97"));
                        long alarmTime = rawQuery.getLong(rawQuery.getColumnIndex("L16"));
                        String alarmTitle = rawQuery.getString(rawQuery.getColumnIndex("L17"));
                        Date taskDate = new Date(date);
                        String formatRelativeDate = AppUtils.formatRelativeDate(this.host.getActivity(), shortenYear, date, false);
                        // A task due today at noon is neither before the start of today nor after
                        // its end, so it counts as today and gets the expense colour. A task due
                        // any time tomorrow gets the balance colour and counts as tomorrow.
                        if (startOfDay.compareTo(taskDate) > 0) {
                            overdueCount++;
                            formatRelativeDate = AppUtils.colorizeHtml(hex3, formatRelativeDate);
                        } else if (endOfDay.compareTo(taskDate) >= 0) {
                            todayCount++;
                            formatRelativeDate = AppUtils.colorizeHtml(hex2, formatRelativeDate);
                        } else if (endOfTomorrow.compareTo(taskDate) >= 0) {
                            tomorrowCount++;
                            formatRelativeDate = AppUtils.colorizeHtml(hex, formatRelativeDate);
                        } else {
                            plannedCount++;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(formatRelativeDate);
                        // Shopping rows add the amount from L10, formatted, followed by the C47
                        // alias.
                        if (shoppingOnly) {
                            sb.append(". ");
                            sb.append(this.host.getString(R.string.amount_lbl));
                            sb.append(" ");
                            sb.append(MoneyFormat.formatMoneyText(rawQuery.getString(rawQuery.getColumnIndex("L10"))));
                            sb.append(" ");
                            sb.append(rawQuery.getString(rawQuery.getColumnIndex("C47")));
                        }
                        if (!TaskStatusFilter.ACTIVE.getCode().equals(status)) {
                            sb.append(". ");
                            sb.append(this.host.getString(TaskStatusFilter.labelIdFor(status)));
                        }
                        // The ". " prefix lets the note follow the date text when both are joined
                        // for display.
                        if (!(note == null || "".equals(note))) {
                            note = ". " + note;
                        }
                        String letter;
                        // With group colours, the letter comes from the category title; otherwise
                        // it is the group name's initial, or "?" when there is none.
                        if (useGroupColors) {
                            letter = this.host.getString(categoryType.getTitleRes()).substring(0, 1).toUpperCase();
                        } else if (groupName != null && !"".equals(groupName.trim())) {
                            letter = groupName.substring(0, 1).toUpperCase();
                        } else {
                            letter = "?";
                        }
                        AvatarGenerator createLabel = createLabel(useGroupColors, categoryType, groupColor, letter);
                        String groupKey = "x---DT--x";
                        if (grouped) {
                            groupKey = groupName;
                        }
                        ArrayList<CardItem> arrayList = treeMap.get(groupKey);
                        if (arrayList == null) {
                            arrayList = new ArrayList<>();
                            treeMap.put(groupKey, arrayList);
                        }
                        // The alarm time travels as endTime and the alarm title as location, and
                        // both end up in createRecordMenuListener.
                        arrayList.add(new CardItem(taskId, title, sb.toString(), createLabel, date, alarmTime, alarmTitle, taskType, linkedId, note));
                        String code = categoryType.getCode();
                        // Increments the category count; three tasks with code A leave A mapped to
                        // 3.
                        if (treeMap2.containsKey(code)) {
                            treeMap2.put(categoryType.getCode(), treeMap2.get(categoryType.getCode()).intValue() + 1);
                        } else {
                            treeMap2.put(categoryType.getCode(), 1);
                        }
                    }
                }
            } catch (Exception e) {
                // The stack trace is printed only on an emulator; the user sees the message in
                // every case.
                if (HandyApplication.isEmulator()) {
                    e.printStackTrace();
                }
                this.host.showError("ERROR: " + e.getMessage());
            } finally {
                // The cursor is closed even after an error, and the rows already bucketed are
                // still rendered below.
                rawQuery.close();
            }
        }
        int calendarCount = 0;
        // Calendar instances are read only when the card asks for them and the READ_CALENDAR
        // permission is granted; otherwise calendarCount stays 0.
        if (withCalendar && AppUtils.hasPermission(this.host.getMainActivity(), "android.permission.READ_CALENDAR")) {
            // An open start of 0 is narrowed to the current time for calendar instances only, so
            // past events are not listed while task rows still use 0 as their lower bound.
            calendarCount = loadCalendarEvents(startTime == 0 ? System.currentTimeMillis() : startTime, endTime, treeMap, grouped, useGroupColors, shortenYear, skipRecurringEvents);
        }
        // Summary lines go into items after every row has been counted, so the totals include the
        // calendar instances.
        addSummaryRows(gtdOnly, memoryOnly, todayCount, overdueCount, tomorrowCount, plannedCount, treeMap2, calendarCount);
        // Child rows in grouped mode are indented by 8dp on the left.
        int dpToPx = AppUtils.dpToPx(8);
        for (Map.Entry<String, ArrayList<CardItem>> entry : treeMap.entrySet()) {
            ArrayList<CardItem> arrayList2 = entry.getValue();
            CardRow groupRow = null;
            if (grouped) {
                // Inflated without a parent, so the root's layout params are dropped and the row
                // gets default params when it is added.
                View inflate = LayoutInflater.from(this.host.getMainActivity()).inflate(R.layout.dashboard_card_group_row, null);
                TextView textView = (TextView) inflate.findViewById(R.id.left_part);
                // The header shows the group name followed by its item count.
                textView.setText(entry.getKey() + " .. " + arrayList2.size());
                inflate.findViewById(R.id.right_part).setVisibility(View.GONE);
                // The header becomes a holder of its own, and its childViews collect the rows
                // inflated below it.
                final CardRow cardRow = new CardRow(inflate);
                this.holders.add(cardRow);
                ImageView imageView = (ImageView) inflate.findViewById(R.id.collapse);
                // The icon shows "down" while the children are hidden and "up" while they are
                // shown.
                if (collapsed) {
                    imageView.setImageResource(R.drawable.show_details_down);
                } else {
                    imageView.setImageResource(R.drawable.show_details_up);
                }
                // The flag is seeded from collapsed. When groups start collapsed, the first toggle
                // takes the branch that inserts the child rows and switches the icon to "up".
                cardRow.expanded = collapsed;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TaskListCard.this.toggleCardGroup(view, cardRow);
                    }
                });
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click on the title looks up the collapse icon through the row, so the
                        // toggle always receives the ImageView whose drawable it changes.
                        TaskListCard.this.toggleCardGroup(((ViewGroup) view.getParent()).findViewById(R.id.collapse), cardRow);
                    }
                });
                groupRow = cardRow;
            }
            for (CardItem cardItem : arrayList2) {
                // Final copies captured by the long-click listener.
                final long itemId = cardItem.id;
                final String itemType = cardItem.type;
                View inflate2 = LayoutInflater.from(this.host.getMainActivity()).inflate(getRowLayoutRes(), null);
                TextView textView2 = (TextView) inflate2.findViewById(R.id.details);
                TextView textView3 = (TextView) inflate2.findViewById(R.id.left_part);
                textView3.setText(AppUtils.fromHtml(cardItem.title));
                inflate2.findViewById(R.id.right_part).setVisibility(View.GONE);
                // The details view is hidden when both text and details are empty; otherwise the
                // two are joined and rendered as HTML.
                if (cardItem.text.length() > 0 || cardItem.details.length() > 0) {
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(AppUtils.fromHtml(cardItem.text + cardItem.details));
                    // 15 is Linkify.ALL: web URLs, e-mail addresses, phone numbers and map
                    // addresses.
                    Linkify.addLinks(textView2, 15);
                } else {
                    textView2.setVisibility(View.GONE);
                }
                // The letter avatar sits left of the title, 4dp from the text.
                textView3.setCompoundDrawablesWithIntrinsicBounds(cardItem.icon, null, null, null);
                textView3.setCompoundDrawablePadding(AppUtils.dpToPx(4));
                View recordMenu = inflate2.findViewById(R.id.record_menu);
                if (grouped) {
                    // Only grouped rows are indented, to set them apart from their header.
                    textView3.setPadding(dpToPx, 0, 0, 0);
                    textView2.setPadding(dpToPx, 0, 0, 0);
                }
                recordMenu.setVisibility(View.VISIBLE);
                // Each row gets its own menu listener, built from the CardItem's fields.
                recordMenu.setOnClickListener(createRecordMenuListener(cardItem.id, cardItem.type, cardItem.linkedId, cardItem.date, cardItem.endTime, cardItem.location));
                inflate2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (TaskType.SYSTEM.getCode().equals(itemType)) {
                            TaskListCard.this.openCalendarEvent(itemId, 0, 0);
                        } else {
                            // Non-calendar rows open the task document for this task id through a
                            // MoneyRecord carrying only the id.
                            MoneyRecord moneyRecord = new MoneyRecord();
                            moneyRecord.id = itemId;
                            TaskListCard.this.host.getMainActivity().openFragment(TaskDocumentFragment.class, true, moneyRecord);
                        }
                        return true;
                    }
                });
                onItemBound(inflate2, cardItem.id);
                // Grouped rows always go into the group's childViews so toggling can add and
                // remove them. They become holders of their own only when the group starts
                // expanded.
                if (grouped) {
                    if (!collapsed) {
                        this.holders.add(new CardRow(inflate2));
                    }
                    if (groupRow != null) {
                        groupRow.childViews.add(inflate2);
                    }
                } else {
                    // When ungrouped, every row is a holder of its own.
                    this.holders.add(new CardRow(inflate2));
                }
            }
        }
    }

    /**
     * DONE and CANCELLED may also set C24 to 1 and L22 to 0, depending on B28 and B27. L22 = 0
     * removes the task from this card, because buildTaskQuery only selects L22 = '1'.
     */
    public void changeTaskStatus(long taskId, String status) {
        // Only DONE and CANCELLED can also hide the task; every other status only updates L13.
        boolean isDone = TaskStatusFilter.DONE.getCode().equals(status);
        boolean hideFromDashboard = false;
        if (isDone) {
            hideFromDashboard = BaseActivity.getDefaultPrefs().getBoolean("B28", false);
        } else if (TaskStatusFilter.CANCELLED.getCode().equals(status)) {
            hideFromDashboard = BaseActivity.getDefaultPrefs().getBoolean("B27", false);
        }
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ");
            sb.append("T12");
            sb.append(" SET ");
            sb.append("L13");
            sb.append(" =?");
            // The two extra columns are written only when the matching pref is set, which changes
            // the number of placeholders.
            if (hideFromDashboard) {
                sb.append(", ");
                sb.append("C24");
                sb.append(" =?,");
                sb.append("L22");
                sb.append(" =?");
            }
            sb.append(" WHERE ");
            sb.append("id");
            sb.append(" = ? ");
            SQLiteStatement compileStatement = writableDatabase.compileStatement(sb.toString());
            compileStatement.bindString(1, status);
            // The id placeholder moves with the optional columns: it is parameter 4 when the two
            // extra columns are set, otherwise parameter 2.
            if (hideFromDashboard) {
                compileStatement.bindLong(2, 1);
                compileStatement.bindLong(3, 0);
                compileStatement.bindLong(4, taskId);
            } else {
                compileStatement.bindLong(2, taskId);
            }
            compileStatement.execute();
            writableDatabase.setTransactionSuccessful();
            // Marks the card for rebuilding, so a hidden task disappears on the next load.
            this.host.markChanged(this);
        } catch (Exception e) {
            this.host.getMainActivity().showError("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Only marks the card as changed; the rebuild happens wherever the host handles that mark.
     */
    private void refreshCard() {
        this.host.markChanged(this);
    }
}
