/*
 * An EditText that remembers the last non-empty selection range and clears its error indicator
 * when the user edits the text. onSelectionChanged records the range, the getters expose it, and
 * resetSelection sets it back to 0,0.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class SelectableBox extends EditText implements View.OnClickListener {
    private final Context context;
    private boolean errorShown = false;
    /**
     * beginSelection and endSelection hold the most recent range whose start and end differ, and
     * both stay 0 until a real range is selected or after resetSelection.
     */
    private int beginSelection = 0;
    private int endSelection = 0;

    public SelectableBox(final Context context) {
        super(context);
        this.context = context;
        addTextWatcher();
    }

    public SelectableBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        parseAttributes(attrs);
        addTextWatcher();
    }

    public SelectableBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        parseAttributes(attrs);
        addTextWatcher();
    }

    private void parseAttributes(final AttributeSet attrs) {}

    private void addTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Each text change leaves errorShown false, and an error is cleared only when the
                // flag was set.
                if (errorShown) {
                    setError(null);
                }
                errorShown = false;
            }
        });
    }

    public void resetSelection() {
        beginSelection = 0;
        endSelection = 0;
    }

    public int getBeginSelection() {
        return beginSelection;
    }

    public int getEndSelection() {
        return endSelection;
    }

    public String getTextValue() {
        return getText().toString();
    }

    @Override
    public void onClick(final View view) {}

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // A collapsed cursor does not overwrite the stored range. Selecting 2..7 and then tapping
        // at 4 keeps 2 and 7 available from the getters.
        if (selStart != selEnd) {
            beginSelection = selStart;
            endSelection = selEnd;
        }
        super.setSelection(selStart, selEnd);
    }
}
