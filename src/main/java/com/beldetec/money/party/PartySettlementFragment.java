/*
 * Settlements page of the party screen's pager. It passes its root view to the parent
 * PartyFragment through setTabView when selected and on each resume once the parent is set.
 * Visibility changes are forwarded with parentVisible fixed to true.
 */
package com.beldetec.money.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class PartySettlementFragment extends SelectableFragment {

    private PartyFragment partyFragment;

    public void setPartyFragment(PartyFragment partyFragment){
        this.partyFragment = partyFragment;
    }

    @Override
    public void onFragmentSelected(ActivityHost host) {
        // The host must be a PartyFragment, or the cast throws ClassCastException.
        partyFragment = (PartyFragment) host;
        isTrashLearned();
    }

    private void isTrashLearned(){
        // The (false, false) flags make setTabView store this view in transactionTabView; a null
        // view before onCreateView leaves setupViews waiting.
        partyFragment.setTabView(false, false, getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog_item_party_settlement, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (partyFragment != null){
            isTrashLearned();
        }
    }


    @Override
    public String getAppName() {
        return getString(R.string.party);
    }

    @Override
    public int getPosition() {
        return R.string.party_settlements_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (partyFragment != null) {
            partyFragment.onTabVisibilityChanged(true, isVisibleToUser);
        }
    }
}
