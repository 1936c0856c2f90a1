/*
 * Shows a color picker dialog where the user changes a color by dragging on a vertical hue bar and
 * on a saturation/brightness palette, or by typing a hex value. All three inputs write into the
 * shared hsv array, and the "select" button reports the color built from that array to the
 * listener. onCreate must set selectedColor before onCreateDialog, because setupViews seeds hsv
 * and the previews from it. The hue cursor and the palette target can only be placed after layout,
 * so a one-shot global layout listener positions them once the views have measured sizes.
 */
package com.beldetec.money.widget.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.TextBox;

public class ColorPickerDialog extends BaseDialogFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Hue in degrees [0, 360), then saturation and value in [0, 1]. These three values are the
     * single source of the current color.
     */
    private final float[] hsv = new float[3];
    /**
     * Dialog view
     */
    private View dialogView;
    /**
     * The new color preview
     */
    private View newColorView;
    /**
     * Hue bar view
     */
    private View hueView;
    /**
     * Hex string color text box
     */
    private TextBox hexText;
    /**
     * Color palette view
     */
    private ColorPickerPaletteView satBriView;
    /**
     * Hue bar pipette view
     */
    private ImageView cursorView;
    /**
     * The color box that opened this dialog
     */
    private ColorPickerBox pickerBox;
    /**
     * Target marker on the saturation/brightness palette
     */
    private ImageView targetView;
    /**
     * Container of the picker views
     */
    private ViewGroup container;
    /**
     * The original color, shown for comparison
     */
    private int colorPickerAlpha;
    /**
     * The selected color value
     */
    private int selectedColor;
    /**
     * Color listener callback
     */
    private ColorPickerListener listener;

    /**
     * Create the color picker dialog. This dialog contains the color picker
     * view.
     *
     * @param pickerBox The color box control
     * @param mColor    The current color
     */
    public static ColorPickerDialog newInstance(ColorPickerBox pickerBox, int mColor) {
        // The picker box is stored on the instance directly, while the color goes into the
        // argument bundle.
        ColorPickerDialog cpd = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("color", mColor);
        cpd.setArguments(args);
        cpd.pickerBox = pickerBox;
        return cpd;
    }

    /**
     * Set the HUE value
     */
    private void setHue(float hue) {
        hsv[0] = hue;
    }

    /**
     * Set the Saturation value
     */
    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    /**
     * Set the Value
     */
    private void setValue(float value) {
        hsv[2] = value;
    }

    /**
     * Setup the initial UI views
     */
    private void setupViews() {
        // The fields below are set for every color, including 0.

        Color.colorToHSV(selectedColor, hsv);

        // Looks up the views that the touch handlers and cursor updates use later, so these fields
        // are only valid after this runs.
        hueView = dialogView.findViewById(R.id.colorpicker_viewHue);
        satBriView = (ColorPickerPaletteView) dialogView.findViewById(R.id.colorpicker_viewSatBri);
        cursorView = (ImageView) dialogView.findViewById(R.id.colorpicker_cursor);
        View oldColorView = dialogView.findViewById(R.id.colorpicker_warnaLama);
        newColorView = dialogView.findViewById(R.id.colorpicker_warnaBaru);
        hexText = (TextBox) dialogView.findViewById(R.id.color_text);
        targetView = (ImageView) dialogView.findViewById(R.id.colorpicker_target);
        container = (ViewGroup) dialogView.findViewById(R.id.colorpicker_viewContainer);

        // The palette is given the starting hue so that its gradient matches the color being
        // edited.
        satBriView.setHue(getHue());
        oldColorView.setBackgroundColor(colorPickerAlpha);
        newColorView.setBackgroundColor(selectedColor);
        hexText.setText(ColorPickerBox.toHex(selectedColor));
        hexText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long click is not consumed and the text box's default
                // long-press handling still runs.
                return false;
            }
        });
        hexText.setCallbackListener(new TextBox.ChangeListener() {
            @Override
            public void onChanged(TextBox box, long id, String value) {
                // Only a full "#RRGGBB" string such as "#FF8800" is parsed. Shorter input made
                // while typing is ignored, and if parsing throws, the previous color and hsv stay
                // as they were.
                if (value.startsWith("#") && value.length() == 7) {
                    try {
                        selectedColor = AppUtils.parseColor(value);
                        // Keeps hsv in step with the typed color, so the positive button and saved
                        // state return it. The cursor and target markers are not moved here.
                        Color.colorToHSV(selectedColor, hsv);
                        newColorView.setBackgroundColor(selectedColor);
                    } catch (Exception e) { }
                }
            }
        });
    }

    /**
     * Setup the colour picker global layout listener
     */
    private void setupLayoutListener() {
        if (dialogView == null)
            return;
        // Measured sizes are zero before the first layout pass, so cursor and target placement
        // waits for it.
        ViewTreeObserver vto = dialogView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                updateCursorPosition();
                updateTargetPosition();
                // Removes itself so that the positioning runs only once per dialog view.
                dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Setup the colour picker touch listeners
     */
    private void setupTouchListeners() {
        hueView.setOnTouchListener(this);
        satBriView.setOnTouchListener(this);
    }

    /**
     * Build the selected color HSV array as an integer
     *
     * @return The selected color int value
     */
    private int getSelectedColor() {
        // The color is rebuilt from hsv each time, so it reflects the latest touch or typed hex
        // rather than the selectedColor field.
        return Color.HSVToColor(hsv);
    }

    /**
     * Get the current HUE parameter
     */
    private float getHue() {
        return hsv[0];
    }

    /**
     * Get the current Saturation parameter
     */
    private float getSaturation() {
        return hsv[1];
    }

    /**
     * Get the current Value parameter
     */
    private float getValue() {
        return hsv[2];
    }

    /**
     * The neutral button toggles the hex text box.
     */
    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button aButton, Button bButton, Button cButton) {
        // Replacing the button's own click listener skips the dialog's default dismiss-on-click.
        // Toggling the hex box therefore keeps the dialog open.
        cButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PinLockActivity) getActivity()).hapticFeedback(((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                hexText.setVisibility(hexText.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Set the listener notified when a color is selected or the dialog is cancelled.
     */
    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, and the AlertDialog below takes it via setView.
        dialogView = lf.inflate(R.layout.dialog_color_picker, null);

        // setupViews must run first, because the layout and touch listeners use the view fields it
        // fills.
        setupViews();
        setupLayoutListener();
        setupTouchListeners();

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.color_picker_title))
                .setView(dialogView)
                .setNeutralButton(getString(R.string.enter_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                            }
                        })
                .setNegativeButton(getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                ((PinLockActivity) getActivity()).hapticFeedback(((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                                dialog.dismiss();
                                if (listener != null)
                                    listener.onCancel(null);
                            }
                        })
                .setPositiveButton(getString(R.string.select_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    ((PinLockActivity) getActivity()).hapticFeedback(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
                                    // Reports the color built from hsv. The dialog argument passed
                                    // is null.
                                    listener.onColorSelected(null, getSelectedColor());
                                }
                            }
                        }).create();

        setupDialog(dialog);

        return dialog;
    }

    /**
     * Update the current cursor position
     */
    protected void updateCursorPosition() {
        // Maps hue to a distance from the top of the bar, with 360 at the top and 0 at the bottom.
        // For a bar 360 pixels high, hue 90 gives y = 360 - 90 = 270.
        float y = (this.hueView.getMeasuredHeight() - (getHue() * this.hueView.getMeasuredHeight() / 360f));

        // Fix for the position beyond the bottom of the image
        if (y == this.hueView.getMeasuredHeight()) {
            // Hue 0 would place the cursor at the very bottom. Since 0 and 360 are the same hue,
            // it is drawn at the top instead.
            y = 0f;
        }

        // Update hue cursor position
        RelativeLayout.LayoutParams huePipetteLp = (RelativeLayout.LayoutParams) this.cursorView.getLayoutParams();
        // Centers the cursor on the hue bar's left edge and vertically at y, subtracting the
        // container's padding from the bar's offsets.
        huePipetteLp.leftMargin = (int) (this.hueView.getLeft() - Math.floor(this.cursorView.getMeasuredWidth() / 2) - container.getPaddingLeft());
        huePipetteLp.topMargin = (int) (this.hueView.getTop() + y - Math.floor(this.cursorView.getMeasuredHeight() / 2) - container.getPaddingTop());
        this.cursorView.setLayoutParams(huePipetteLp);
    }

    /**
     * Update the current target position
     */
    protected void updateTargetPosition() {
        // Saturation grows left to right and brightness grows bottom to top. For a 200x100
        // palette, saturation 0.25 and value 0.75 give x = 50 and y = 25.
        float sat = getSaturation() * this.satBriView.getMeasuredWidth();
        float bri = (1 - getValue()) * this.satBriView.getMeasuredHeight();

        // Update the position of the target
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.targetView.getLayoutParams();
        // Centers the target marker on the computed point, in the same way as the hue cursor.
        layoutParams.leftMargin = (int) (this.satBriView.getLeft() + sat - Math.floor(this.targetView.getMeasuredWidth() / 2) - this.container.getPaddingLeft());
        layoutParams.topMargin = (int) (this.satBriView.getTop() + bri - Math.floor(this.targetView.getMeasuredHeight() / 2) - this.container.getPaddingTop());
        this.targetView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved branch is taken only when all the checked keys are present. Otherwise both the
        // original and the selected color start as the argument color, so the two previews match
        // at first.
        if (savedInstanceState != null && savedInstanceState.containsKey("key_color") && savedInstanceState.containsKey("key_theme")) {
            // Get original color
            this.colorPickerAlpha = savedInstanceState.getInt("key_color_original");
            // Get selected color
            this.selectedColor = savedInstanceState.getInt("key_color");
        } else {
            // Get parameters
            Bundle arguments = getArguments();

            // Get original color
            this.colorPickerAlpha = arguments.getInt("color");
            // Get selected color
            this.selectedColor = arguments.getInt("color");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("key_color_original", this.colorPickerAlpha);
        // Saves the color from hsv, so hex edits and touches made so far are kept.
        outState.putInt("key_color", getSelectedColor());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(hueView)) {

            // Down, move and up are all handled, so both taps and drags update the hue. Other
            // actions fall through and return false.
            if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                    (event.getAction() == MotionEvent.ACTION_DOWN) ||
                    (event.getAction() == MotionEvent.ACTION_UP)) {

                float y = event.getY();
                // Clamps the touch to the bar. A y past the bottom becomes just under the full
                // height, which keeps the hue slightly above 0.
                if (y < 0.f) y = 0.f;
                if (y > hueView.getMeasuredHeight()) {
                    y = hueView.getMeasuredHeight() - 0.001f; // to avoid jumping color
                }
                // The inverse of updateCursorPosition. For a bar 200 pixels high, y = 50 gives hue
                // = 360 - 1.8 * 50 = 270, and y = 0 gives 360, which is then wrapped to 0.
                float hue = 360f - 360f / hueView.getMeasuredHeight() * y;
                if (hue == 360f) hue = 0f;
                setHue(hue);

                // notify change
                satBriView.setHue(getHue());
                updateCursorPosition();
                newColorView.setBackgroundColor(getSelectedColor());
                hexText.setText(ColorPickerBox.toHex(getSelectedColor()));
                ((PinLockActivity) getActivity()).hapticFeedback(v);
                return true;

            }
        } else if (v.equals(satBriView)) {

            if ((event.getAction() == MotionEvent.ACTION_MOVE) ||
                    (event.getAction() == MotionEvent.ACTION_DOWN) ||
                    (event.getAction() == MotionEvent.ACTION_UP)) {

                float x = event.getX();
                float y = event.getY();

                // Clamps the touch to the palette so saturation and value stay within [0, 1].
                if (x < 0.f) x = 0.f;
                if (x > satBriView.getMeasuredWidth()) x = satBriView.getMeasuredWidth();
                if (y < 0.f) y = 0.f;
                if (y > satBriView.getMeasuredHeight()) y = satBriView.getMeasuredHeight();

                // For a 200x100 palette, a touch at (50, 25) gives saturation 0.25 and value 1 -
                // 0.25 = 0.75.
                setSaturation(1f / satBriView.getMeasuredWidth() * x);
                setValue(1f - (1f / satBriView.getMeasuredHeight() * y));

                // update view
                updateTargetPosition();
                newColorView.setBackgroundColor(getSelectedColor());
                hexText.setText(ColorPickerBox.toHex(getSelectedColor()));
                ((PinLockActivity) getActivity()).hapticFeedback(v);
                return true;

            }
        }

        // Touches on other views, or with other actions, are not consumed.
        return false;
    }

    /**
     * Interface that will catch the changes of the chosen colors
     */
    public interface ColorPickerListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorSelected(ColorPickerDialog dialog, int color);
    }
}
