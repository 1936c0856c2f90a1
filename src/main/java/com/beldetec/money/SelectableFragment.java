package com.beldetec.money;

// abstract class to guarantee onFragmentSelected implementation
public abstract class SelectableFragment extends BaseFragment {
    /**
     * Every page must handle becoming the selected fragment.
     */
    public abstract void onFragmentSelected(ActivityHost activity);
}
