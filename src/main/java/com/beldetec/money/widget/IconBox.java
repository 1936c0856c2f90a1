/*
 * Image view holding a drawable name as its code and showing that drawable, looked up by name in
 * the app's package on each change. It also records the hosting Activity, found by unwrapping the
 * context.
 */
package com.beldetec.money.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows the icon whose code is stored in the record. The code is the name of a drawable; an empty
 * or unknown code shows no icon. RecyclerDialog reports a picked icon through onIconSelected.
 */
public class IconBox extends AppCompatImageView {

    public final Activity activity;
    private String code = "";

    public IconBox(Context context) {
        super(context);
        this.activity = findActivity(context);
    }

    public IconBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = findActivity(context);
    }

    public IconBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.activity = findActivity(context);
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers, such as themed contexts, until it reaches an Activity or a
        // non-wrapper; activity stays null when there is none.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null code is kept as "".
     */
    public void setCodeAndRedraw(String code) {
        this.code = code == null ? "" : code;
        // getIdentifier returns 0 for an unknown name, so both empty and unknown codes clear the
        // image, while getCode still returns the unknown name.
        int resId = this.code.length() == 0 ? 0
                : getResources().getIdentifier(this.code, "drawable", getContext().getPackageName());
        // Resource id 0 clears the image.
        setImageResource(resId);
    }

    public void onIconSelected(String iconName) {
        setCodeAndRedraw(iconName);
    }
}
