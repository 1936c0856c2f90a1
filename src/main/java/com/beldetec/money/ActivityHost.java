/*
 * Declares what a hosted page offers its activity: attaching, title and position, applying a
 * MoneyRecord, dirty state, editability, reloading and refreshing.
 */
package com.beldetec.money;

import android.app.Activity;

import com.beldetec.money.util.MoneyRecord;

public interface ActivityHost {
    public void attachActivity(Activity activity);
    public String getTitle();
    public void applyRecord(MoneyRecord moneyRecord);
    public boolean isDirty();
    void requestReload();


    public void setEditable(boolean editable);
    public int getPosition();

    void refresh();
}
