/*
 * Plain data holder that keeps a view and a label string as public fields, with no behavior of its
 * own.
 */
package com.beldetec.money;

import android.view.View;

/**
 * A view paired with a label.
 */
public class ButtonInfo {
	public String label;
	public View view;

	public ButtonInfo() {
	}
}
