/*
 * Turns chart values into text with space-separated thousands and exactly two decimals, for
 * example 1234567.5 as 1 234 567.50 when the locale's decimal separator is a dot.
 */
package com.beldetec.money.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DecimalValueFormatter implements IValueFormatter
{
    private final DecimalFormat format;

    public DecimalValueFormatter()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        format = new DecimalFormat("#,###,###,###.##", symbols);
        // The pattern caps fraction digits at two, and this makes two the minimum as well.
        format.setMinimumFractionDigits(2);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
    {
        return format.format(value);
    }
}
