/*
 * Hosts four editing pages, TransactionFragment, TransferFragment, ExchangeFragment and
 * DealFragment in that order, in a ViewPager with page dots. applyRecord stores a preset account
 * in the arguments as B14 and B15, and initPages hands that preset to each page when the view is
 * created. Each page change refreshes the new page, updates the title and copies a non-empty
 * amount from the first page into the other pages' empty amount boxes. The first page's refresh is
 * held back while the main activity has a blocking dialog and is resumed when this fragment is
 * shown again on that page.
 */
package com.beldetec.money.transaction;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseEditFragment;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.TabsAdapter;

import java.util.ArrayList;

public class OperationPagerFragment extends BaseFragment {

    /**
     * List order is the tab order; index 0 is cast to TransactionFragment in onHiddenChanged and
     * onResume.
     */
    private final ArrayList<ActivityHost> pages = new ArrayList<ActivityHost>();

    /**
     * One dot per page, created in initPages and moved on each page change.
     */
    private ArrayList<ImageView> indicators;

    private void initPages(View view) {
        final Bundle arguments = getArguments();

        // Cleared first because initPages runs on each onViewCreated, so a recreated view gets
        // four fresh pages rather than eight.
        pages.clear();
        final TransactionFragment incomingFragment = new TransactionFragment();
        final TransferFragment transferFragment = new TransferFragment();
        final ExchangeFragment exchangeFragment = new ExchangeFragment();
        final DealFragment dealFragment = new DealFragment();

        incomingFragment.requestReload();
        transferFragment.requestReload();
        exchangeFragment.requestReload();
        dealFragment.requestReload();
        // Every page gets the same preset from the B14/B15 arguments written by applyRecord. A
        // missing B14 reads as 0.
        if (arguments != null) {
            incomingFragment.setPresetAccount(arguments.getLong("B14", 0), arguments.getString("B15"));
            transferFragment.setPresetAccount(arguments.getLong("B14", 0), arguments.getString("B15"));
            exchangeFragment.setPreselectedAccount(arguments.getLong("B14", 0), arguments.getString("B15"));
            dealFragment.setPresetAccount(arguments.getLong("B14", 0), arguments.getString("B15"));
        }
        pages.add(incomingFragment);
        pages.add(transferFragment);
        pages.add(exchangeFragment);
        pages.add(dealFragment);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabsAdapter tabsAdapter = new TabsAdapter(this, getChildFragmentManager(), pages);
        viewPager.setAdapter(tabsAdapter);
        // A limit equal to the page count keeps all four pages' views alive, which the amount copy
        // in onPageSelected needs when it reads their views.
        viewPager.setOffscreenPageLimit(pages.size());

        indicators = AppUtils.createPageDots(getContext(), view, pages.size());
        // Dots start with page 0 marked.
        AppUtils.updatePageDots(getActivity(), indicators, 0, pages.size());

        /* refresh first page on creation */
        if (!getMainActivity().hasBlockingDialog()) {
            incomingFragment.refresh();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Ignores page changes that arrive after detachment or while the activity is
                // finishing or destroyed.
                if (!isAdded() || getMainActivity() == null || getMainActivity().isFinishingOrDestroyed()) {
                    return;
                }

                AppUtils.updatePageDots(getContext(), indicators, position, pages.size());

                pages.get(position).refresh();
                updateTitle();

                /* transfer amount to other tabs */
                if (position > 0 && incomingFragment.getView() != null && transferFragment.getView() != null) {
                    final String amountStr = ((CalculatorBox) incomingFragment.getView().findViewById(R.id.amount)).getDigitalValue();
                    if (amountStr != null && !"".equals(amountStr)) {
                        final String amountStr2 = ((CalculatorBox) transferFragment.getView().findViewById(R.id.amount)).getDigitalValue();
                        if (amountStr2 == null || "".equals(amountStr2.trim())) {
                            ((CalculatorBox) transferFragment.getView().findViewById(R.id.amount)).setTextSilently(amountStr);
                        }
                        final String amountStr3 = ((CalculatorBox) dealFragment.getView().findViewById(R.id.amount)).getDigitalValue();
                        if (amountStr3 == null || "".equals(amountStr3.trim())) {
                            ((CalculatorBox) dealFragment.getView().findViewById(R.id.amount)).setTextSilently(amountStr);
                        }

                        final String amountStr4 = ((CalculatorBox) exchangeFragment.getView().findViewById(R.id.amount)).getDigitalValue();
                        if (amountStr4 == null || "".equals(amountStr4.trim())) {
                            ((CalculatorBox) exchangeFragment.getView().findViewById(R.id.amount)).setTextSilently(amountStr);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void applyRecord(MoneyRecord copy) {
        // A null record leaves the arguments untouched.
        if (copy != null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                setArguments(arguments);
            }
            // Any B51 snapshot is dropped when a new record is applied.
            if (arguments.getBundle("B51") != null) {
                arguments.remove("B51");
            }
            // copy.count becomes the preset account value B14 only when positive; 0 or less
            // removes it, so initPages reads 0.
            if (copy.count > 0) {
                arguments.putLong("B14", copy.count);
            } else {
                arguments.remove("B14");
            }
            if (copy.uuid != null) {
                arguments.putString("B15", copy.uuid);
            } else {
                arguments.remove("B15");
            }
        }
    }

    /**
     * Indexes the given list by the pager's current item, so that list must follow the pager's
     * page order.
     */
    public void refreshCurrentPage(ArrayList<ActivityHost> fragments) {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);
        fragments.get(pager.getCurrentItem()).refresh();
    }

    public void searchCurrentPage(String text) {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);
        ((BaseEditFragment) pages.get(pager.getCurrentItem())).onSpeechText(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTabsHidden();

        return inflater.inflate(R.layout.fragment_money_operation, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only when the fragment becomes visible with the first page current is that page's
        // pending refresh resumed.
        if (!hidden && ((ViewPager) getView().findViewById(R.id.viewpager)).getCurrentItem() == 0) {
            ((TransactionFragment) pages.get(0)).resumePendingRefresh();
        }
    }

    /**
     * The first page's suppressRefresh flag is set from the activity's blocking-dialog state
     * before super.onResume runs.
     */
    @Override
    public void onResume() {
        ((TransactionFragment) pages.get(0)).suppressRefresh = getMainActivity().hasBlockingDialog();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pages are built here, once the layout holding the ViewPager exists.
        initPages(view);
    }

    @Override
    public String getAppName() {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);

        // The current page's getPosition() value is used as a string resource id for the title.
        return getString(pages.get(pager.getCurrentItem()).getPosition());
    }
}
