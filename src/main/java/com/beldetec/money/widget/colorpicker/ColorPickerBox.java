/*
 * An EditText that holds a colour as "#RRGGBB" text. Touching its right compound drawable opens a
 * ColorPickerDialog seeded with the current text, and the listener built in init writes the chosen
 * colour back as hex. The text is then tinted with the colour it names. That tint is refreshed
 * after init, after a dialog selection, after setValueAndRefresh and after instance state is
 * restored, but never for empty text or text equal to the theme-derived defaultHex.
 */
package com.beldetec.money.widget.colorpicker;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

public class ColorPickerBox extends EditText implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Used for the theme colour lookup and for showing the dialog, which casts it to
     * FragmentActivity, so the widget must live in one when the drawable is tapped.
     */
    public final Context context;
    private String defaultHex = null;
    private ColorPickerDialog.ColorPickerListener colorListener;

    public ColorPickerBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ColorPickerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyAttributes(attrs);
        init();
    }

    public ColorPickerBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        applyAttributes(attrs);
        init();
    }

    /**
     * The mask drops the alpha byte and the format writes six uppercase hex digits, so 0x803366CC
     * gives "#3366CC", and 0 gives "#000000".
     */
    public static String toHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Any colour text AppUtils.parseColor reads, written as "#RRGGBB". Example: "#FF3366CC" gives
     * "#3366CC".
     */
    public static String normalizeColor(String color) {
        return toHex(AppUtils.parseColor(color));
    }

    private void init() {
        // Skipped in the layout editor; when set, defaultHex is the theme background colour in the
        // same "#RRGGBB" form that toHex writes, so refreshTextColor can compare strings.
        if (!isInEditMode() && defaultHex == null) {
            defaultHex = toHex(AppUtils.getThemeColor(context, R.attr.handyBackgroundColor));
        }
        refreshTextColor();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both DOWN and UP inside the drawable strip are consumed so the EditText never
                // handles them, and only UP opens the dialog; with a 300 px wide box and a 48 px
                // drawable, any x from 252 counts. A right compound drawable must be set for this
                // test.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right compound drawable opens the color dialog
                    if (event.getX() >= (v.getWidth() - ((ColorPickerBox) v).getCompoundDrawables()[2].getBounds().width())) {

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            showColorDialog(v);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Returning true from onLongClick consumes every long press, so the EditText's own
        // long-press handling does not run.
        setOnLongClickListener(this);

        colorListener = new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int selectedColor) {
                setText(toHex(selectedColor));
                refreshTextColor();
            }

            @Override
            public void onCancel(ColorPickerDialog dialog) {

            }
        };
    }

    private void applyAttributes(AttributeSet attrs) {
    }

    private void showColorDialog(View view) {
        // The dialog opens on the colour currently typed, not the last one picked.
        int initialColor = AppUtils.parseColor(getTextValue());
        if (context instanceof PinLockActivity) {
            ((PinLockActivity) context).hapticFeedback(view);
        }
        // The dialog is tagged with this class's name in the activity's support fragment manager.
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        final ColorPickerDialog dialog = ColorPickerDialog.newInstance(this, initialColor);
        dialog.setListener(colorListener);
        dialog.show(fragmentManager, getClass().getName());
    }

    private void refreshTextColor() {
        // Empty text and text equal to defaultHex leave the current text colour as it is; any
        // other text is parsed and applied, e.g. "#3366CC" tints the text that blue.
        if (!"".equals(getTextValue()) && !getTextValue().equals(defaultHex)) {
            setTextColor(AppUtils.parseColor(getTextValue()));
        }
    }

    public String getTextValue() {
        return getText().toString();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restored text is re-tinted here, since restoring it does not pass through
        // setValueAndRefresh.
        super.onRestoreInstanceState(state);
        refreshTextColor();
    }

    public void setValueAndRefresh(String value) {
        this.setText(value);
        refreshTextColor();
    }
}
