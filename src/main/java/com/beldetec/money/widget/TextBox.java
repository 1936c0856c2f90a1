/*
 * An edit field with a required-value check, a text-selection menu that adds a clear action, and
 * change reporting. A TextWatcher sends each edit to the ChangeListener unless suppressWatcher is
 * set, and it removes a validation error on the next edit. validate marks an empty field with an
 * error and a shake animation. The text is kept in saved state and put back with setText, which
 * runs the watcher again.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;

public class TextBox extends AppCompatEditText
        implements View.OnClickListener, View.OnLongClickListener {

    protected ChangeListener changeListener;
    /**
     * Set by a failed validate. The watcher reads it so that the next edit removes the error
     * message.
     */
    protected boolean errorShown = false;
    /**
     * Set by setDataSilently only around its setText call. It is checked from inside that call,
     * because the watcher runs synchronously during setText.
     */
    protected boolean suppressWatcher = false;
    protected final Context context;

    public TextBox(Context context) {
        super(context);
        this.context = context;
        setupListeners();
    }

    public TextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        setupListeners();
    }

    public TextBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(attrs);
        setupListeners();
    }

    private void readAttributes(AttributeSet attrs) {
    }

    private void shake() {
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        startAnimation(shakeAnimation);
    }

    private void showRequiredError() {
        setError(context.getString(R.string.required_field_error));
    }

    private void setupListeners() {
        setOnLongClickListener(this);
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Adds the clear entry to the text-selection menu. Returning true lets the action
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
                // Consumes only the clear item. Returning false leaves other items to their
                // default handling.
                if (item.getItemId() == R.id.popup_clean) {
                    clearAndHideKeyboard();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                //empty
            }
        };
        setCustomSelectionActionModeCallback(callback);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //empty - not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //empty - not used
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires for setText from clear, clearAndHideKeyboard and state restore. Only
                // setDataSilently keeps the listener from being called.
                if (!suppressWatcher && changeListener != null) {
                    changeListener.onChanged(getMe(), getTextBoxId(), getTextValue());
                }
                // Any text change after a failed validate removes the error, even if the field is
                // still empty.
                if (errorShown) {
                    setError(null);
                    errorShown = false;
                }
            }
        };
        addTextChangedListener(textWatcher);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard between shown and hidden, so the result depends
            // on its state before the call.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private TextBox getMe() { return this; }

    private long getTextBoxId() {
        return getId();
    }

    public boolean validate() {
        // Whitespace-only text counts as empty. For example, "   " trims to length 0, so the error
        // is shown, the field shakes, and false is returned.
        if (getText().toString().trim().length() == 0) {
            showRequiredError();
            shake();
            errorShown = true;
            return false;
        }
        return true;
    }

    /**
     * Empties the field, which notifies the listener with "". It then toggles the soft keyboard
     * only when the boolean preference "B26" is true, with false as the default.
     */
    public void clearAndHideKeyboard() {
        setText("");
        SharedPreferences profile = BaseActivity.getDefaultPrefs();
        if (profile.getBoolean("B26", false)) {
            showKeyboard();
        }
    }

    public void clear() {
        setText("");
    }

    public String getTextValue() {
        return getText().toString();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false does not consume the long press, so the default long-press handling,
        // such as text selection, still runs.
        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof TextBoxState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        TextBoxState ss = (TextBoxState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // This setText is not silent, so the listener receives the restored text.
        setText(ss.text);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        TextBoxState ss = new TextBoxState(superState);
        ss.text = getTextValue();
        return ss;
    }

    public void setCallbackListener(ChangeListener callbackListener) {
        changeListener = callbackListener;
    }

    /**
     * Replaces the text without notifying the listener. A shown validation error is still removed,
     * because that check is outside the suppress test.
     */
    public void setDataSilently(String text) {
        suppressWatcher = true;
        setText(text);
        suppressWatcher = false;
    }

    /**
     * Saved view state holding only the field text. It is written and read as a single string
     * after the superclass state.
     */
    private static class TextBoxState extends BaseSavedState {
        public static final Creator<TextBoxState> CREATOR = new Creator<TextBoxState>() {
            public TextBoxState createFromParcel(Parcel in) {
                return new TextBoxState(in);
            }

            public TextBoxState[] newArray(int size) {
                return new TextBoxState[size];
            }
        };
        private String text;

        public TextBoxState(Parcel in) {
            super(in);
            if (in != null) {
                text = in.readString();
            }
        }

        public TextBoxState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if (out != null) {
                // Null text is written as "", so a restored field gets an empty string rather than
                // null.
                out.writeString(text == null ? "" : text);
            }
        }
    }

    public interface ChangeListener {
        /**
         * txtBoxId is the view id widened to long, and tb is the changed field itself, so one
         * listener can serve several fields.
         */
        void onChanged(TextBox tb, long txtBoxId, String txtBoxValue);
    }
}
