package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

/**
 * Stand-in for MPAndroidChart's IPieDataSet: a data set drawn as the slices of a pie.
 */
public interface IPieDataSet extends IDataSet<PieEntry> {
}
