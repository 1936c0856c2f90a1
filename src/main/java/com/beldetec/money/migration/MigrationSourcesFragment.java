/*
 * Shows the list of import sources and sends each tap to the matching migration screen.
 * onCreateView inflates fragment_migration and makes this fragment the click listener of its seven
 * source views. onClick then compares the tapped view's id with each source id and asks the main
 * activity to open that fragment class. The options menu is requested in onCreate, and
 * onCreateOptionsMenu keeps the drawer's menu untouched while the drawer is open.
 */
package com.beldetec.money.migration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;

/**
 * Lists the import sources. Each click opens the matching migration screen.
 */
public class MigrationSourcesFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the framework for menu callbacks before the view exists, so onCreateOptionsMenu
        // below is called for this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the menu is left as it is. Otherwise it is cleared first, so
        // only the items added by the base class remain.
        if (getMainActivity().isDrawerOpen()) {
            return;

        } else {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adds no items of its own: every selection, including those of the items the base class
        // added, is handled by BaseFragment.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is already true from onCreate, so this second call leaves it as it is.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to parent
        // itself. Each id looked up below must exist in this layout, or findViewById returns null
        // and the chained setOnClickListener throws.
        View view = inflater.inflate(R.layout.fragment_migration, parent, false);
        (view.findViewById(R.id.budget_migration)).setOnClickListener(this);
        (view.findViewById(R.id.anmoney_migration)).setOnClickListener(this);
        (view.findViewById(R.id.financisto_migration)).setOnClickListener(this);
        (view.findViewById(R.id.budget_blitz_migration)).setOnClickListener(this);
        (view.findViewById(R.id.moneywiz_migration)).setOnClickListener(this);
        (view.findViewById(R.id.moneywiz2_migration)).setOnClickListener(this);
        (view.findViewById(R.id.andro_money_migration)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        // Runs for every click before the target screen is chosen.
        onViewTouched(view);

        // The ids are tested one after another and every branch passes the same true flag to
        // openFragment. A view whose id matches none of the seven opens nothing, though
        // onViewTouched has already run for it.
        if (view.getId() == R.id.budget_migration) {
            getMainActivity().openFragment(MigrationBudgetFragment.class, true);

        } else if (view.getId() == R.id.anmoney_migration) {
            getMainActivity().openFragment(AnMoneyMigrationFragment.class, true);

        }  else if (view.getId() == R.id.financisto_migration) {
            getMainActivity().openFragment(FinancistoMigrationFragment.class, true);

        } else if (view.getId() == R.id.budget_blitz_migration) {
            getMainActivity().openFragment(MigrationFragment.class, true);

        } else if (view.getId() == R.id.moneywiz_migration) {
            getMainActivity().openFragment(MoneyWizImportFragment.class, true);

        } else if (view.getId() == R.id.moneywiz2_migration) {
            getMainActivity().openFragment(MoneyWiz2MigrationFragment.class, true);

        } else if (view.getId() == R.id.andro_money_migration) {
            getMainActivity().openFragment(AndroMoneyMigrationFragment.class, true);
        }
    }
}
