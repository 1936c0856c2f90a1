package com.beldetec.money.util;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Table cell builder. To be used for easier table row cell creation.
 *
 */
public class CellTextBuilder {

    /** Application context */
    private final Context context;

    /** Text view being built */
    private TextView textView;

    /** Default text size */
    private float textSize;

    /** Default text color */
    private int textColor;

    /**
     * Default constructor.
     *
     * @param context - context to use
     */
    public CellTextBuilder(final Context context) {
        // Views are built with the application context, which carries no activity theme, so the
        // text size and colour are read here from the passed context and applied explicitly.
        this.context = context.getApplicationContext();

        if (textSize == 0f) {
            // The size is read once per builder; applyTextSize passes it to setTextSize(float),
            // which treats it as sp.
            textSize = UiUtils.pxToDp(UiUtils.getFormTextSize(context));
        }

        if (textColor == 0) {
            textColor = UiUtils.getThemeColor(context, android.R.attr.editTextColor);
        }
    }

    /**
     * Create a text view with the builder.
     *
     * @return builder
     */
    public CellTextBuilder createTextView() {
        // Each call replaces the current view, so getTextView must be called before the next
        // createTextView. Every other setter requires a prior createTextView.
        textView = new TextView(context);
        // Padding values are raw pixels, here and in setPadding.
        textView.setPadding(5, 5, 5, 5);
        textView.setGravity(android.view.Gravity.START);
        textView.setTextColor(textColor);
        textView.setId(textView.hashCode());
        return this;
    }

    /**
     * Sets the text view weight.
     *
     * @param weight - weight to set
     * @return builder
     */
    public CellTextBuilder setWeight(final float weight) {
        // Replaces any layout parameters set earlier; the last layout call in a chain wins.
        textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return this;
    }

    /**
     * Set the text view text color.
     *
     * @param color - text color
     * @return builder
     */
    public CellTextBuilder setTextColor(final int color) {
        // Zero keeps the themed default colour read in the constructor.
        if (color != 0) textView.setTextColor(color);
        return this;
    }

    /**
     * Sets padding for the text view.
     *
     * @param left   - left padding
     * @param top    - top padding
     * @param right  - right padding
     * @param bottom - bottom padding
     * @return builder
     */
    public CellTextBuilder setPadding(final int left, final int top, final int right, final int bottom) {
        textView.setPadding(left, top, right, bottom);
        return this;
    }

    /**
     * Set the text.
     *
     * @param text - Spanned text.
     * @return builder
     */
    public CellTextBuilder setText(final Spanned text) {
        textView.setText(text);
        return this;
    }

    /**
     * Set on click listener for the text view.
     *
     * @param listener - listener to set
     * @return builder
     */
    public CellTextBuilder setOnClickListener(final View.OnClickListener listener) {
        textView.setOnClickListener(listener);
        return this;
    }

    /**
     * Sets on long click listener for the text view.
     *
     * @param listener - listener to use
     * @return builder
     */
    public CellTextBuilder setOnLongClickListener(final View.OnLongClickListener listener) {
        textView.setOnLongClickListener(listener);
        return this;
    }

    /**
     * Set the text.
     *
     * @param text - The text.
     * @return builder
     */
    public CellTextBuilder setText(final String text) {
        textView.setText(text);
        return this;
    }

    /**
     * Applies default text size for the text view.
     *
     * @return builder
     */
    public CellTextBuilder applyTextSize() {
        textView.setTextSize(textSize);
        return this;
    }

    /**
     * View reference id to set.
     *
     * @param id - id to set
     * @return builder
     */
    public CellTextBuilder setId(final int id) {
        textView.setId(id);
        return this;
    }

    /**
     * Sets the tag for the text view based on provided tag.
     *
     * @param tag - tag text
     * @return builder
     */
    public CellTextBuilder setTag(final String tag) {
        textView.setTag(tag);
        return this;
    }

    /**
     * Set single line ellipsis text view.
     *
     * @return builder
     */
    public CellTextBuilder setSingleLineEllipsis() {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // A single line with an end ellipsis cuts long text instead of wrapping it.
        textView.setLines(1);
        return this;
    }

    /**
     * Build a text view with wrap content table row.
     *
     * @return this
     */
    public CellTextBuilder setWrapLayout() {
        textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Sets layout to fill parent width.
     *
     * @return this
     */
    public CellTextBuilder setFillWidth() {
        textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Start gravity for the text view layout.
     *
     * @return this
     */
    public CellTextBuilder setLeftGravity() {
        ((TableRow.LayoutParams) textView.getLayoutParams()).gravity = android.view.Gravity.START;
        return this;
    }

    /**
     * Makes the text view clickable.
     *
     * @return this
     */
    public CellTextBuilder setClickable() {
        textView.setClickable(true);
        return this;
    }

    /**
     * Sets the text to bold type style.
     *
     * @return this
     */
    public CellTextBuilder setBold() {
        // A null typeface keeps the default family while applying bold.
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
        return this;
    }

    /**
     * Set gravity to center.
     *
     * @return this
     */
    public CellTextBuilder setCenter() {
        // Replaces the START gravity that createTextView sets; setEndGravity does the same.
        textView.setGravity(android.view.Gravity.CENTER);
        return this;
    }

    /**
     * Sets the text view end gravity.
     *
     * @return this
     */
    public CellTextBuilder setEndGravity() {
        textView.setGravity(android.view.Gravity.END);
        return this;
    }

    /**
     * Build the text view.
     *
     * @return text view
     */
    public TextView getTextView() {
        return textView;
    }

}
