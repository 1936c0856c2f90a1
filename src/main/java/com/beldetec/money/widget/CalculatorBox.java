/*
 * Keeps the typed amount in a normalised form. A TextWatcher compares each edit with lastValue and
 * reports only real changes. setTextSilently moves lastValue while the silent flag blocks
 * reporting, and getDigitalValue rewrites the box with plain digits. Each listener is held in a
 * single field, so setting a new one replaces the old. All three constructors end in init, after
 * the superclass has applied any XML text, so lastValue starts from that text.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;

import java.math.BigDecimal;

/**
 * Amount box. The amount is typed, or computed in CalculatorDialog, which opens from the right
 * compound drawable or through showCalculator and hands its result to setValue. Every change of
 * the amount, except through setTextSilently, is reported to the callback listener with the old
 * and the new value; focus changes go to the focus listener. The text selection menu has a
 * "clean" item, reported to the clean listener.
 */
public class CalculatorBox extends AppCompatEditText {

    /**
     * showCalculator opens the dialog only when this context is a FragmentActivity.
     */
    public final Context context;
    private CalculatorCallback callbackListener;
    private FocusListener focusListener;
    private CleanListener cleanListener;
    /**
     * This is true only inside setTextSilently, so the watcher skips the change.
     */
    private boolean silent = false;
    // The value last reported, the "old value" of the next change
    private String lastValue = "";

