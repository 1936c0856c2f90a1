/*
 * Tab page of the SMS template screen that inflates its layout and keeps a back link to the owning
 * SmsTemplateFragment. Whenever the page is selected, or resumed while the link is set, it asks
 * the template fragment to set up its panel for this page with flags (false, true). Visibility
 * changes are forwarded through onPanelStateChanged.
 */
package com.beldetec.money.catalog.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class SmsMainFragment extends SelectableFragment {

    /** Back link */
    private SmsTemplateFragment catalog;

    private void isTrashLearned() {
        catalog.setPanelView(false, true, getView());
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (catalog != null) {
            catalog.onPanelStateChanged(true, isVisibleToUser);
        }
    }

    public void setCatalog(SmsTemplateFragment catalog) {
        this.catalog = catalog;
    }

    @Override
    public void onFragmentSelected(ActivityHost activityHost) {
        // Casts the host, so selection must come from an SmsTemplateFragment; the link set here is
        // what onResume and setUserVisibleHint later check for null.
        this.catalog = (SmsTemplateFragment) activityHost;
        isTrashLearned();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog_item_sms_main, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (catalog != null) {
            isTrashLearned();
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.sms_template);
    }

    @Override
    public int getPosition() {
        return R.string.sms_data_tab;
    }

}
