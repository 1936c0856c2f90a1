/*
 * Builds the cells of a calendar month grid and marks each day with the kinds of entries that fall
 * on it. refresh clears the per-day marker map and reloads the settings, which rebuilds the grid.
 * It then runs five loaders over the shown month: scheduled payments, transactions, tasks and
 * deals from the app database, and instances from the device calendar. Each loader folds its rows
 * into a DayMarkers stored under that day's midnight DateTime. getView inflates or reuses a
 * TextView, and styleCell turns that day's flags into a stacked background. Markers persist until
 * refresh or setSettings clears them, so cells show only what the last refresh loaded.
 */
package com.beldetec.money.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.query.MoneyDatabase;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealListFragment;
import com.beldetec.money.document.exchange.ExchangeListFragment;
import com.beldetec.money.document.list.OtherFormatter;
import com.beldetec.money.purchase.PurchaseListFragment;
import com.beldetec.money.task.TaskListFragment;
import com.beldetec.money.task.TaskStatusFilter;
import com.beldetec.money.operation.template.Repetition;
import com.beldetec.money.operation.template.TemplateListFragment;
import com.beldetec.money.transfer.TransferListFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Adapter for the calendar month grid.
 * <p/>
 * Every cell is a {@link android.widget.TextView} whose background is layered with markers showing which kinds of
 * entries (payments, transactions, deals, tasks and device calendar events) fall on that day.
 */
public class CalendarAdapter extends BaseAdapter {

    /**
     * Main activity
     */
    protected MainActivity activity;

    /**
     * Month's year
     */
    protected int year;
    /**
     * Month's month
     */
    protected int month;
    /**
     * Today's date
     */
    protected DateTime today;
    /**
     * App resources
     */
    protected Resources resources;

    /**
     * Whether to always show 6 rows (padded days)
     */
    private boolean sixWeeks;
    /**
     * First day of the week
     */
    private int startDay;
    /**
     * Days of the shown month's grid
     */
    private ArrayList<DateTime> days;
    /**
     * Set of markers per day
     */
    private final ArrayMap<DateTime, DayMarkers> dayMarkers = new ArrayMap<DateTime, DayMarkers>();

    /**
     * Whether to use square date cells
     */
    private boolean squareCells;
    /**
     * Calendar settings
     */
    private ArrayMap<String, Object> settings;

    /**
     * Chooses the orange event marker over the grey one in styleCell. Both constructors set it
     * from the dark-theme flag.
     */
    private boolean useOrangeMarker = false;

    /**
     * Text colours of a freshly inflated cell, used to restore recycled cells of the shown month.
     */
    private ColorStateList defaultTextColors;

    /**
     * Constructor
     */
    public CalendarAdapter() {
        super();
        // The remaining fields keep their defaults here, so days stays null until setMonth builds
        // a grid. activity and settings stay null, which the loaders and loadSettings dereference.
        useOrangeMarker = BaseActivity.isDarkTheme();
    }

    /**
     * Constructor
     *
     * @param ma       The parent activity
     * @param month    The month to display
     * @param year     The year to display
     * @param settings The settings used for showing cells
     */
    public CalendarAdapter(final MainActivity ma, final int month, final int year,
                           final ArrayMap<String, Object> settings) {
        super();
        this.month = month;
        this.year = year;
        this.activity = ma;
        this.settings = settings;
        this.resources = ma.getResources();
        // Must run after month and year are assigned, because loadSettings builds the grid from
        // them. It also needs a settings map containing all three keys it reads.
        loadSettings();
        useOrangeMarker = BaseActivity.isDarkTheme();
    }

    /**
     * Shortcut getter for marker drawable
     */
    private Drawable markerDrawable(final int icon) {
        return AppUtils.getDrawable(icon);
    }

