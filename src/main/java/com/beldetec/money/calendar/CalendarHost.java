/*
 * Builds the calendar page entirely in code: a month title, a weekday header grid and a ViewPager
 * whose large position range maps onto four reused month pages. Each pager position becomes a
 * month by counting months from startMonth. createPages runs once per fragment instance and sets
 * startMonth, the four grid adapters and the day-click listeners. After that, showMonths runs on
 * every page change, on each view build and when the page is unhidden. It gives new months to the
 * shown page and its neighbours and lists selectedDay's items. selectedDay is shared state, so a
 * tapped day stays selected while the user swipes.
 */
package com.beldetec.money.calendar;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import hirondelle.date4j.DateTime;

/**
 * The calendar page (drawer item 3): the month title, the weekday header and a pager of month
 * grids. Swiping moves a month back or forward without end; tapping a day lists its payments,
 * postings, tasks, deals and device events under the grid, and a long press on an item opens it.
 */
public class CalendarHost extends BaseFragment {

    /**
     * Pager position of the month shown first. A multiple of 4, so it shows page 0.
     */
    private static final int START_POSITION = 1200;

    /**
     * Holds the four page fragments. It is created once in createPages and kept when the view is
     * rebuilt, which is why onCreateView tests it for null.
     */
    private CalendarPagerAdapter pagerAdapter;
    /**
     * One grid per page of pagerAdapter; the pager position p shows page p % 4.
     */
    private final CalendarAdapter[] gridAdapters = new CalendarAdapter[4];
    /**
     * Loaded again at each showMonths, so a change of pref S15 reaches both the weekday header and
     * the grids.
     */
    private ArrayMap<String, Object> settings;
    /**
     * Kept across view rebuilds, so the rebuilt pager opens on the month that was last shown.
     */
    private int currentPosition = START_POSITION;
    /**
     * Month shown at START_POSITION (the current month when the page was first opened).
     */
    private DateTime startMonth;
    /**
     * The day whose items are listed; today until another day is tapped.
     */
    private DateTime selectedDay;
    /**
     * Null until the first onCreateView, and onHiddenChanged uses that to skip refreshing before a
     * view exists.
     */
    private TextView monthTitle;
    private GridView weekdays;

    /**
     * Pages the four month pages without end: position p shows page p % 4. With the default
     * offscreen limit at most three neighbouring positions are alive, and these never share a page.
     */
    private static class EndlessPagerAdapter extends PagerAdapter {
        /**
         * The four real pages; every call is forwarded with the position reduced modulo 4.
         */
        private final CalendarPagerAdapter pages;

        EndlessPagerAdapter(CalendarPagerAdapter pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // Gives 2400 positions with START_POSITION in the middle, so about 1200 swipes are
            // possible in each direction.
            return START_POSITION * 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For example, position 1201 instantiates page 1, and positions 1197 and 1205 reuse
            // that same page.
            return pages.instantiateItem(container, position % 4);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.destroyItem(container, position % 4, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            pages.setPrimaryItem(container, position % 4, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            pages.finishUpdate(container);
        }

        @Override
        public Parcelable saveState() {
            return pages.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            pages.restoreState(state, loader);
        }
    }

    /**
     * Settings of the grid: the first weekday follows S15 (Sunday when set, otherwise Monday; in
     * date4j 1 is Sunday), six rows always, normal (not square) cells.
     */
    private ArrayMap<String, Object> loadCalendarSettings() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("startDayOfWeek", BaseActivity.getDefaultPrefs().getBoolean("S15", false) ? 1 : 2);
        map.put("sixWeeksInCalendar", true);
        map.put("squareTextViewCell", false);
        return map;
    }

