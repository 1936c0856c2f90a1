/*
 * Contacts page of the party screen's pager. It inflates its layout and reports its root view to
 * the parent PartyFragment through setTabView with the contacts flag set. It does this when
 * selected and on each resume once the parent is known. Visibility changes are forwarded to the
 * parent with parentVisible always passed as true.
 */
package com.beldetec.money.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.R;
import com.beldetec.money.SelectableFragment;

public class PartyContactsFragment extends SelectableFragment {

    private PartyFragment partyFragment;

    public void setPartyFragment(PartyFragment partyFragment){
        this.partyFragment = partyFragment;
    }

    @Override
    public void onFragmentSelected(ActivityHost host) {
        // The host must be a PartyFragment; any other ActivityHost throws ClassCastException on
        // this cast.
        partyFragment = (PartyFragment) host;
        isTrashLearned();
    }

    private void isTrashLearned(){
        // Before onCreateView, getView() returns null, so the parent stores a null view and
        // setupViews keeps returning early until a later call delivers the real one.
        partyFragment.setTabView(true, false, getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog_item_party_contacts, container, false);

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
        return R.string.party_contacts_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only forwards once a parent is known, either from setPartyFragment or from
        // onFragmentSelected.
        if (partyFragment != null) {
            partyFragment.onTabVisibilityChanged(true, isVisibleToUser);
        }
    }
}
