/*
 * A settings tab inside the SMS template screen that inflates its layout and pushes its root view
 * into the parent SmsTemplateFragment's panel. The parent comes from setParent, or from the host
 * when the tab is selected. While the parent is null, onResume and visibility changes leave the
 * panel alone.
 */
package com.beldetec.money.catalog.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class SmsSettingsFragment extends SelectableFragment {
    private SmsTemplateFragment parent;

    /**
     * Passes this fragment's root view to the parent's panel with both flags false; the parent
     * must already be set.
     */
    private void isTrashLearned() {
        parent.setPanelView(false, false, getView());
    }

    public void setParent(SmsTemplateFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onFragmentSelected(ActivityHost host) {
        // Throws ClassCastException if the host is not an SmsTemplateFragment.
        parent = (SmsTemplateFragment) host;
        isTrashLearned();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog_item_sms_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parent!=null) {
            isTrashLearned();
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.sms_template);
    }

    @Override
    public int getPosition() {
        return R.string.settings_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (parent != null) {
            // Forwards every visibility change, with true as the first flag.
            parent.onPanelStateChanged(true, isVisibleToUser);
        }
    }
}
