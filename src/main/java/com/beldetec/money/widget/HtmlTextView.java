/*
 * Shows its initial text as parsed HTML by running the string through AppUtils.fromHtml once, at
 * the end of each constructor.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beldetec.money.util.AppUtils;

public class HtmlTextView extends TextView {
    public HtmlTextView(final Context context) {
        super(context);
        applyHtmlText();
    }

    public HtmlTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyHtmlText();
    }

    public HtmlTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        applyHtmlText();
    }

    private void applyHtmlText() {
        // The super constructor has already applied any XML text, so this converts that initial
        // value. Text set later with setText is shown as given.
        setText(AppUtils.fromHtml(getText().toString()));
    }
}
