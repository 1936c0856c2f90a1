/*
 * Shows a dialog for picking a date, a time or both, and keeps the working value in the public
 * calendar field. The pickers sit on pages of a ViewPager. Their change listeners call setDate or
 * setTime, which write into calendar and refresh the dialog title. The OK button passes calendar's
 * millis to the DateSelectedListener. The mode is stored in the arguments as an enum ordinal and
 * is read again wherever the page count, the pages or the title depend on it. buildDialog must
 * create both formats and the dialog before the first updateTitle call, since the title uses all
 * three.
 */
package com.beldetec.money.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DateTimePickerDialog extends BaseDialogFragment {
    /**
     * Shared by both pickers, the title and the today button. newInstance creates it; after
     * recreation buildDialog rebuilds it from the "IV" millis, so edits made before recreation are
     * lost.
     */
    public Calendar calendar;
    /**
     * Read by updateTitle and assigned only in buildDialog, so titles can change only after the
     * dialog exists.
     */
    private AppCompatDialog dialog;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private DateSelectedListener listener;
    /**
     * Preference caches: null until first read, then the stored answer is reused for the life of
     * the fragment.
     */
    private Boolean use24HourPref;
    private Boolean startOnSundayPref;
    private ArrayList<ImageView> pageIndicators;

    /**
     * Stores the start millis, the mode ordinal and the "TH" flag in the arguments, so they
     * survive recreation; the callback does not. All mode checks compare ordinal() values, so the
     * order of PickerMode's constants must stay fixed.
     */
    public static DateTimePickerDialog newInstance(
        final DateSelectedListener callback, long initialDate, PickerMode mode, boolean th) {
        DateTimePickerDialog f = new DateTimePickerDialog();
        Bundle args = new Bundle();
        f.calendar = Calendar.getInstance();
        f.calendar.setTimeInMillis(initialDate);
        args.putLong("IV", initialDate);
        args.putInt("MD", mode.ordinal());
        args.putBoolean("TH", th);
        f.setArguments(args);
        f.listener = callback;
        return f;
    }

    protected View rootView;

    private void bindView(LayoutInflater inflater, View view) {
        rootView = view;
        int pickerMode = getArguments().getInt("MD");
        PickerMode mode = PickerMode.values()[pickerMode];
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The adapter receives "TH", which sets the time picker's 24-hour view, and the result of
        // shouldUse24Hour, which the adapter uses to choose the smart layouts.
        pager.setAdapter(new PickerPagerAdapter(this, getArguments().getBoolean("TH", true), shouldUse24Hour(
                getActivity())));
        if (PickerMode.TIME.equals(mode)) {
            pager.setCurrentItem(1);
        }
        // Page dots appear only in FULL mode, and the count of 2 must match what the adapter's getCount()
        // returns for FULL.
        if (pickerMode == PickerMode.FULL.ordinal()) {
            int pageCount = 2;
            pageIndicators = AppUtils.createPageDots(getContext(), rootView, pageCount);
            AppUtils.updatePageDots(getContext(), pageIndicators, 0, pageCount);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The dots follow the selected page: 0 is the date page and 1 is the time
                    // page.
                    AppUtils.updatePageDots(getContext(), pageIndicators, position, 2);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    private void giveHapticFeedback(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    /**
     * Runs for each new date page and again from the today button. Because it searches under the
     * given view, passing the dialog root reaches whichever date page is currently attached.
     */
    private void setupDatePicker(
        ViewGroup rootView, final DateTimePickerDialog dateTimePickerDialog) {
        final DatePicker datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        // If the given view holds no date picker, nothing is set up.
        if (datePicker == null) {
            return;
        }
        // Blocking descendant focus stops the picker's inner fields from taking keyboard focus.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        datePicker.setFirstDayOfWeek(startsOnSunday(dateTimePickerDialog.getActivity()) ? Calendar.SUNDAY : Calendar.MONDAY);
        // Loads the picker from calendar and registers a listener that writes each change back
        // through setDate. Month is zero-based in both DatePicker and Calendar, so it passes
        // straight through.
        datePicker.init(
            dateTimePickerDialog.calendar.get(Calendar.YEAR),
            dateTimePickerDialog.calendar.get(Calendar.MONTH),
            dateTimePickerDialog.calendar.get(Calendar.DAY_OF_MONTH),
            new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(
                    DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    dateTimePickerDialog.setDate(year, monthOfYear, dayOfMonth);
                }
            }
        );
    }

    /**
     * The smartLayout parameter receives the "TH" flag: true forces a 24-hour view, false follows
     * the device's 24-hour setting.
     */
    private void setupTimePicker(
        ViewGroup rootView,
        final DateTimePickerDialog dateTimePickerDialog,
        boolean smartLayout) {
        final TimePicker timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        if (timePicker == null) {
            return;
        }
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                dateTimePickerDialog.setTime(hourOfDay, minute);
            }
        });
        if (smartLayout) {
            timePicker.setIs24HourView(smartLayout);
        } else {
            timePicker.setIs24HourView(DateFormat.is24HourFormat(dateTimePickerDialog
                    .getActivity()));
        }
        int hour = dateTimePickerDialog.calendar.get(Calendar.HOUR_OF_DAY);
        int min = dateTimePickerDialog.calendar.get(Calendar.MINUTE);
        if (min == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            min = 60;
        }
        // setHour and setMinute exist from API 23 on. Older releases use setCurrentHour and
        // setCurrentMinute instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(min);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(min);
        }
    }

    /**
     * Above Lollipop the "S16" preference decides, with a default of true. On Lollipop and below
     * the answer is always false, so the adapter uses the plain layouts.
     */
    private boolean shouldUse24Hour(Activity activity) {
        if (use24HourPref == null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                use24HourPref = pref.getBoolean("S16", true);
            } else {
                use24HourPref = false;
            }
        }
        return use24HourPref;
    }

    /**
     * Read once from "S15", default false. When true the date picker's week starts on Sunday,
     * otherwise on Monday.
     */
    private boolean startsOnSunday(Activity activity) {
        if (startOnSundayPref == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            startOnSundayPref = pref.getBoolean("S15", false);
        }
        return startOnSundayPref;
    }

    /**
     * Gives the anonymous button listener this fragment, because this inside that listener refers
     * to the listener itself.
     */
    private DateTimePickerDialog self() {
        return this;
    }

    public void setTime(int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateTitle();
    }

    /**
     * Changes only year, month and day; the hour and minute already in calendar are kept.
     */
    public void setDate(int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        updateTitle();
    }

    /**
     * DATE mode shows only the date pattern from "S11". FULL and TIME modes show the date-time
     * pattern from "S12".
     */
    private void updateTitle() {
        int pickerMode = getArguments().getInt("MD");
        if (pickerMode == PickerMode.DATE.ordinal()) {
            dialog.setTitle(dateFormat.format(calendar.getTime()));
        } else {
            dialog.setTitle(dateTimeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Setting a View listener on the button replaces the dialog's own click handling, so pressing
     * "today" does not close the dialog.
     */
    @Override
    protected void onDialogButtonsReady(
        final DialogInterface dialog, Button pb, Button nb, Button neutralButton) {
        // The "today" button resets the pickers to the current time
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL));
                // Resets calendar to now and refreshes the title, then reruns both setups on the
                // dialog root so the attached pickers show the new value.
                calendar.setTimeInMillis(System.currentTimeMillis());
                updateTitle();
                setupDatePicker((ViewGroup) rootView, self());
                setupTimePicker((ViewGroup) rootView, self(), self().getArguments().getBoolean(
                        "TH", true));
            }
        });
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getArguments().getLong("IV"));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both patterns come from preferences, with fixed defaults, and are formatted in the app's
        // current locale.
        String p = pref.getString("S12", "dd/MM/yyyy HH:mm");
        dateTimeFormat = new SimpleDateFormat(p, AppUtils.getCurrentLocale());
        String p1 = pref.getString("S11", "dd/MM/yyyy");
        dateFormat = new SimpleDateFormat(p1, AppUtils.getCurrentLocale());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must come before the builder, because setView takes rootView.
        bindView(inflater, inflater.inflate(R.layout.dialog_date_time_picker, null));
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.date_selection))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface finalDialog, int which) {
                        giveHapticFeedback(((AlertDialog) finalDialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        finalDialog.dismiss();
                    }
                }).setNeutralButton(getString(R.string.today_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giveHapticFeedback(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // The listener receives the calendar as last edited by either picker or
                        // the neutral button. After recreation there is no listener.
                        if (listener != null) {
                            listener.onDateSelected(calendar.getTimeInMillis());
                        }
                    }
                }).create();
        // Sets the first title from calendar, now that the dialog and both formats exist.
        updateTitle();
        setupDialog(dialog);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    public enum PickerMode {
        FULL, DATE, TIME
    }

    /**
     * Builds pages on demand. DATE and TIME modes have one page of that kind, while FULL has the
     * date page at position 0 and the time page at position 1.
     */
    private class PickerPagerAdapter extends PagerAdapter {
        private final boolean is24HourView;
        private final boolean smartLayout;
        private final DateTimePickerDialog host;

        public PickerPagerAdapter(DateTimePickerDialog host, boolean is24HourView, boolean smartLayout) {
            this.host = host;
            this.is24HourView = is24HourView;
            this.smartLayout = smartLayout;
        }

        @Override
        public int getCount() {
            if (host.getArguments().getInt("MD") == PickerMode.FULL.ordinal()) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's root view is also the key object returned by instantiateItem, so the two
            // are compared by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(host.getContext());
            ViewGroup rootView;
            if (host.getArguments().getInt("MD") == PickerMode.TIME.ordinal()) {
                rootView = createTimePage(container, inflater);
            } else if (host.getArguments().getInt("MD") == PickerMode.DATE.ordinal()) {
                rootView = createDatePage(container, inflater);
            } else {
                if (position == 0) {
                    rootView = createDatePage(container, inflater);
                } else {
                    rootView = createTimePage(container, inflater);
                }
            }
            container.addView(rootView);
            return rootView;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        private ViewGroup createDatePage(ViewGroup container, LayoutInflater inflater) {
            ViewGroup rootView;
            if (smartLayout) {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.dialog_date_time_picker_date_smart, container, false);
                final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id
                        .datePicker_scroll);
                // The scroll is posted so it runs after layout, when getBottom has a real value,
                // and it scrolls the date page toward its bottom.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
            } else {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.dialog_date_time_picker_date, container, false);
            }
            setupDatePicker(rootView, host);
            return rootView;
        }

        private ViewGroup createTimePage(ViewGroup container, LayoutInflater inflater) {
            ViewGroup rootView;
            if (smartLayout) {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.dialog_date_time_picker_time_smart, container, false);
            } else {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.dialog_date_time_picker_time, container, false);
            }
            setupTimePicker(rootView, host, is24HourView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a page that the pager drops. If that page is needed again, instantiateItem
            // builds it anew and reruns its picker setup from calendar.
            container.removeView((View) object);
        }
    }

    public interface DateSelectedListener {
        void onDateSelected(long date);
    }
}
