/*
 * One tab page of the operation-template screen, which inflates the repetition layout. It holds
 * the OperationTemplateFragment either passed in through idListToSql or taken from the host given
 * to onFragmentSelected. On selection, and on resume once linked, it calls setSectionView with the
 * flags (false, false). It is the only one of the three pages that reports visibility changes
 * through onSectionsUpdated with false as the first argument.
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
public class RepetitionTabFragment extends SelectableFragment {
    private OperationTemplateFragment operationTemplate;

    public RepetitionTabFragment() {
        // Required empty public constructor
    }

    /**
     * Requires operationTemplate to be set; onResume checks for this, and onFragmentSelected sets
     * it just before the call.
     */
    private void isTrashLearned() {
        operationTemplate.setSectionView(false, false, getView());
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
        return inflater.inflate(R.layout.fragment_operation_template_repetition, container, false);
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
        return R.string.repetition_tab;
    }

    @Override
    public String getAppName() {
        return getString(R.string.operation_template);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (operationTemplate != null) {
            operationTemplate.onSectionsUpdated(false, isVisibleToUser);
        }
    }


}