    public CalculatorBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CalculatorBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CalculatorBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // lastValue is taken before the watcher is attached, so text from the layout is the
        // starting old value and is never reported.
        lastValue = getDigitalValueNoReformat();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit clears a shown error, including edits made through setTextSilently
                // and setValue.
                setError(null);
                // Values are compared in normalised form, so adding or removing grouping blanks,
                // or turning a comma into a point, is not a change.
                String newValue = normalizeValue(editable.toString());
                // Equal values are not reported, so a listener setting the same text again
                // does not loop.
                if (!silent && !newValue.equals(lastValue)) {
                    String oldValue = lastValue;
                    // lastValue moves on even with no listener set, so a listener added later gets
                    // only later values as old values.
                    lastValue = newValue;
                    if (callbackListener != null) {
                        callbackListener.onValueChanged(getId(), oldValue, newValue);
                    }
                }
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of left, top, right, bottom is the right drawable. The hit zone is that
                // drawable's width inside the right padding, measured back from the view's right
                // edge.
                Drawable rightDrawable = getCompoundDrawables()[2];
                // A touch on the right drawable opens the calculator on UP; DOWN and UP there are
                // both consumed so the cursor does not move.
                if (rightDrawable != null && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                        && event.getX() >= v.getWidth() - v.getPaddingRight() - rightDrawable.getBounds().width()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showCalculator(false);
                    }
                    return true;
                }
                // Other touches go on to the normal EditText handling.
                return false;
            }
        });
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The item is added to the system text-selection menu, and returning true lets the
                // mode start.
                menu.add(0, R.id.popup_clean, 0, context.getString(R.string.popup_clean));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.popup_clean) {
                    // setText goes through the watcher, so if the box was not already empty, the
                    // callback listener sees the change to "" before onClean.
                    setText("");
                    if (cleanListener != null) {
                        cleanListener.onClean(getId());
                    }
                    // Closes the selection menu after cleaning.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * The amount as plain digits: blanks (grouping spaces) removed and a decimal comma made a
     * point. "1 234,50" gives "1234.50"; null gives "".
     */
    public String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        // Only blanks and commas are changed, so letters stay and later fail BigDecimal parsing.
        // Every comma becomes a point, so "1,234,5" gives "1.234.5", which is not a number.
        return value.replaceAll("\\s+", "").replace(',', '.');
    }

    public String getDigitalValueNoReformat() {
        return normalizeValue(getText().toString());
    }

    /**
     * Like getDigitalValueNoReformat, but the box is rewritten with the plain digits when its text
     * differs from them.
     */
    public String getDigitalValue() {
        String value = getDigitalValueNoReformat();
        // The value is compared with the raw text, so a box already in plain digits is not
        // rewritten and its cursor stays where it is.
        if (!value.equals(getText().toString())) {
            setTextSilently(value);
        }
        return value;
    }

    /**
     * The whole part of the amount, or 0 when there is none.
     */
    public int getIntValue() {
        try {
            // An empty or non-numeric value throws and gives 0. intValue drops the fraction toward
            // zero ("12.9" gives 12, "-12.9" gives -12), and values beyond the int range keep only
            // their low 32 bits.
            return new BigDecimal(getDigitalValueNoReformat()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isFilled() {
        // The text is trimmed, so a box of blanks is not filled.
        return getText().toString().trim().length() > 0;
    }

    /**
     * An empty box, or text that is not a number, shows its error and shakes.
     */
    public boolean isValid() {
        String error = null;
        if (!isFilled()) {
            error = context.getString(R.string.required_field_error);
        } else {
            try {
                // The value is parsed only to test its format, and the result is dropped. "1
                // 234,5" passes as 1234.5, while "1.2.3" fails.
                new BigDecimal(getDigitalValueNoReformat());
            } catch (NumberFormatException e) {
                error = context.getString(R.string.wrong_amount_format);
            }
        }
        if (error != null) {
            setError(error);
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            return false;
        }
        return true;
    }

    /**
     * Sets the text without telling the callback listener; the cursor goes to the end.
     */
    public void setTextSilently(String text) {
        // The watcher runs synchronously inside setText, so silent can be cleared right after it.
        silent = true;
        setText(text);
        silent = false;
        // The watcher did not update lastValue, so it is set here; the next typed change then
        // reports this text as the old value.
        lastValue = normalizeValue(text);
        setSelection(getText().length());
    }

    /**
     * Forgets the state left from an earlier use: the error goes and the current text becomes the
     * old value of the next change.
     */
    public void reset() {
        setError(null);
        // Unlike setTextSilently, the text stays the same; only the baseline for the next report
        // moves.
        lastValue = getDigitalValueNoReformat();
    }

    /**
     * Takes the calculator's result, which may be "" or the calculator's error text, as a change.
     */
    public void setValue(String value) {
        // A plain setText, so the watcher reports it whenever it differs from lastValue, even when
        // it is error text.
        setText(value);
        setSelection(getText().length());
    }

    /**
     * Opens CalculatorDialog on the current amount. With force, the amount is offered only while
     * "I22" is on.
     */
    public void showCalculator(boolean force) {
        // The dialog needs the activity's fragment manager; without one nothing opens.
        if (context instanceof FragmentActivity) {
            // Haptic feedback is given only when the host is a PinLockActivity; any other
            // FragmentActivity opens the dialog without it.
            if (context instanceof PinLockActivity) {
                ((PinLockActivity) context).hapticFeedback(this);
            }
            // The dialog gets this box to call setValue on and the amount in normalised form. The
            // class name serves as the fragment tag.
            CalculatorDialog.newInstance(this, getDigitalValueNoReformat(), context, force)
                    .show(((FragmentActivity) context).getSupportFragmentManager(), CalculatorDialog.class.getName());
        }
    }

    public void setCallbackListener(CalculatorCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setCleanListener(CleanListener cleanListener) {
        this.cleanListener = cleanListener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // super runs first, and the listener then fires both when the box gains focus and when it
        // loses it.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focusListener != null) {
            focusListener.onBoxFocusChanged(getId(), getDigitalValueNoReformat());
        }
    }

    /**
     * Told of each change of the amount: the box's view id, the old and the new value.
     */
    public interface CalculatorCallback {
        /**
         * boxId is the view id widened to long, so a box without an id reports View.NO_ID, which
         * is -1.
         */
        void onValueChanged(long boxId, String oldValue, String newValue);
    }

    /**
     * Told when the box gains or loses focus, with its current value.
     */
    public interface FocusListener {
        void onBoxFocusChanged(long boxId, String value);
    }

    /**
     * Told when the box is cleaned through its menu.
     */
    public interface CleanListener {
        void onClean(long boxId);
    }
}
