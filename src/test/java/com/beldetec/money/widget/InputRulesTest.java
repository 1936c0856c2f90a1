/*
 * Checks three groups of input rules under Robolectric. First come the calculator's evaluator on
 * its own, then the same calculator driven key by key from a new transaction form's amount box.
 * Then the date and date-time patterns stored in preferences S11 and S12, as the date boxes and
 * the picker dialog show them. Last come AppUtils' period bounds around one fixed Wednesday. The
 * two screen tests each reopen the database, skip the wizard and start MainActivity before
 * touching any view; the calculator is reached only by tapping the amount box's end icon.
 */
package com.beldetec.money.widget;

import static com.beldetec.money.widget.WidgetTestSupport.newTransactionForm;
import static com.beldetec.money.widget.WidgetTestSupport.press;
import static com.beldetec.money.widget.WidgetTestSupport.shownDialog;
import static com.beldetec.money.widget.WidgetTestSupport.tapIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.TestHost;
import com.beldetec.money.util.AppUtils;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the input helpers: the calculator's arithmetic, the date box formats, AppUtils' periods. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void calculatorKeepsPrecedenceDecimalsAndMinusAndRefusesBadInput() {
        // ExpressionEvaluator is an inner class, so it needs an enclosing CalculatorDialog; that
        // dialog is only constructed here, never shown.
        CalculatorDialog.ExpressionEvaluator calc = new CalculatorDialog().new ExpressionEvaluator();
        // Results come back as strings. Multiplication binds tighter than addition, so 2+3*4 gives
        // 14, not 20; a whole result without division has no decimals.
        assertEquals("14", calc.evaluate("2+3*4"));
        assertEquals("14", calc.evaluate("2*(3+4)"));
        assertEquals("3", calc.evaluate("8-3-2"));
        // The expected text is 0.3, so the evaluator's output never shows the binary rounding that
        // a plain double sum of 0.1 and 0.2 carries.
        assertEquals("0.3", calc.evaluate("0.1+0.2"));
        // A minus is taken as a sign both at the start and right after an operator, as in 2*-3.
        assertEquals("-3", calc.evaluate("-5+2"));
        assertEquals("-6", calc.evaluate("2*-3"));
        // Wherever the expression divides, the expected text has five decimals, even for the whole
        // result 4 of 20/4-1, while 8-3-2 gives a bare 3.
        assertEquals("3.33333", calc.evaluate("10/3"));
        assertEquals("4.00000", calc.evaluate("20/4-1"));
        // Each of these must throw a RuntimeException: division by zero (also written 0.00), an
        // unclosed bracket, a number with two points, and empty brackets. fail throws an
        // AssertionError, which this catch does not take, so a bad input that evaluates fails the
        // test under its own text.
        for (String bad : new String[] {"1/0", "5/0.00", "(1+2", "1..2+1", "()"}) {
            try {
                calc.evaluate(bad);
                fail(bad);
            } catch (RuntimeException expected) {
                // The dialog shows any failure as its error text.
            }
        }

        // The database handle is static, so each screen test reopens its own file before the
        // activity starts.
        HandyApplication.reopenDatabase();
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        CalculatorBox amount = newTransactionForm(activity).findViewById(R.id.amount);
        tapIcon(amount);
        Dialog calculator = shownDialog(activity, CalculatorDialog.class.getName());
        EditText screen = calculator.findViewById(R.id.calc_screen);
        // 1+2= puts the result 3 on the screen, and the next operator carries on from it, so the
        // screen reads 3*3.
        for (int key : new int[] {R.id.one, R.id.plus, R.id.two, R.id.equal, R.id.mul, R.id.three}) {
            calculator.findViewById(key).performClick();
        }
        assertEquals("3*3", screen.getText().toString());
        // A long press on the clean key starts the screen afresh for the division below.
        calculator.findViewById(R.id.clean).performLongClick();
        for (int key : new int[] {R.id.nine, R.id.div, R.id.zero, R.id.equal}) {
            calculator.findViewById(key).performClick();
        }
        // Division by zero on the keys puts this text on the screen instead of a number.
        assertEquals("FATAL ERROR", screen.getText().toString());
        // OK hands the error text to the amount box, which then reports itself invalid with the
        // wrong_amount_format message.
        press(calculator, Dialog.BUTTON_POSITIVE);
        assertFalse(amount.isValid());
        assertEquals(activity.getString(R.string.wrong_amount_format), amount.getError().toString());

        // A space as thousands separator and a comma as decimal mark are accepted: 1 234,50
        // becomes the digital value 1234.50, and the int value drops the fraction to 1234.
        amount.setText("1 234,50");
        assertTrue(amount.isValid());
        assertEquals("1234.50", amount.getDigitalValue());
        assertEquals(1234, amount.getIntValue());
    }

    @Test
    public void dateBoxesFollowTheDateAndDateTimePatterns() {
        // S11 holds the date pattern and S12 the date-time pattern. They are written before the
        // activity starts so the boxes read them, with commit writing them at once.
        BaseActivity.getDefaultPrefs().edit().putString("S11", "yyyy.MM.dd")
                .putString("S12", "dd.MM.yyyy hh:mm a").commit();
        HandyApplication.reopenDatabase();
        TestHost.skipWizard();
        MainActivity activity = TestHost.start().get();
        Calendar march15 = Calendar.getInstance();
        // 15 March 2024 at 21:05. The seconds are zeroed, but milliseconds keep the current value,
        // which neither pattern shows.
        march15.set(2024, Calendar.MARCH, 15, 21, 5, 0);

        DateTimeBox docDate = newTransactionForm(activity).findViewById(R.id.doc_date);
        docDate.setTimeAndRefresh(march15.getTimeInMillis());
        // Under the 12-hour pattern hh:mm a, 21:05 shows as 09:05 PM, and is24Hour then reports
        // false.
        assertEquals("15.03.2024 09:05 PM", docDate.getText().toString());
        assertFalse(DateTimeBox.is24Hour());

        // A period box (inputType date) shows the date alone and picks only a date.
        View filter = activity.getLayoutInflater().inflate(R.layout.dialog_money_journal_list_filter, null);
        // The filter layout is inflated without a parent, so its boxes are never on screen; they
        // are only set and clicked.
        DateTimeBox from = filter.findViewById(R.id.from_date);
        from.setTimeAndRefresh(march15.getTimeInMillis());
        assertEquals("2024.03.15", from.getText().toString());
        from.performClick();
        TestHost.idle();
        Dialog picker = shownDialog(activity, DateTimePickerDialog.class.getName());
        // A single page in the picker's pager: a box of date type offers no time page.
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.viewpager)).getAdapter().getCount());
        // The picker's title repeats the chosen date in the S11 pattern.
        assertEquals("2024.03.15", ((TextView) picker.findViewById(R.id.alertTitle)).getText().toString());

        // A long press empties the box.
        docDate.performLongClick();
        // After the long press, the text is empty and hasValue reports false.
        assertEquals("", docDate.getText().toString());
        assertFalse(docDate.hasValue());
    }

    @Test
    public void periodHelpersFindTheBoundsOfDaysWeeksMonthsAndQuarters() {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so these times compare exactly with the
        // ones at builds.
        c.clear();
        c.set(2024, Calendar.MAY, 15, 13, 45);
        long wednesday = c.getTimeInMillis();

        assertEquals(at(2024, Calendar.MAY, 15), AppUtils.startOfDay(wednesday));
        assertEquals(at(2024, Calendar.MAY, 16) - 1, AppUtils.endOfDay(wednesday));
        // The flag chooses the week's first day: true gives Monday 13 May, false gives Sunday 12
        // May.
        assertEquals(at(2024, Calendar.MAY, 13), AppUtils.startOfWeek(wednesday, true));
        assertEquals(at(2024, Calendar.MAY, 12), AppUtils.startOfWeek(wednesday, false));
        // End bounds are one millisecond before the next bound, here Sunday 19 May 23:59:59.999.
        assertEquals(at(2024, Calendar.MAY, 20) - 1, AppUtils.endOfWeek(wednesday, true));
        assertEquals(at(2024, Calendar.MAY, 1), AppUtils.startOfMonth(wednesday));
        assertEquals(at(2024, Calendar.JUNE, 1) - 1, AppUtils.endOfMonth(wednesday));
        assertEquals(at(2024, Calendar.APRIL, 1), AppUtils.startOfQuarter(wednesday));
        assertEquals(at(2024, Calendar.JULY, 1) - 1, AppUtils.endOfQuarter(wednesday));
        assertEquals(at(2024, Calendar.JANUARY, 1), AppUtils.startOfYear(wednesday));
        // Adding a month to 31 January 2024 clamps to the last day of February, which is the 29th
        // in that leap year.
        assertEquals(at(2024, Calendar.FEBRUARY, 29), AppUtils.addMonths(at(2024, Calendar.JANUARY, 31), 1));
        // From the first millisecond of 1 May to the last millisecond of May gives 31, not 30: the
        // partly covered last day counts.
        assertEquals(31, AppUtils.daysBetween(at(2024, Calendar.MAY, 1), AppUtils.endOfMonth(wednesday)));
        // The first and last millisecond of a day share one day index.
        assertEquals(AppUtils.getDayIndex(AppUtils.startOfDay(wednesday)), AppUtils.getDayIndex(AppUtils.endOfDay(wednesday)));
    }

    /**
     * Local midnight of the date; month is Calendar's zero-based constant.
     */
    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }
}
