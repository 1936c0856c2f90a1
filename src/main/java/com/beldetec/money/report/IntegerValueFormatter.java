/*
 * Chart value formatter that prints whole numbers with spaces between thousands groups and hides
 * zero values.
 */
package com.beldetec.money.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class IntegerValueFormatter implements IValueFormatter {

    private final DecimalFormat formatter;

    public IntegerValueFormatter() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter = new DecimalFormat("#,###,###,###", symbols);
        formatter.setMinimumFractionDigits(0);
    }

    @Override
    public String getFormattedValue(final float value, final Entry entry, final int dataSetIndex, final ViewPortHandler viewPortHandler) {
        // Zero returns an empty string, so zero entries get no label. Other values round to no
        // fraction digits: 1234567.6 gives "1 234 568".
        if (value != 0f) {
            return formatter.format(value);
        } else {
            return "";
        }
    }
}
