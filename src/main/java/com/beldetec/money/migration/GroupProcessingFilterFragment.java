/*
 * Filter page of the group processing screen, which hands its view to GroupProcessingFragment as a
 * panel when selected or resumed and forwards changes in its visibility.
 */
package com.beldetec.money.migration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class GroupProcessingFilterFragment extends SelectableFragment {
    private GroupProcessingFragment groupProcessing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_processing_filter, container, false);
    }

    @Override
    public void onFragmentSelected(ActivityHost activity) {
        // The host passed in on selection is assumed to be the GroupProcessingFragment.
        groupProcessing = (GroupProcessingFragment) activity;
        isTrashLearned();
    }


    public void setGroupProcessing(GroupProcessingFragment groupProcessing) {
        this.groupProcessing = groupProcessing;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a resume the panel is re-registered only once a host is known.
        if (groupProcessing != null) {
            isTrashLearned();
        }
    }

    private void isTrashLearned() {
        groupProcessing.setPanelView(true, getView());
    }

    @Override
    public String getAppName() {
        return getString(R.string.group_processing_title);
    }

    @Override
    public int getPosition() {
        return R.string.filter_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (groupProcessing != null) {
            // Always reports with true, along with the page's current visibility.
            groupProcessing.onVisibilityChanged(true, isVisibleToUser);
        }
    }
}
