/*
 * Makes every one-argument openDrawer and closeDrawer call go through the two-argument overload.
 * That overload's animate flag comes from the default preference "S6", which defaults to true. The
 * preference is read on each call, so a change takes effect at the next open or close.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.beldetec.money.BaseActivity;

public class HandyDrawerLayout extends android.support.v4.widget.DrawerLayout {
    public HandyDrawerLayout(Context context) {
        super(context);
    }

    public HandyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void openDrawer(int gravity) {
        openDrawer(gravity, BaseActivity.getDefaultPrefs().getBoolean("S6", true));
    }

    @Override
    public void closeDrawer(int gravity) {
        closeDrawer(gravity, BaseActivity.getDefaultPrefs().getBoolean("S6", true));
    }

    @Override
    public void openDrawer(View drawerView) {
        openDrawer(drawerView, BaseActivity.getDefaultPrefs().getBoolean("S6", true));
    }

    @Override
    public void closeDrawer(View drawerView) {
        closeDrawer(drawerView, BaseActivity.getDefaultPrefs().getBoolean("S6", true));
    }
}
