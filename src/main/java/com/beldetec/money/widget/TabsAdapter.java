/*
 * Pages through a list of fragments that also serve as ActivityHost items, titling each tab from
 * the string resource id that getPosition returns. getItem marks the item editable and hands it to
 * the pager. When the fragment manager returns a different instance from the one the list holds,
 * instantiateItem writes that instance back into the list. Later lookups by position then reach
 * the fragment actually on screen.
 */
package com.beldetec.money.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.SelectableFragment;
import com.beldetec.money.transaction.OperationPagerFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;

import java.util.ArrayList;

public class TabsAdapter extends FragmentPagerAdapter {
    private final BaseFragment host;
    private final ArrayList<ActivityHost> items;

    public TabsAdapter(BaseFragment host, FragmentManager fm, ArrayList<ActivityHost> items) {
        super(fm);
        this.host = host;
        this.items = items;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // Each time the pager asks for a new fragment, the item is made editable first. The cast
        // requires every item to be a support Fragment.
        items.get(position).setEditable(true);
        return (android.support.v4.app.Fragment)items.get(position);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Object obj = super.instantiateItem(container, position);
        // Restored fragments replace the stale instances kept in the list
        if (obj instanceof SelectableFragment) {
            // The returned fragment is compared with the list entry at the same position. Only a
            // differing instance is swapped in, made editable and told it was selected with the
            // host.
            if (!obj.equals(items.get(position))) {
                items.set(position, (ActivityHost) obj);
                BaseFragment obj_f = (BaseFragment) obj;
                obj_f.setEditable(true);
                ((SelectableFragment) obj).onFragmentSelected(host);
            }
        }else if (obj instanceof TransactionFragment
                    || obj instanceof TransferFragment
                    || obj instanceof ExchangeFragment) {
            if (!obj.equals(items.get(position))) {
                items.set(position, (ActivityHost) obj);
                BaseFragment obj_f = (BaseFragment) obj;
                obj_f.setEditable(true);

                // Only position 2 under an OperationPagerFragment host triggers a refresh, which
                // is given the updated list.
                if (host instanceof OperationPagerFragment) {
                    if (position == 2) {
                        ((OperationPagerFragment) host).refreshCurrentPage(items);
                    }
                }
            }
        }
        return obj;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // getPosition supplies a string resource id here, not a page index.
        return host.getResources().getString(items.get(position).getPosition());
    }
}
