package com.beldetec.money;

import android.app.Activity;

import com.beldetec.money.util.MoneyRecord;

/**
 * Contract an activity uses to drive one hosted page.
 */
public interface ActivityHost {
    public void attachActivity(Activity activity);
    public String getTitle();
    public void setCallback2(MoneyRecord moneyRecord);
    public boolean isDirty();
    void commit2();


    public void setEditable(boolean editable);
    public int getPosition();

    void refresh();
}
