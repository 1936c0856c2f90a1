/*
 * Formats chart values with space-separated thousands and two decimals, and gives an empty string
 * for zero and negative values so those entries get no label.
 */
package com.beldetec.money.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PositiveValueFormatter implements IValueFormatter
{
    private final DecimalFormat format;

    public PositiveValueFormatter()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        format = new DecimalFormat("#,###,###,###.##", symbols);
        format.setMinimumFractionDigits(2);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
    {
        // For example, 12.5 gives 12.50, while 0 or -3 give an empty label.
        return value > 0 ? format.format(value) : "";
    }
}
