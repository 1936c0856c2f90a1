package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description: the chart's description label. The code only
 * switches it off and never gives it a text, so the stand-in draws nothing for it.
 */
public class Description extends ComponentBase {
}
