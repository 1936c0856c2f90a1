/*
 * Stateless static helpers. The date helpers use a new Calendar.getInstance each time, so every
 * result follows the device's default time zone. The period helpers are built in layers: dayStart
 * and monthStart truncate a fresh Calendar, add shifts one field, and each end-of-period method is
 * the next period's start minus one millisecond. The colour helpers go through getThemeColor.
 * Several methods read resources through HandyApplication.getAppContext, so the application
 * context must exist before they are called.
 */
package com.beldetec.money.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers shared by the screens: dates and periods, colours and theme attributes, text,
 * sizes, permissions and the clipboard. Dates use the device time zone.
 */
public final class AppUtils {

    /**
     * This is a fixed 24-hour day, used only by daysBetween and getDayIndex. All calendar
     * arithmetic goes through Calendar instead, so days of 23 or 25 hours around a DST change stay
     * correct.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final Random RANDOM = new Random();

    private AppUtils() {
    }

    // ---------------------------------------------------------------- dates

    private static Calendar calendar(long millis) {
        // Each call builds a new Calendar, so callers may change the result freely.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    private static Calendar dayStart(long millis) {
        Calendar cal = calendar(millis);
        // HOUR_OF_DAY is zeroed rather than HOUR, so an afternoon time goes to midnight and not to
        // noon.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Calendar monthStart(long millis) {
        Calendar cal = dayStart(millis);
        // dayStart has already zeroed the time fields, so this gives the 1st of the month at
        // 00:00.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    private static long add(long millis, int field, int amount) {
        Calendar cal = calendar(millis);
        // Calendar.add carries into the larger fields: Jan 31 plus one day gives Feb 1. Adding
        // days keeps the wall-clock time across a DST change instead of adding a fixed 24 hours.
        cal.add(field, amount);
        return cal.getTimeInMillis();
    }

    public static long addDays(long millis, int days) {
        return add(millis, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addDays(Date date, int days) {
        return new Date(addDays(date.getTime(), days));
    }

    public static long addHours(long millis, int hours) {
        return add(millis, Calendar.HOUR_OF_DAY, hours);
    }

    public static long addMinutes(long millis, int minutes) {
        return add(millis, Calendar.MINUTE, minutes);
    }

    public static Date addMonths(Date date, int months) {
        return new Date(addMonthsToMillis(date.getTime(), months));
    }

    public static long addMonths(long millis, int months) {
        return addMonthsToMillis(millis, months);
    }

    /**
     * Same day of month, clipped to the month's last day: Jan 31 plus one month gives Feb 28/29.
     */
    public static long addMonthsToMillis(long millis, int months) {
        return add(millis, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return new Date(addYearsToMillis(date.getTime(), years));
    }

    public static long addYearsToMillis(long millis, int years) {
        return add(millis, Calendar.YEAR, years);
    }

    /** The same day at 08:00. */
    public static long atEightAm(long millis) {
        return dayStart(millis).getTimeInMillis() + 8 * 60 * 60 * 1000L;
    }

    /** The same day at the given hour, minutes and seconds zero. */
    public static Date atHour(Date date, int hour) {
        Calendar cal = dayStart(date.getTime());
        // The hour is set on a truncated calendar, so minutes, seconds and milliseconds stay zero.
        // Calendar is lenient by default, so an hour above 23 rolls into the next day.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    public static long startOfDay(long millis) {
        return dayStart(millis).getTimeInMillis();
    }

    public static Date startOfDay(Date date) {
        return new Date(startOfDay(date.getTime()));
    }

    /** Last millisecond of the day. */
    public static long endOfDay(long millis) {
        // The result is the next midnight minus 1 ms, not a fixed 23:59:59.999 offset, so it stays
        // right on DST days of 23 or 25 hours.
        return addDays(startOfDay(millis), 1) - 1;
    }

    public static Date endOfDay(Date date) {
        return new Date(endOfDay(date.getTime()));
    }

    public static long endOfDayMillis(long millis) {
        return endOfDay(millis);
    }

    public static long truncateToDay(long millis) {
        return startOfDay(millis);
    }

    public static long startOfYesterday(long millis) {
        // This steps back one calendar day from today's midnight, so the result stays at 00:00
        // across a DST change.
        return addDays(startOfDay(millis), -1);
    }

    public static long endOfYesterday(long millis) {
        // One millisecond before today's midnight is yesterday at 23:59:59.999.
        return startOfDay(millis) - 1;
    }

    public static long startOfNextDay(long millis) {
        return addDays(startOfDay(millis), 1);
    }

    public static long endOfTomorrow(long millis) {
        // Midnight two days ahead minus 1 ms is the last millisecond of tomorrow.
        // endOfDayAfterTomorrow uses three days in the same way.
        return addDays(startOfDay(millis), 2) - 1;
    }

    public static Date endOfTomorrow(Date date) {
        return new Date(endOfTomorrow(date.getTime()));
    }

    public static long endOfDayAfterTomorrow(long millis) {
        return addDays(startOfDay(millis), 3) - 1;
    }

    /**
     * Start of the week holding the date; it starts on Monday when mondayFirst (pref S15) is set,
     * else on Sunday.
     */
    public static long startOfWeek(long millis, boolean mondayFirst) {
        Calendar cal = dayStart(millis);
        int first = mondayFirst ? Calendar.MONDAY : Calendar.SUNDAY;
        // This is the number of days to step back to the week's first day, kept in 0..6 by adding
        // 7 before the modulo. Wednesday is DAY_OF_WEEK 4: with Monday (2) first, (4-2+7)%7 = 2
        // days back; with Sunday (1) first, it is 3 days back.
        int back = (cal.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTimeInMillis();
    }

    public static long endOfWeek(long millis, boolean mondayFirst) {
        // The week's start plus seven calendar days, minus 1 ms, ends a Monday-first week on
        // Sunday at 23:59:59.999.
        return addDays(startOfWeek(millis, mondayFirst), 7) - 1;
    }

    public static long startOfMonth(long millis) {
        return monthStart(millis).getTimeInMillis();
    }

    public static long startOfPreviousMonth(long millis) {
        // Shifting from the 1st of the month avoids day clipping: Mar 31 first becomes Mar 1, then
        // Feb 1.
        return addMonthsToMillis(startOfMonth(millis), -1);
    }

    public static long startOfNextMonth(long millis) {
        return addMonthsToMillis(startOfMonth(millis), 1);
    }

    /**
     * The millisecond before startOfMonth: the end of the previous month (Mar 10 gives Feb 28
     * 23:59:59.999).
     */
    public static long endOfPreviousMonth(long millis) {
        return startOfMonth(millis) - 1;
    }

    /** The millisecond before startOfNextMonth: the end of the date's own month. */
    public static long endOfMonth(long millis) {
        return startOfNextMonth(millis) - 1;
    }

    /** The millisecond before the month after next starts: the end of the next month. */
    public static long endOfNextMonth(long millis) {
        // Two months after this month's start, minus 1 ms: any day in January gives Feb 28 or 29
        // at 23:59:59.999.
        return addMonthsToMillis(startOfMonth(millis), 2) - 1;
    }

    public static long startOfQuarter(long millis) {
        Calendar cal = monthStart(millis);
        // Months are 0-based, and integer division picks the quarter's first month: May is 4, and
        // 4/3*3 = 3, which is April.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        return cal.getTimeInMillis();
    }

    public static long endOfQuarter(long millis) {
        return addMonthsToMillis(startOfQuarter(millis), 3) - 1;
    }

    public static long startOfHalfYear(long millis) {
        Calendar cal = monthStart(millis);
        // The same step with 6 maps months 0..5 to January and months 6..11 to July.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 6 * 6);
        return cal.getTimeInMillis();
    }

    public static long endOfHalfYear(long millis) {
        return addMonthsToMillis(startOfHalfYear(millis), 6) - 1;
    }

    public static long startOfYear(long millis) {
        Calendar cal = monthStart(millis);
        // monthStart has already cleared the day and the time, so only the month needs setting.
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        return cal.getTimeInMillis();
    }

    public static long endOfYear(long millis) {
        // One calendar year after Jan 1, minus 1 ms, so a leap year gets its 366th day.
        return addYearsToMillis(startOfYear(millis), 1) - 1;
    }

    /**
     * Whole days from one time to another, rounded, so a full month (1st 00:00 to the last day's
     * end) counts 28 to 31 days. Negative when to is before from.
     */
    public static long daysBetween(long from, long to) {
        // Rounding absorbs DST hours and the trailing -1 ms of the end-of-period methods. Mar 1
        // 00:00 to Mar 31 23:59:59.999 is just under 31 days and rounds to 31, and a 23-hour DST
        // day still counts as 1.
        return Math.round((to - from) / (double) DAY);
    }

    public static long daysUntil(long millis) {
        // The count starts from the current instant, not from midnight. A due time 13 hours ahead
        // is 0.54 days and rounds to 1, while one 11 hours ahead rounds to 0.
        return daysBetween(System.currentTimeMillis(), millis);
    }

    /** Whole calendar months from the current month to the date's month. */
    public static long monthsFromNow(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = calendar(millis);
        // The year difference times 12 plus the month difference; the day of the month is ignored,
        // so Jan 31 to Feb 1 is 1. The 12L keeps the sum in long.
        return (then.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12L
                + then.get(Calendar.MONTH) - now.get(Calendar.MONTH);
    }

    /** Number of the local day since the epoch: equal for two times on the same day. */
    public static long getDayIndex(long millis) {
        Calendar cal = calendar(millis);
        // Adding the zone and DST offsets that apply at that instant turns UTC milliseconds into
        // local wall-clock milliseconds before the division by DAY. Two times on the same local
        // day therefore share an index.
        return (millis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / DAY;
    }

    /** "today"/"tomorrow" with the time (none for all-day), else the date in the given pattern. */
    public static String formatRelativeDate(Context context, String pattern, long millis, boolean allDay) {
        // Each date's midnight is compared with today's midnight, so any time on the same local
        // day counts as today.
        long today = startOfDay(System.currentTimeMillis());
        // The time suffix is built first but used only by the today and tomorrow branches.
        String time = allDay ? "" : " " + new SimpleDateFormat("HH:mm", getCurrentLocale()).format(new Date(millis));
        if (startOfDay(millis) == today) {
            return context.getString(R.string.today) + time;
        } else if (startOfDay(millis) == startOfNextDay(today)) {
            return context.getString(R.string.tomorrow) + time;
        }
        // For other dates allDay is ignored, and only the pattern decides whether a time is shown.
        return new SimpleDateFormat(pattern, getCurrentLocale()).format(new Date(millis));
    }

    /** A four-digit year becomes two digits: "dd/MM/yyyy" gives "dd/MM/yy". */
    public static String shortenYear(String pattern) {
        // This is a plain text replace, so a pattern without yyyy comes back unchanged.
        return pattern.replace("yyyy", "yy");
    }

    /** Drops the weekday prefix of the date patterns: "EEE-dd/MM/yy" gives "dd/MM/yy". */
    public static String stripWeekdayPrefix(String pattern) {
        return pattern.replace("EEE-", "");
    }

    /** The locale the app shows its texts in (setting S5), else the device locale. */
    public static Locale getCurrentLocale() {
        // This can be null before the application is set up, and the device default is then used.
        Context context = HandyApplication.getAppContext();
        if (context != null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (configuration.locale != null) {
                return configuration.locale;
            }
        }
        return Locale.getDefault();
    }

    public static Locale getLocale() {
        // Unlike getCurrentLocale, this ignores the app's resource configuration and always
        // returns the JVM default.
        return Locale.getDefault();
    }

    // ---------------------------------------------------------------- text

    /** Hidden strings stay hidden: the argument comes back unchanged. */
    public static String base64Decode(String text) {
        return text;
    }

    /** Wraps the text in an HTML font tag of the given "#RRGGBB" colour, for fromHtml. */
    public static String colorizeHtml(String color, String text) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    public static String colorize(String color, String text) {
        return colorizeHtml(color, text);
    }

    public static Spanned fromHtml(String html) {
        // On API 24 and later, FROM_HTML_MODE_LEGACY gives the same parsing as the older
        // one-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty, and parseColor relies on this to turn
        // blank input into grey.
        return text == null || text.trim().length() == 0;
    }

    /** A whole number, optionally negative: "123" and "-5" are numeric, "SBFC" and "1.5" not. */
    public static boolean isNumeric(String text) {
        // matches must cover the whole string, so surrounding blanks, a plus sign or an empty
        // string are not numeric. Digit strings too long for int or long still pass.
        return text != null && text.matches("-?\\d+");
    }

    /** A string resource by its name, or null when there is none. */
    public static String getStringResourceByName(String name) {
        Context context = HandyApplication.getAppContext();
        // getIdentifier returns 0 when the app's package has no string of that name, and that
        // becomes null.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Text of the clipboard's first item, or null when it holds none. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns URI and intent items into text, not only plain-text items.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    // ---------------------------------------------------------------- colours and theme

    /** An app colour resource (R.color.*). */
    public static int getAppColor(int colorRes) {
        return ContextCompat.getColor(HandyApplication.getAppContext(), colorRes);
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** Colour of a theme attribute (R.attr.*), a colour value or a colour resource; 0 if unset. */
    public static int getThemeColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at a colour resource ends up
        // as either an inline colour or a resource id.
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour value carries its ARGB in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Anything else with a resource id, such as a colour state list, is resolved against this
        // theme; a state list gives its default colour.
        if (value.resourceId != 0) {
            return ResourcesCompat.getColor(theme.getResources(), value.resourceId, theme);
        }
        // 0 is also fully transparent black, so callers cannot tell an unset attribute from a
        // transparent colour.
        return 0;
    }

    public static int getThemeColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getAttributeColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int resolveThemeColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int resolveThemeColor(Resources.Theme theme, int attr) {
        return getThemeColor(theme, attr);
    }

    public static int getThemeAttrColor(Resources.Theme theme, int attr) {
        return getThemeColor(theme, attr);
    }

    public static int getPrimaryColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    /** The colour resource a theme attribute points at, as setColorSchemeResources wants. */
    public static int getThemeAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The resolve result is not checked, so an unresolved attribute gives resourceId 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static int getAccentColorResId(Context context) {
        return getThemeAttrResourceId(context, R.attr.colorAccent);
    }

    /** The raw data of a theme attribute, e.g. the integer of handyReportTextSize. */
    public static int resolveThemeAttrData(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        // An unresolved attribute gives 0 here too. For a dimension attribute, data is the packed
        // complex value, not pixels.
        return value.data;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (the "#" may be left out) as a colour; null, blank or unreadable
     * text gives grey.
     */
    public static int parseColor(String color) {
        if (isEmpty(color)) {
            return Color.GRAY;
        }
        String text = color.trim();
        try {
            // Color.parseColor accepts only six or eight hex digits once the prefix is there, so
            // "#12345" or a name such as red (made "#red") fails and falls to grey.
            return Color.parseColor(text.startsWith("#") ? text : "#" + text);
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    /** A random opaque colour as "#RRGGBB". */
    public static String randomColorHex() {
        // nextInt(0x1000000) gives 0..0xFFFFFF, and %06X pads it to six upper-case hex digits, so
        // 0xAB gives "#0000AB". There is no alpha part, so parseColor reads the result as opaque.
        return String.format("#%06X", RANDOM.nextInt(0x1000000));
    }

    public static Drawable getDrawable(int drawableRes) {
        return ContextCompat.getDrawable(HandyApplication.getAppContext(), drawableRes);
    }

    /** A drawable tinted with the theme's image tint colour (handyImageTintColor). */
    public static Drawable getTintedDrawable(Context context, int drawableRes) {
        // mutate gives this drawable its own state, so the tint does not reach other uses of the
        // same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, getThemeColor(context, R.attr.handyImageTintColor));
        return drawable;
    }

    // ---------------------------------------------------------------- sizes

    public static int dpToPx(int dp) {
        // This uses the system display metrics, not the app's resources. For example, 8 dp at
        // density 2.75 gives 22 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    private static float getAppearanceTextSize(Context context, int appearanceAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(appearanceAttr, value, true);
        TypedArray array = context.obtainStyledAttributes(value.resourceId, new int[] {android.R.attr.textSize});
        float size = array.getDimension(0, 0f);
        // The TypedArray is pooled and must be recycled after reading.
        array.recycle();
        return size;
    }

    /** Text size of the form fields in pixels (the theme's medium text appearance). */
    public static float getFormTextSize(Context context) {
        return getAppearanceTextSize(context, android.R.attr.textAppearanceMedium);
    }

    /** Text size of the details texts in sp (the theme's small text appearance). */
    public static float getDetailsTextSize(Context context) {
        // Dividing pixels by the display density gives the size in sp only when the user's font
        // scale is 1.
        return pxToDp(getAppearanceTextSize(context, android.R.attr.textAppearanceSmall));
    }

    public static boolean isLargeScreen(Context context) {
        // The size bits are masked out and compared as a number, so xlarge screens also count as
        // large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---------------------------------------------------------------- page dots

    private static Drawable createDot(int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        // These 8 dp bounds become the drawable's intrinsic size, which the wrap_content ImageView
        // takes.
        dot.setSize(dpToPx(8), dpToPx(8));
        return dot;
    }

    /**
     * Fills the page_dots row of the given view with count dots. updatePageDots marks the current
     * page.
     */
    public static ArrayList<ImageView> createPageDots(Context context, View root, int count) {
        ArrayList<ImageView> dots = new ArrayList<>();
        // Only the page_dots row under root is used. A root without that row gives an empty list
        // and draws nothing.
        ViewGroup row = root.findViewById(R.id.page_dots);
        if (row == null) {
            return dots;
        }
        // The old dots are removed first, so repeated calls do not stack up rows of dots.
        row.removeAllViews();
        int margin = dpToPx(4);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageDrawable(createDot(Color.LTGRAY));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            row.addView(dot, params);
            dots.add(dot);
        }
        return dots;
    }

    /** Colours the dot of the current page with the theme accent and the others grey. */
    public static void updatePageDots(Context context, ArrayList<ImageView> dots, int position, int count) {
        int accent = getThemeColor(context, R.attr.colorAccent);
        // The loop is bounded by both the list size and count, so a count larger than the number
        // of dots is harmless. A position outside the range leaves every dot grey.
        for (int i = 0; i < dots.size() && i < count; i++) {
            dots.get(i).setImageDrawable(createDot(i == position ? accent : Color.LTGRAY));
        }
    }

    // ---------------------------------------------------------------- system

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26 this call reports only the caller's own services, so only this app's
        // services can be found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** An Android system property (android.os.SystemProperties), or "" when it is not set. */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden class reached by reflection. Any failure, including a
            // missing class or method, gives empty text.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- collections

    /** The entries, largest value first. */
    public static <K> ArrayList<Map.Entry<K, Long>> sortEntriesDescending(Map<K, Long> map) {
        ArrayList<Map.Entry<K, Long>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, Long>>() {
            @Override
            public int compare(Map.Entry<K, Long> entry1, Map.Entry<K, Long> entry2) {
                // The arguments are swapped to sort in descending order. A null value throws a
                // NullPointerException.
                return entry2.getValue().compareTo(entry1.getValue());
            }
        });
        return entries;
    }

    public static <K, V> ArrayList<Map.Entry<K, V>> toEntryList(Map<K, V> map) {
        return new ArrayList<>(map.entrySet());
    }

    /** The values in key order. */
    public static <T> ArrayList<T> toArrayList(LongSparseArray<T> array) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // LongSparseArray keeps its keys sorted, so index order is ascending key order.
            list.add(array.valueAt(i));
        }
        return list;
    }
}