    /**
     * Loads the scheduled payments and saves data into {@link #dayMarkers}.
     */
    private void loadPayments(final DateTime fromDateTo, final DateTime fromDateTil) {
        // Rows with this repetition code are left out by the query below.
        final String repetitionCode = Repetition.ON_DEMAND.getCode();

        // Both bounds become epoch milliseconds in the device's default zone, matching how L28 is
        // compared below. Both ends of the range are inclusive.
        final long fromTime = fromDateTo.getMilliseconds(TimeZone.getDefault());
        final long tilTime = fromDateTil.getMilliseconds(TimeZone.getDefault());

        final SQLiteDatabase readableDb = MoneyDatabase.getInstance(activity.getApplicationContext()).getReadableDatabase();

        // Picks T17 rows whose L27 and L22 are '1', whose L29 is not the excluded repetition code,
        // and whose L28 falls in the range, ordered by L28. C8 of the joined T4 row comes back as
        // C47, which is later appended to the amount. With LEFT JOIN, a row without a T4 match
        // still appears, with C47 NULL.
        final String sql = "SELECT a.*, v.C8 AS C47 "
                + "FROM T17"
                + " a LEFT JOIN T4 v ON a.C46 = v.id "
                + "WHERE a.L27 = '1'  "
                + "AND a.L29 != '" + repetitionCode + "' "
                + "AND a.L28 >= '" + fromTime + "' "
                + "AND a.L28 <= '" + tilTime + "'   "
                + "AND L22 = '1'  " + "ORDER BY a.L28";

        // The values are written into the SQL text itself, so no selection arguments are passed.
        final Cursor cursor = readableDb.rawQuery(sql, new String[]{});

        // A cursor with no rows skips the reading loop but is still closed below.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                final DocumentRowReader documentRowReader = new DocumentRowReader(activity, cursor);

                // show each payment separately
                while (cursor.moveToNext()) {

                    documentRowReader.reset();

                    final long templateId = documentRowReader.getLong("id");
                    final String paymentCode = documentRowReader.getString("L29");
                    // Repetition.fromCode yields a string resource id, which getString turns into
                    // the label shown in parentheses after the entity name.
                    final String paymentName = activity.getString(Repetition.fromCode(paymentCode));
                    final String entityName = documentRowReader.getString("L30");
                    final String currencyName = documentRowReader.getString("C47");
                    final String summary = documentRowReader.getString("L10");
                    final long time = documentRowReader.getLong("L28");

                    final CalendarItem item = new CalendarItem(0,
                            entityName + " (" + paymentName + ")");

                    // L10 is read as text and formatted with formatMoneyText, unlike transactions,
                    // whose L10 goes through formatCents as a long.
                    item.sumText = MoneyFormat.formatMoneyText(summary) + " " + currencyName;
                    item.purchaseId = templateId;
                    item.typeName = TransactionKind.PAYMENT_TEMPLATE.getCode();
                    item.iconRes = TemplateListFragment.getIndicatorIconResId(documentRowReader);

                    // The instant is read in the default zone and cut to midnight. For example,
                    // 14:30 on day 5 becomes day 5 at 00:00. The keys must equal the midnight
                    // DateTimes built by CalendarUtils.buildMonthGrid, or styleCell's lookup
                    // misses.
                    final DateTime eventDate = DateTime.forInstant(time,
                            TimeZone.getDefault());
                    // strip out the time of day
                    final DateTime calendarDate = new DateTime(eventDate.getYear(),
                            eventDate.getMonth(), eventDate.getDay(), 0, 0, 0, 0);

                    // Get-or-create: every entry on the same day, from any loader, accumulates in
                    // one shared DayMarkers.
                    DayMarkers calendarMarker = dayMarkers.get(calendarDate);
                    if (calendarMarker == null) {
                        calendarMarker = new DayMarkers();
                        dayMarkers.put(calendarDate, calendarMarker);
                    }
                    // This flag drives the magenta marker in styleCell.
                    calendarMarker.hasPayment = true;
                    calendarMarker.getItems().add(item);
                }
            }
            cursor.close();
        }
    }

    /**
     * Load transaction data from all transactions.
     */
    private void loadTransactions(final DateTime dateFromIn, final DateTime dateTilIn) {

        // The same inclusive millisecond range, compared against L4.
        final long dateFrom = dateFromIn.getMilliseconds(TimeZone.getDefault());
        final long dateTo = dateTilIn.getMilliseconds(TimeZone.getDefault());

        final SQLiteDatabase readableDb = MoneyDatabase.getInstance(activity.getApplicationContext()).getReadableDatabase();
        // Selects T23 rows with L4 in range, ordered by L4. Joined names come back as C47 from T4
        // and C27 from T6. Every row also gets a constant column L22 with value '1'.
        final String sql = "SELECT a.* ,b.C8 AS C47,c.C8 AS C27,'1' AS L22"
                + " FROM T23 a "
                + " LEFT JOIN T4 b ON a.C46 = b.id"
                + " LEFT JOIN T6 c ON a.C26 = c.id"
                + " WHERE a.L4 >= '" + dateFrom + "' "
                + "AND a.L4 <= '" + dateTo + "' "
                + " ORDER BY L4";

        final Cursor cursor = readableDb.rawQuery(sql, new String[]{});

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                final DocumentRowReader documentRowReader = new DocumentRowReader(activity, cursor);

                // show each transaction separately
                while (cursor.moveToNext()) {

                    documentRowReader.reset();

                    // The direction is read straight from the cursor, not through the row reader,
                    // because it is needed before anything else to decide whether to skip the row.
                    final int directionIndex = cursor.getColumnIndex("C74");
                    final String transactionDirection = cursor.getString(directionIndex);

                    if (TransactionDirection.TRANSFER_TO.getCode().equals(transactionDirection)) {
                        // do not show it twice
                        continue;
                    }
                    final Long time = documentRowReader.getLong("L4");

                    final String name = documentRowReader.getTypeLabel();
                    final String currency = documentRowReader.getString("C47");
                    final String className = documentRowReader.getString("C27");
                    // Unlike the other loaders, the amount here is a long formatted with
                    // formatCents.
                    final Long amount = documentRowReader.getLong("L10");

                    String entityName = name;
                    // A null or empty class name leaves the bare type label.
                    if (className != null && !"".equals(className)) {
                        // add class name in parenthesis
                        entityName = name + " (" + className + ")";
                    }

                    final CalendarItem item = new CalendarItem(0, entityName);
                    item.sumText = MoneyFormat.formatCents(amount) + " " + currency;
                    // Unlike payments and deals, which use their own id and a fixed kind, these
                    // fields come from the row's L7 and L8 columns.
                    item.purchaseId = documentRowReader.getLong("L7");
                    item.typeName = documentRowReader.getString("L8");

                    final DateTime eventDate = DateTime
                            .forInstant(time, TimeZone.getDefault());
                    // strip out the time of day
                    final DateTime calendarDate = new DateTime(eventDate.getYear(),
                            eventDate.getMonth(), eventDate.getDay(), 0, 0, 0, 0);

                    DayMarkers calendarMarker = dayMarkers.get(calendarDate);
                    if (calendarMarker == null) {
                        calendarMarker = new DayMarkers();
                        dayMarkers.put(calendarDate, calendarMarker);
                    }

                    // The checks run in order and the first match wins, so a direction accepted by
                    // several predicates sets only the earliest flag. Any direction matched by
                    // none of them, including unknown codes, is counted as an expense.
                    if (TransactionDirection.isDebtRelated(transactionDirection)) {
                        calendarMarker.hasDealTransaction = true;
                        item.iconRes = DealListFragment.dealIndicatorIcon(documentRowReader);
                    } else if (TransactionDirection.isTransfer(transactionDirection)) {
                        calendarMarker.hasTransfer = true;
                        item.iconRes = TransferListFragment.transferIndicatorIcon(documentRowReader);
                    } else if (TransactionDirection.isExchange(transactionDirection)) {
                        calendarMarker.hasExchange = true;
                        item.iconRes = ExchangeListFragment.exchangeIndicatorIcon(documentRowReader);
                    } else if (TransactionDirection.isIncoming(transactionDirection)) {
                        calendarMarker.hasIncome = true;
                        item.iconRes = OtherFormatter.splitIndicatorIcon(documentRowReader);
                    } else if (TransactionDirection.PURCHASE.getCode().equals(transactionDirection)) {
                        calendarMarker.hasExpense = true;
                        item.iconRes = PurchaseListFragment.purchaseIndicatorIcon(documentRowReader);
                    } else {
                        calendarMarker.hasExpense = true;
                        item.iconRes = OtherFormatter.splitIndicatorIcon(documentRowReader);
                    }

                    calendarMarker.getItems().add(item);
                }
            }
            cursor.close();
        }
    }

    /**
     * Loads deals from {@link MoneyDatabase}
     */
    private void loadDeals(final DateTime dateFromIn, final DateTime dateTilIn) {

        // The inclusive range in epoch milliseconds, compared against C99.
        final long dateFrom = dateFromIn.getMilliseconds(TimeZone.getDefault());
        final long dateTo = dateTilIn.getMilliseconds(TimeZone.getDefault());

        // Only rows whose C74 equals one of these two direction codes are loaded.
        final String typeOne = TransactionDirection.I_BORROW.getCode();
        final String typeTwo = TransactionDirection.I_LEND.getCode();

        final SQLiteDatabase readableDatabase = MoneyDatabase.getInstance(activity.getApplicationContext()).getReadableDatabase();

        // Selects T9 rows with C99 in range and L22 equal to '1', ordered by C99. The display name
        // comes from C8 of the joined T8 row, aliased C87, and the currency text from T4 as C47.
        final String sql = "SELECT a.* ,b.C8 AS C47,c.C8 AS C87"
                + " FROM T9 a "
                + " LEFT JOIN T4 b ON a.C46 = b.id"
                + " LEFT JOIN T8 c ON a.C83 = c.id"
                + " WHERE a.C99 >= '" + dateFrom + "' "
                + "AND a.C99 <= '" + dateTo + "' "
                + " AND a.L22 = '1' "
                + " AND (a.C74 = '" + typeOne + "'"
                + " OR a.C74 = '" + typeTwo + "')"
                + "  ORDER BY C99";

        final Cursor cursor = readableDatabase.rawQuery(sql, new String[]{});

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                final DocumentRowReader documentRowReader = new DocumentRowReader(activity, cursor);

                // show each deal separately
                while (cursor.moveToNext()) {

                    documentRowReader.reset();

                    final String name = documentRowReader.getString("C87");
                    final long time = documentRowReader.getLong("C99");
                    final String summary = documentRowReader.getString("L10");
                    final long id = documentRowReader.getLong("id");
                    final String currencyName = documentRowReader.getString("C47");

                    // create it right here
                    final CalendarItem item = new CalendarItem(0, name);
                    item.sumText = MoneyFormat.formatMoneyText(summary) + " " + currencyName;
                    item.purchaseId = id;
                    item.typeName = TransactionKind.DEAL.getCode();
                    // Uses the same icon helper as the debt-related transactions in
                    // loadTransactions.
                    item.iconRes = DealListFragment.dealIndicatorIcon(documentRowReader);

                    final DateTime eventDate = DateTime
                            .forInstant(time, TimeZone.getDefault());
                    // strip out the time of day
                    final DateTime calendarDate = new DateTime(eventDate.getYear(),
                            eventDate.getMonth(), eventDate.getDay(), 0, 0, 0, 0);

                    DayMarkers calendarMarker = dayMarkers.get(calendarDate);
                    if (calendarMarker == null) {
                        calendarMarker = new DayMarkers();
                        dayMarkers.put(calendarDate, calendarMarker);
                    }
                    // hasDeal is one of the four flags that add the blue marker in styleCell.
                    calendarMarker.hasDeal = true;
                    calendarMarker.getItems().add(item);
                }
            }
            cursor.close();
        }
    }

    /**
     * Loads tasks from the database.
     */
    private void loadTasks(final DateTime dateFromIn, final DateTime dateTilIn) {
        final long dateFrom = dateFromIn.getMilliseconds(TimeZone.getDefault());
        final long dateTo = dateTilIn.getMilliseconds(TimeZone.getDefault());

        // Tasks in any of these three statuses are excluded.
        final String typeDone = TaskStatusFilter.DONE.getCode();
        final String typeArchived = TaskStatusFilter.ARCHIVED.getCode();
        final String typeCancelled = TaskStatusFilter.CANCELLED.getCode();

        final SQLiteDatabase readableDatabase = MoneyDatabase.getInstance(activity.getApplicationContext()).getReadableDatabase();

        // Selects T12 rows with C97 in range, ordered by C97, joining L20 from T1. In SQL, a NULL
        // L13 makes each != comparison NULL rather than true, so tasks without a status are
        // excluded too.
        final String sql = "SELECT a.* ,d.L20 AS L20"
                + " FROM T12 a "
                + " LEFT JOIN T1 d ON a.C92 = d.id"
                + " WHERE a.C97 >= '" + dateFrom + "' "
                + "AND a.C97 <= '" + dateTo + "' "
                + " AND (a.L13 != '" + typeDone + "'"
                + " AND a.L13 != '" + typeArchived + "'"
                + " AND a.L13 != '" + typeCancelled + "')"
                + "  ORDER BY C97";

        final Cursor cursor = readableDatabase.rawQuery(sql, new String[]{});

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                final DocumentRowReader documentRowReader = new DocumentRowReader(activity, cursor);

                while (cursor.moveToNext()) {
                    // show each task separately
                    documentRowReader.reset();

                    final String name = documentRowReader.getString("C8");
                    final long time = documentRowReader.getLong("C97");
                    final long id = documentRowReader.getLong("id");

                    // create it right here
                    final CalendarItem item = new CalendarItem(0, name);
                    // For tasks, the sum line shows the category name instead of an amount.
                    item.sumText = documentRowReader.getCategoryName();
                    item.purchaseId = id;
                    item.typeName = TransactionKind.TASK.getCode();
                    // The icon is chosen by TaskListFragment from the current row.
                    item.iconRes = TaskListFragment.indicatorIconFor(documentRowReader);

                    final DateTime eventDate = DateTime
                            .forInstant(time, TimeZone.getDefault());
                    // strip out the time of day
                    final DateTime calendarDate = new DateTime(eventDate.getYear(),
                            eventDate.getMonth(), eventDate.getDay(), 0, 0, 0, 0);

                    DayMarkers calendarMarker = dayMarkers.get(calendarDate);
                    if (calendarMarker == null) {
                        calendarMarker = new DayMarkers();
                        dayMarkers.put(calendarDate, calendarMarker);
                    }
                    calendarMarker.hasTask = true;
                    calendarMarker.getItems().add(item);
                }
            }
            cursor.close();
        }
    }

    /**
     * Populate {@link #dayMarkers} from the device calendar events.
     */
    private void loadEvents(final DateTime dateFromIn, final DateTime dateTilIn) {

        // Without READ_CALENDAR the method returns quietly, leaving the day markers without device
        // events.
        if (!AppUtils.hasPermission(activity, Manifest.permission.READ_CALENDAR)) {
            return;
        }

        // The chosen device calendar ids are stored as a string set under preference key S13.
        final Set<String> deviceCalendarsId = BaseActivity.getDefaultPrefs()
                .getStringSet("S13", null);

        // When no calendars are selected, nothing is queried.
        if (deviceCalendarsId == null || deviceCalendarsId.size() <= 0) {
            return;
        }

        // Builds a selection such as " (calendar_id IN ('3','7')) " from the stored ids.
        final StringBuilder where = new StringBuilder();
        where.append(" (").append(Events.CALENDAR_ID).append(" IN (");
        // The flag ensures commas appear only between values.
        boolean firstVal = true;
        for (final String val : deviceCalendarsId) {
            if (!firstVal) {
                where.append(",");
            }
            where.append("'").append(val).append("'");
            firstVal = false;
        }
        where.append(")) ");

        final ContentResolver cr = activity.getContentResolver();
        // The index-based reads below (0 to 6) depend on this column order.
        final String[] parameters = new String[]{Instances.EVENT_ID, Instances.TITLE,
                Instances.DESCRIPTION, Instances.BEGIN, Instances.END, Instances.EVENT_LOCATION,
                Instances.ALL_DAY};

        // The Instances URI requires the range begin and end in milliseconds as two path segments.
        // The provider returns each instance of a recurring event separately.
        final Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, dateFromIn.getMilliseconds(TimeZone.getDefault()));
        ContentUris.appendId(builder,
                dateTilIn.getMilliseconds(TimeZone.getDefault()));

        // Instances come back sorted by begin time ascending.
        final Cursor mCursor = cr.query(builder.build(), parameters, where.toString(), null,
                "begin ASC");
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                // getCount above guarantees at least one row, so moving to the first row and using
                // a do-while reads every row.
                mCursor.moveToFirst();
                // show each event separately
                int calId = 0;
                do {
                    // create it right here
                    final CalendarItem item = new CalendarItem(calId,
                            mCursor.getString(1));
                    // BEGIN and END are read as strings and parsed into epoch milliseconds.
                    item.beginTime = Long.parseLong(mCursor.getString(3));
                    item.endTime = Long.parseLong(mCursor.getString(4));
                    item.detailsText = mCursor.getString(2);
                    item.subtitle = mCursor.getString(5);
                    item.allDay = (mCursor.getInt(6) == 1);
                    item.eventId = mCursor.getLong(0);

                    // All-day instances run from UTC midnight to UTC midnight.
                    final TimeZone zone = item.allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
                    // Walks day by day from begin to end, adding the same item to each day
                    // touched. For example, day 3 at 22:00 to day 5 at 01:00 marks days 3, 4 and
                    // 5. An all-day event from day 3 00:00 to day 4 00:00 stops after day 3,
                    // because day 4 00:00 is not before the end. A zero-length event still marks
                    // its one day.
                    DateTime dateFrom = DateTime.forInstant(item.beginTime, zone);
                    final DateTime dateTill = DateTime.forInstant(item.endTime, zone);
                    // handle multiday events here
                    do {
                        // create new one every time
                        final DateTime iter = new DateTime(dateFrom.getYear(),
                                dateFrom.getMonth(), dateFrom.getDay(), 0, 0, 0, 0);

                        // Days outside the shown month also get entries, which the grid's padding
                        // days of neighbouring months can display.
                        DayMarkers calendarMarker = dayMarkers.get(iter);
                        if (calendarMarker == null) {
                            calendarMarker = new DayMarkers();
                            dayMarkers.put(iter, calendarMarker);
                        }
                        calendarMarker.hasEvent = true;
                        // The same CalendarItem instance is shared by every day it spans.
                        calendarMarker.getItems().add(item);

                        // Step from midnight of the current day, so the last day is reached even
                        // when the end time of day is earlier than the begin time.
                        dateFrom = iter.plusDays(Integer.valueOf(1));

                    } while (dateFrom.lt(dateTill));
                    // Advanced once per instance, not once per day.
                    calId++;
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
    }

    /**
     * @return Returns the days that represent the shown month's grid
     */
    public ArrayList<DateTime> getDays() {
        // Returns the adapter's own list, so changes to it change the grid.
        return days;
    }

    /**
     * Add styling to the calendar cell - this method is used from
     * {@link #getView(int, android.view.View, android.view.ViewGroup)}. The result is a layered
     * background drawable with the day number on every cell.
     */
    protected void styleCell(final int position, final TextView cell) {
        // setBackground can replace the view's padding with the background's own, so the padding
        // is captured here and restored at the end.
        final int paddingTop = cell.getPaddingTop();
        final int paddingLeft = cell.getPaddingLeft();
        final int paddingBottom = cell.getPaddingBottom();
        final int paddingRight = cell.getPaddingRight();

        final DateTime currentDay = days.get(position);

        // Days of neighbouring months get the theme's popup-menu colour. Days of the shown month
        // get the colours saved at inflation, undoing the grey a recycled cell may carry. If no
        // cell has been inflated yet, the colour is left as is.
        if (currentDay.getMonth().intValue() != this.month) {
            cell.setTextColor(AppUtils.getThemeColor(activity, R.attr.handyPopupMenuColor));
        } else if (defaultTextColors != null) {
            cell.setTextColor(defaultTextColors);
        }

        // Layers draw in list order: the theme background at the bottom, then markers, then the
        // today border on top.
        final ArrayList<Drawable> layerDrawables = new ArrayList<Drawable>();

        final Drawable background = new ColorDrawable(
                AppUtils.getThemeColor(activity, R.attr.handyBackgroundColor));
        layerDrawables.add(background);

        // add markers for this day
        final DayMarkers calendarMarker = dayMarkers.get(currentDay);
        if (calendarMarker != null) {
            // True when the day has a deal, a debt-related transaction, a transfer or an exchange.
            // In that case a payment uses the _big magenta drawable, and a blue marker is added.
            // For example, a day with a payment and a transfer gets: background, big magenta,
            // blue.
            final boolean shouldBeSmallerMagentaMarker
                    = (calendarMarker.hasDealTransaction || calendarMarker.hasExchange || calendarMarker.hasTransfer ||
                    calendarMarker.hasDeal);

            if (calendarMarker.hasPayment) {
                if (shouldBeSmallerMagentaMarker) {
                    layerDrawables.add(markerDrawable(R.drawable.calendar_cell_magenta_marker_big));
                } else {
                    layerDrawables.add(markerDrawable(R.drawable.calendar_cell_magenta_marker));
                }
            }

            if (shouldBeSmallerMagentaMarker) {
                layerDrawables.add(markerDrawable(R.drawable.calendar_cell_blue_marker));
            }

            // A task uses the _big yellow drawable when the day also has income.
            if (calendarMarker.hasTask) {
                if (calendarMarker.hasIncome) {
                    layerDrawables.add(
                            markerDrawable(R.drawable.calendar_cell_yellow_marker_big));
                } else {
                    layerDrawables.add(markerDrawable(R.drawable.calendar_cell_yellow_marker));
                }
            }

            if (calendarMarker.hasIncome) {
                layerDrawables.add(markerDrawable(R.drawable.calendar_cell_green_marker));
            }

            if (calendarMarker.hasExpense) {
                layerDrawables.add(markerDrawable(R.drawable.calendar_cell_red_marker));
            }

            // Event markers are orange in the dark theme and grey otherwise.
            if (calendarMarker.hasEvent) {
                if (useOrangeMarker) {
                    layerDrawables.add(markerDrawable(R.drawable.calendar_cell_orange_marker));
                } else {
                    layerDrawables.add(markerDrawable(R.drawable.calendar_cell_grey_marker));
                }
            }

        }

        // Compares against the cached midnight date. After midnight passes, the old day stays
        // marked until updateToday runs.
        if (currentDay.equals(getToday())) {
            // Mark today with a red border
            layerDrawables.add(AppUtils.getDrawable(R.drawable.calendar_red_border));
        }

        // LayerDrawable takes an array, so the list is copied into one sized to the layer count.
        final Drawable[] toApply = new Drawable[layerDrawables.size()];
        layerDrawables.toArray(toApply);

        // Apply all this drawables on the cell
        cell.setBackground(new LayerDrawable(toApply));

        // Shows only the day of month. Padding days from other months therefore repeat numbers of
        // the shown month.
        cell.setText("" + currentDay.getDay());
        // Restore the padding after the background was changed
        cell.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Sets month
     */
    public void setMonth(final DateTime iter) {
        // Rebuilds the grid with the current startDay and sixWeeks but loads no markers and clears
        // none. refresh must follow to show the new month's entries.
        this.month = iter.getMonth();
        this.year = iter.getYear();
        this.days = CalendarUtils
                .buildMonthGrid(month, year, startDay, sixWeeks);
    }

    /**
     * @param settings Calendar settings
     */
    public void setSettings(final ArrayMap<String, Object> settings) {
        // Clears the markers without rereading startDay, sixWeeks or squareCells and without
        // rebuilding the grid. Those take effect only through refresh.
        this.settings = settings;
        dayMarkers.clear();
    }

    /**
     * @param positionInteger Date for this cell
     * @return The markers of the given day or null if there are none
     */
    public DayMarkers getDayMarkers(final DateTime positionInteger) {
        // Only a midnight DateTime matches a key, because the loaders store days with the time of
        // day stripped.
        return dayMarkers.get(positionInteger);
    }

    /**
     * Sets {@link #today} to the current date
     */
    public void updateToday() {
        // Replaces the cached value that getToday otherwise keeps indefinitely.
        today = CalendarUtils.toCalendarDate(new Date());
    }

    /**
     * Reloads the settings and the markers of the shown month.
     */
    public void refresh(final ArrayMap<String, Object> settings) {
        // Clearing before loading prevents entries from the previous load from being counted
        // twice.
        this.settings = settings;
        // Settings are changed
        dayMarkers.clear();
        loadSettings();

        // Spans the whole shown month inclusively. For a 29-day month, day 1 plus 28 days gives
        // day 29, so the range ends at day 29 23:59:59.999. Padding days from neighbouring months
        // fall outside this range, so only multi-day device events can mark them.
        final DateTime dateTo = new DateTime(year, month, 1, 0, 0, 0, 0);
        final DateTime padded = dateTo.plusDays(Integer.valueOf(dateTo.getNumDaysInMonth() - 1));
        final DateTime dateTil = new DateTime(year, month,
                padded.getDay(), 23, 59, 59, 999);

        // This call order sets the order of items within each day's list: payments, transactions,
        // tasks, deals, then events. Within each source, items follow the query's sort.
        loadPayments(dateTo, dateTil);
        loadTransactions(dateTo, dateTil);
        loadTasks(dateTo, dateTil);
        loadDeals(dateTo, dateTil);
        loadEvents(dateTo, dateTil);
    }

    /**
     * @return {@link #today}
     */
    protected DateTime getToday() {
        // Computed on first use, then cached.
        if (today == null) {
            today = CalendarUtils.toCalendarDate(new Date());
        }
        return today;
    }

    /**
     * Is the number of days to display. See {@link #days}.
     */
    @Override
    public int getCount() {
        // Throws if the grid has never been built, as with the no-argument constructor before
        // setMonth.
        return days.size();
    }

    /**
     * Gets a day which should be at specified position.
     */
    @Override
    public Object getItem(final int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every position reports the same id.
        return 0;
    }

    /**
     * Inflates a new cell if none can be reused and styles it.
     */
    @Override
    public View getView(final int position, final View convertViewIn, final ViewGroup parent) {
        View convertView = convertViewIn;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView cell = (TextView) convertView;

        // Reuses the recycled cell when one is given. Otherwise it inflates the square or the
        // normal layout, chosen by squareCells. A null parent means the parent's layout params are
        // not applied at inflation.
        if (convertView == null) {
            if (squareCells) {
                cell = (TextView) inflater.inflate(R.layout.calendar_square_date_cell, null);
            } else {
                cell = (TextView) inflater
                        .inflate(R.layout.calendar_normal_date_cell, null);
            }
            // Captured from a fresh cell before styleCell can grey it, and overwritten on every
            // inflation.
            defaultTextColors = cell.getTextColors();
        }
        styleCell(position, cell);
        convertView = cell;
        return convertView;
    }

    /**
     * Loads the settings and builds the grid of the shown month.
     */
    private void loadSettings() {
        // All three keys must be present with Integer or Boolean values. A missing key makes the
        // unboxing throw NullPointerException, and a wrong type makes the cast throw.
        startDay = (int) settings.get("startDayOfWeek");
        sixWeeks = (boolean) settings.get("sixWeeksInCalendar");
        squareCells = (boolean) settings.get("squareTextViewCell");
        // Rebuilt so that a changed week start or six-week setting applies to the grid.
        days = CalendarUtils.buildMonthGrid(month, year, startDay, sixWeeks);
    }
}
