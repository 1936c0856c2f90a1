/*
 * Result page of the bulk reassignment screen: it inflates the result layout and reports its root
 * view to the owning GroupProcessingFragment as the result panel. The report is made when the page
 * is selected and again on each resume once a parent is known. Visibility hints are passed on to
 * the parent's onVisibilityChanged.
 */
package com.beldetec.money.migration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class ResultFragment extends SelectableFragment {
    private GroupProcessingFragment parent;

    private void isTrashLearned() {
        parent.setPanelView(false, getView());
    }

    @Override
    public void onFragmentSelected(ActivityHost parent) {
        // The host is cast to GroupProcessingFragment, so selection by a host of another type
        // throws ClassCastException.
        this.parent = (GroupProcessingFragment) parent;
        isTrashLearned();
    }

    public void setParent(GroupProcessingFragment parent) {
        this.parent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_processing_result, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent may still be null if the page resumes before setParent or selection has run.
        if (parent != null) isTrashLearned();
    }

    @Override
    public String getAppName() {
        return getString(R.string.group_processing_title);
    }

    @Override
    public int getPosition() {
        return R.string.result_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before a parent is set, in which case nothing is forwarded.
        if (parent != null) {
            parent.onVisibilityChanged(false, isVisibleToUser);
        }
    }
}
