/*
 * A clickable FrameLayout used as an entry of the floating action menu, normally made through
 * Builder. The constructor chooses a background: an accent-tinted default or a separate copy of
 * the one given. It then adds the content view, optionally wrapped with a text label in a
 * horizontal LinearLayout. addContent gives default centred, wrap-content params with margins when
 * none are passed. It also makes the content non-clickable so taps land on the frame.
 */
package com.beldetec.money.widget.subaction;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context,
                            LayoutParams initialParams, Drawable background, View contentView, LayoutParams contentParams, String text) {
        super(context);
        setLayoutParams(initialParams);
        if (background == null) {
            // With no background given, the default selector is tinted by multiplying it with the
            // theme's accent colour.
            background = AppUtils.getDrawable(R.drawable.fab_button_sub_action_selector);
            background.setColorFilter(AppUtils.getThemeColor(context, R.attr.colorAccent), PorterDuff.Mode.MULTIPLY);
        } else {
            // A mutated copy from the drawable's constant state, so the button holds its own
            // drawable instance rather than the caller's.
            background = background.mutate().getConstantState().newDrawable();
        }
        setBackgroundResource(background);

        if (contentView != null) {
            if (text != null) {
                // The frame widens to hold the label beside the content view.
                setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, initialParams.height));
                // Label shown to the left of the content view
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                // The same params go to addContent below; being non-null, they replace the
                // centred, margined default there.
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(params);
                TextView tw = new TextView(context);
                tw.setText(text);
                tw.setBackgroundColor(AppUtils.getPrimaryColor(context));
                layout.addView(tw);
                layout.addView(contentView);
                // The label sits to the left because it is added to the row before the content
                // view.
                addContent(layout, params);
            } else {
                addContent(contentView, contentParams);
            }
        }
        setClickable(true);
    }

    private void setBackgroundResource(Drawable resId) {
        setBackground(resId);
    }

    public void addContent(View contentView, LayoutParams contentParams) {
        if (contentParams == null) {
            // Default placement: centred with the same margin from the dimension resource on all
            // four sides.
            contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            int margin = getResources().getDimensionPixelSize(R.dimen.sub_action_button_content_margin);
            contentParams.setMargins(margin, margin, margin, margin);
        }
        // Content stops taking clicks so presses fall through to this clickable frame.
        contentView.setClickable(false);
        addView(contentView, contentParams);
    }

    public void setContentView(View contentView) {
        // Adds rather than replaces: calling this twice leaves both views in the frame.
        addContent(contentView, null);
    }

    /**
     * Collects the constructor's arguments; the layout defaults to a square of the
     * sub_action_button_size dimension at top-start. Fields left null reach the constructor as
     * null, where background and content params fall back to their defaults.
     */
    public static class Builder {
        private final Context context;
        private LayoutParams contentLayoutParams;
        private LayoutParams layoutParams;
        private Drawable background;
        private View contentView;
        private String text;

        public Builder(Context context) {
            this.context = context;
            int size = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_size);
            setLayoutParams(new LayoutParams(size, size,
                    Gravity.START | Gravity.TOP));
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setLayoutParams(LayoutParams layoutParams) {
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(context, layoutParams, background, contentView, contentLayoutParams, text);
        }

    }
}