    private DateTime monthAt(int position) {
        // Months are counted on one linear scale (year * 12 + zero-based month), so an offset can
        // cross a year boundary. For example, a November start (month 11) at START_POSITION + 3
        // gives year * 12 + 10 + 3 = (year + 1) * 12 + 1.
        int index = startMonth.getYear() * 12 + startMonth.getMonth() - 1 + (position - START_POSITION);
        // Turns the linear index back into a year and a 1-based month; in the example index % 12 +
        // 1 = 2, giving February of the next year, always on day 1 at midnight.
        return new DateTime(index / 12, index % 12 + 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sets the months of the shown page and of its neighbours, reloads their markers and lists
     * the selected day's items on the shown page.
     */
    private void showMonths(int position) {
        currentPosition = position;
        // Settings are reloaded before the weekday header and the grids are refreshed, so both use
        // the same first weekday.
        settings = loadCalendarSettings();
        // The header adapter is rebuilt because weekdayNames depends on the start day that was
        // just reloaded.
        weekdays.setAdapter(new WeekdayAdapter(getActivity(), R.layout.calendar_weekday_textview, weekdayNames()));
        // Offsets -1 to 2 cover four consecutive positions, which always fall on four different
        // pages. For position 1201 this gives pages 0, 1, 2 and 3 with the months of positions
        // 1200 to 1203, so the page on each side of the shown one is already filled before it is
        // swiped in.
        for (int d = -1; d <= 2; d++) {
            CalendarAdapter adapter = gridAdapters[(position + d) % 4];
            adapter.setMonth(monthAt(position + d));
            adapter.refresh(settings);
            // Redraws the grid, because the adapter was given a new month and new markers in
            // place.
            adapter.notifyDataSetChanged();
        }
        DateTime month = monthAt(position);
        // LLLL is SimpleDateFormat's stand-alone month name, which is the nominative form in
        // languages that inflect month names.
        monthTitle.setText(new SimpleDateFormat("LLLL yyyy", AppUtils.getCurrentLocale())
                .format(CalendarUtils.toDate(month)));
        // The list always follows selectedDay, looked up in the markers of the page now shown, so
        // a selection made on another month carries over.
        showDay(position % 4, selectedDay);
    }

    /**
     * Lists the items of the given day under the grid of the given page; none when the day has
     * no markers.
     */
    private void showDay(int page, DateTime day) {
        // The markers are taken from the grid of the same page index as the list that shows them.
        DayMarkers markers = gridAdapters[page].getDayMarkers(day);
        ArrayList<CalendarItem> items = markers != null ? markers.getItems() : new ArrayList<CalendarItem>();
        // The fragment list and gridAdapters share indices, so page n's list sits under page n's
        // grid.
        pagerAdapter.getFragments().get(page).updateItemAdapter(new CalendarListAdapter(this, items));
    }

    /**
     * The weekday names in grid order, starting with the first day of the week.
     */
    private ArrayList<String> weekdayNames() {
        // getShortWeekdays returns an 8-element array with index 0 unused and Sunday at 1 through
        // Saturday at 7, the same numbering as startDayOfWeek.
        String[] names = DateFormatSymbols.getInstance(AppUtils.getCurrentLocale()).getShortWeekdays();
        int startDay = (int) settings.get("startDayOfWeek");
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Rotates the names to start at startDay. With startDay 2 (Monday), i = 0 gives index
            // (1 + 0) % 7 + 1 = 2 (Monday) and i = 6 gives (1 + 6) % 7 + 1 = 1 (Sunday).
            result.add(names[(startDay - 1 + i) % 7 + 1]);
        }
        return result;
    }

    private void createPages() {
        pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
        // Today is read once here; selectedDay takes the full date before startMonth is cut back
        // to the 1st.
        startMonth = CalendarUtils.toCalendarDate(new Date());
        selectedDay = startMonth;
        // Cutting to day 1 keeps monthAt arithmetic on whole months.
        startMonth = new DateTime(startMonth.getYear(), startMonth.getMonth(), 1, 0, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            // A final copy of the loop index, so each click listener stays bound to its own page.
            final int page = i;
            // Because START_POSITION is a multiple of 4, page i first gets the month at position
            // START_POSITION + i. showMonths then reassigns the months for the shown position.
            DateTime month = monthAt(START_POSITION + i);
            // Uses the settings that onCreateView loaded just before calling createPages.
            gridAdapters[i] = new CalendarAdapter(getMainActivity(), month.getMonth(), month.getYear(), settings);
            CalendarPageFragment fragment = pagerAdapter.getFragments().get(i);
            fragment.setGridAdapter(gridAdapters[i]);
            fragment.setItemAdapter(new CalendarListAdapter(this));
            fragment.setGridClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    performHaptic(view);
                    // The tapped cell's position indexes that page's own list of days, so the tap
                    // selects the date shown in the cell.
                    selectedDay = gridAdapters[page].getDays().get(position);
                    showDay(page, selectedDay);
                }
            });
        }
    }

    /**
     * Called before an item of the list opens its editor or event: closes the item panels, so
     * the calendar shows its grids when the user comes back.
     */
    public void prepareForNavigation() {
        for (CalendarPageFragment page : pagerAdapter.getFragments()) {
            page.collapsePanel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before createPages and weekdayNames, which both read settings.
        settings = loadCalendarSettings();
        // Runs only on the first view build; later builds reuse the page fragments, the adapters
        // and startMonth.
        if (pagerAdapter == null) {
            createPages();
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        monthTitle = new TextView(getActivity());
        monthTitle.setGravity(Gravity.CENTER);
        // 8dp above and below the title.
        monthTitle.setPadding(0, AppUtils.dpToPx(8), 0, AppUtils.dpToPx(8));
        root.addView(monthTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        weekdays = new GridView(getActivity());
        weekdays.setNumColumns(7);
        weekdays.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        weekdays.setAdapter(new WeekdayAdapter(getActivity(), R.layout.calendar_weekday_textview, weekdayNames()));
        root.addView(weekdays, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A fixed id keeps the page fragments' tags the same when the view is built again.
        ViewPager pager = new ViewPager(getActivity());
        pager.setId(R.id.viewpager);
        // The endless wrapper only remaps positions, so all page handling stays in pagerAdapter.
        pager.setAdapter(new EndlessPagerAdapter(pagerAdapter));
        pager.setCurrentItem(currentPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showMonths(position);
            }
        });
        // Height 0 with weight 1 makes the pager take all the height left under the title and
        // header.
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The first fill of the title, the header and the grids for the restored position.
        showMonths(currentPosition);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Documents or tasks may have changed while another page was shown.
        if (!hidden && monthTitle != null) {
            showMonths(currentPosition);
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.main_menu_calendar);
    }

    @Override
    public int getPosition() {
        // Returns the same string resource id that getAppName turns into the title.
        return R.string.main_menu_calendar;
    }
}
