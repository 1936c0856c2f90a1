package com.beldetec.money.util;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;

/**
 * View spacer for the space within a table row.
 *
 */
public class SpacerBuilder {

    /** View to be created */
    private View view;

    /** Context for this builder */
    private final Context context;

    /**
     * Creates spacer with the root context.
     *
     * @param appContext - context to use
     */
    public SpacerBuilder(final Context appContext) {
        // The application context carries no activity theme, so the spacer gets no themed styling.
        context = appContext.getApplicationContext();
    }

    /**
     * Creates a spacer view.
     *
     * @return this spacer
     */
    public SpacerBuilder createView() {
        // Each call replaces the current view; the other setters require a prior createView.
        view = new View(context);
        view.setId(view.hashCode());
        return this;
    }

    /**
     * Set the view background color.
     *
     * @param color - color
     * @return this
     */
    public SpacerBuilder setBackgroundColor(final int color) {
        view.setBackgroundColor(color);
        return this;
    }

    /**
     * Table row layout size.
     *
     * @param width  - width
     * @param height - height
     * @param span   - span
     * @return this
     */
    public SpacerBuilder setLayoutSize(final int width, final int height, final int span) {
        // A span is set only when it is positive; zero or a negative value keeps the default span
        // of one column.
        if (span > 0) {
            // Width and height are pixels or the MATCH_PARENT or WRAP_CONTENT constants.
            final TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(width, height);
            tableRowParams.span = span;
            view.setLayoutParams(tableRowParams);
        } else {
            view.setLayoutParams(new TableRow.LayoutParams(width, height));
        }

        return this;
    }

    /**
     * Padding for the spacer.
     *
     * @param left   - left padding
     * @param top    - top padding
     * @param right  - right padding
     * @param bottom - bottom padding
     * @return this
     */
    public SpacerBuilder setPadding(final int left, final int top, final int right, final int bottom) {
        view.setPadding(left, top, right, bottom);
        return this;
    }

    /**
     * Gets the spacer view.
     *
     * @return built spacer
     */
    public View getView() {
        return view;
    }

}
