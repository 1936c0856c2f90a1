/*
 * Read-only text field that holds an optional epoch-millisecond time and shows it formatted with a
 * pattern read from the default preferences. A click opens DateTimePickerDialog, whose result
 * comes back through onDateSelected; that method shows the time via setTimeAndRefresh and then
 * passes it to the DateTimeCallback. A long press clears the field. The held time, not the text,
 * is the value: the getters give different fallbacks for an empty box, and the time survives
 * recreation through DateTimeBoxState.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Box showing a date and time, or only a date when its input type is "date". A tap opens
 * DateTimePickerDialog on the shown time (or on now); the picked time is shown and reported to the
 * callback listener. A long press clears the box. The patterns come from "S12" (date and time) and
 * "S11" (date).
 */
public class DateTimeBox extends AppCompatEditText
        implements View.OnClickListener, View.OnLongClickListener, DateTimePickerDialog.DateSelectedListener {

    /**
     * Kept for string, animation and fragment manager lookups; onClick opens the picker only when
     * this is a FragmentActivity.
     */
    private final Context context;
    /**
     * Fixed at construction: the one-argument constructor always gives date and time, while the
     * XML constructors follow the inputType attribute.
     */
    private final boolean dateOnly;
    /**
     * Null means empty; each getter below picks its own fallback for that case.
     */
    private Long time = null;
    private DateTimeCallback callbackListener;

    public DateTimeBox(Context context) {
        super(context);
        this.context = context;
        this.dateOnly = false;
        init();
    }

    public DateTimeBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.dateOnly = isDateInputType(getInputType());
        init();
    }

    public DateTimeBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.dateOnly = isDateInputType(getInputType());
        init();
    }

    private static boolean isDateInputType(int inputType) {
        // Both the class and the variation must match. So inputType datetime alone (normal
        // variation), or time, still gives a full date and time box.
        return (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_DATETIME
                && (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_DATETIME_VARIATION_DATE;
    }

    private void init() {
        // The text is never typed, only picked.
        setFocusable(false);
        setCursorVisible(false);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    /**
     * Whether the picker forces the 24-hour clock: true when the date and time pattern "S12" counts
     * hours 0-23 or 1-24.
     */
    public static boolean is24Hour() {
        String pattern = BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
        // Example: the default "dd/MM/yyyy HH:mm" contains H, so the result is true, while a
        // pattern with only h gives false. Any H or k in the string counts, even inside quoted
        // text.
        return pattern.contains("H") || pattern.contains("k");
    }

    private String format(long millis) {
        String pattern = dateOnly
                ? BaseActivity.getDefaultPrefs().getString("S11", "dd/MM/yyyy")
                : BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
        // The pattern is read on every call, so a changed preference shows on the next refresh; a
        // new formatter is built each time.
        return new SimpleDateFormat(pattern, AppUtils.getCurrentLocale()).format(new Date(millis));
    }

    /**
     * Shows the time; null empties the box. No listener is told.
     */
    public void setTimeAndRefresh(Long time) {
        this.time = time;
        setText(time == null ? "" : format(time));
        // Clears an error left by isValid, so a filled box loses the required-field mark.
        setError(null);
    }

    public Long getTime() {
        return time;
    }

    public long getTimeOrZero() {
        // Zero is also a valid time, so callers can't tell it apart from empty here; hasValue can.
        return time == null ? 0L : time;
    }

    public long getTimeOrCurrentTime() {
        return time == null ? System.currentTimeMillis() : time;
    }

    /**
     * The time, or the end of today for an empty box.
     */
    public long getTimeOrCurrentEndDate() {
        // AppUtils.endOfDay is applied to the current time only when the box is empty.
        return time == null ? AppUtils.endOfDay(System.currentTimeMillis()) : time;
    }

    public boolean hasValue() {
        return time != null;
    }

    /**
     * An empty box shows the required-field error and shakes.
     */
    public boolean isValid() {
        if (time == null) {
            setError(context.getString(R.string.required_field_error));
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
            return false;
        }
        return true;
    }

    public void setCallbackListener(DateTimeCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    @Override
    public void onClick(View view) {
        // The picker needs the activity's fragment manager; without one nothing opens.
        if (context instanceof FragmentActivity) {
            if (context instanceof PinLockActivity) {
                ((PinLockActivity) context).hapticFeedback(view);
            }
            // The picker opens on the box's time, or on now when empty. This box is passed as the
            // dialog's listener, so the pick arrives in onDateSelected.
            DateTimePickerDialog.newInstance(this, getTimeOrCurrentTime(),
                    dateOnly ? DateTimePickerDialog.PickerMode.DATE : DateTimePickerDialog.PickerMode.FULL, is24Hour())
                    .show(((FragmentActivity) context).getSupportFragmentManager(), DateTimePickerDialog.class.getName());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        setTimeAndRefresh(null);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onDateSelected(long date) {
        setTimeAndRefresh(date);
        if (callbackListener != null) {
            // Only picks from the dialog reach the callback; setTimeAndRefresh on its own,
            // including on restore, never calls it.
            callbackListener.refreshExtraTexts(getId(), date);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        DateTimeBoxState state = new DateTimeBoxState(super.onSaveInstanceState());
        state.time = time;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof DateTimeBoxState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((DateTimeBoxState) state).getSuperState());
        // The restored time is shown again, so text and time stay in step.
        setTimeAndRefresh(((DateTimeBoxState) state).time);
    }

    private static class DateTimeBoxState extends BaseSavedState {
        public static final Creator<DateTimeBoxState> CREATOR = new Creator<DateTimeBoxState>() {
            public DateTimeBoxState createFromParcel(Parcel in) {
                return new DateTimeBoxState(in);
            }

            public DateTimeBoxState[] newArray(int size) {
                return new DateTimeBoxState[size];
            }
        };
        private Long time;

        DateTimeBoxState(Parcel in) {
            super(in);
            // -1 stands for an empty box.
            long value = in.readLong();
            time = value == -1L ? null : value;
        }

        DateTimeBoxState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the parent's data and read back in the same order by the Parcel
            // constructor.
            out.writeLong(time == null ? -1L : time);
        }
    }

    /**
     * Told when the user picks a time: the box's view id and the picked time.
     */
    public interface DateTimeCallback {
        void refreshExtraTexts(long boxId, long time);
    }
}
