/*
 * Lets a TextView react to taps on ClickableSpan text while keeping the arrow-key movement of its
 * base class. getInstance lazily creates one shared instance. onTouchEvent maps a press or release
 * to a character offset, selects the span under it on press and fires it on release. Other
 * actions, and taps that miss every span, go to the superclass.
 */
package com.beldetec.money.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement class to enable clickable span items in a text box.
 *
 */
public class ClickSpanMovement extends ArrowKeyMovementMethod {

	/** Movement instance */
	private static ClickSpanMovement instance;

	/**
	 * Gets an instance of the clickable span item handler.
	 * 
	 * @return clickable span instance
	 */
	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new ClickSpanMovement();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Maps view coordinates into layout coordinates. For example, a tap at x=50 with 10 px
			// of total left padding and a horizontal scroll of 30 lands at layout x=70.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			final Layout layout = widget.getLayout();
			final int line = layout.getLineForVertical(y);
			final int off = layout.getOffsetForHorizontal(line, x);

			// A zero-length range returns the spans covering that offset. Only the first one is
			// used.
			final ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				}
				return true;
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}
}
