/*
 * Draws an oval accent background with a 6 dp elevation behind whatever content view the builder
 * adds. cornerParams builds layout params that pin a view to a corner for several parent types,
 * and FabMenu reuses it to place its items. The builder adds the button to a parent, 56 dp square
 * with 16 dp margins, only when one was set.
 */
package com.beldetec.money.widget.subaction;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

/**
 * Round floating button in the accent colour, holding one content view, placed in the bottom end
 * corner of its parent.
 */
public class FabButton extends FrameLayout {

    public FabButton(Context context) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(AppUtils.getThemeColor(context, R.attr.colorAccent));
        setBackground(background);
        setElevation(AppUtils.dpToPx(6));
        // Clickable so the button itself takes the taps its content gives up.
        setClickable(true);
    }

    /**
     * Layout params of the given size for a child of parent, pinned to the gravity's corner where
     * the parent type allows it. The caller sets the margins.
     */
    static ViewGroup.MarginLayoutParams cornerParams(ViewGroup parent, int width, int height, int gravity) {
        // Each branch sets the corner the way its parent type reads it: gravity for frame and
        // coordinator layouts, alignment rules for a relative layout. Any other parent gets plain
        // margin params, where only the margins apply.
        if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height, gravity);
        } else if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(width, height);
            params.gravity = gravity;
            return params;
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // Only bottom and end become rules; top and start need none, since a relative layout
            // places a child at its top start corner by default.
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            if ((gravity & Gravity.END) == Gravity.END) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            return params;
        }
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    public static class Builder {
        private final Context context;
        private View contentView;
        private ViewGroup parent;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public FabButton build() {
            FabButton button = new FabButton(context);
            if (contentView != null) {
                // The content fills the button and is centred in it.
                button.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
                // Taps on the content fall through to the button.
                contentView.setClickable(false);
            }
            if (parent != null) {
                int size = AppUtils.dpToPx(56);
                int margin = AppUtils.dpToPx(16);
                ViewGroup.MarginLayoutParams params = cornerParams(parent, size, size, Gravity.BOTTOM | Gravity.END);
                params.setMargins(margin, margin, margin, margin);
                parent.addView(button, params);
            }
            return button;
        }
    }
}
