/*
 * One tab page of the operation-template screen, which inflates the head layout. It holds the
 * OperationTemplateFragment either passed in through idListToSql or taken from the host given to
 * onFragmentSelected. On selection, and on resume once linked, it calls setSectionView with the
 * flags (true, false) and its own view. Visibility changes are reported through onSectionsUpdated
 * with true as the first argument, as the data page also does.
 */
package com.beldetec.money.operation.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class OperationTemplateHeadFragment extends SelectableFragment {
    private OperationTemplateFragment operationTemplate;

    public OperationTemplateHeadFragment() {
        // Required empty public constructor
    }

    /**
     * Requires operationTemplate to be set; onResume checks for this, and onFragmentSelected sets
     * it just before the call.
     */
    private void isTrashLearned() {
        operationTemplate.setSectionView(true, false, getView());
    }


    public void idListToSql(OperationTemplateFragment operationTemplate) {
        this.operationTemplate = operationTemplate;
    }

    @Override
    public void onFragmentSelected(ActivityHost activity) {
        // The cast throws ClassCastException if the host is not an OperationTemplateFragment.
        this.operationTemplate = (OperationTemplateFragment) activity;
        isTrashLearned();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_operation_template_head, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (operationTemplate != null) {
            isTrashLearned();
        }
    }


    @Override
    public int getPosition() {
        // Returns a string resource id rather than an index.
        return R.string.party_main_tab;
    }

    @Override
    public String getAppName() {
        return getString(R.string.operation_template);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Until the page is linked to its parent, visibility changes are not passed on.
        if (operationTemplate != null) {
            operationTemplate.onSectionsUpdated(true, isVisibleToUser);
        }
    }


}
