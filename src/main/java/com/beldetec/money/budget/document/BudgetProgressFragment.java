/*
 * Shows the progress of one budget as a vertical list of rows. A budget id from the fragment
 * arguments drives a report query, and the first result row fills the header and feeds a
 * BudgetCard built with the home dashboard fragment. The card's computed items are inflated into
 * row views, and its holder views are appended after them. Seven display flags are read from the
 * default preferences when the fragment is constructed and copied onto the card before it loads
 * its rows. Each flag can be flipped from the options menu, which saves the new value and rebuilds
 * the list in place.
 */
package com.beldetec.money.budget.document;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.dashboard.cards.BudgetCard;
import com.beldetec.money.dashboard.cards.DashboardCard;
import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.util.AppUtils;

public class BudgetProgressFragment extends BaseFragment {

    /**
     * Display flags handed to the card on every rebuild. The constructor overwrites these initial
     * values with preference reads whose defaults are the same, so a fresh install behaves as
     * declared here.
     */
    private Boolean showNonCategories      = false;
    private Boolean includeNonCategories   = true;
    private Boolean showPercent            = false;
    private Boolean showProgress           = true;
    private Boolean showPace               = false;
    private Boolean amountInOneLine        = true;
    private Boolean showExceeding          = true;

    public BudgetProgressFragment() {
        // Reading in the constructor means every new instance starts from the values last saved by
        // onOptionsItemSelected under the same keys, without using the arguments bundle.
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();

        showNonCategories   = prefs.getBoolean("B50", false);
        includeNonCategories= prefs.getBoolean("B51", true);
        showPercent         = prefs.getBoolean("B52", false);
        showProgress        = prefs.getBoolean("B53", true);
        showPace            = prefs.getBoolean("B54", false);
        amountInOneLine     = prefs.getBoolean("B55", true);
        showExceeding       = prefs.getBoolean("I59", true);
    }

    /**
     * Rebuilds the whole content list. It runs from onCreateView and again after every menu
     * toggle. With a budget id of 0, a missing id or an empty result, the list is left empty and
     * the header texts are not touched.
     */
    private void populateBudget(View view) {
        LinearLayout listView           = (LinearLayout) view.findViewById(R.id.content);
        // Without this, each toggle would append a second copy of every row to the list.
        listView.removeAllViews();
        // getArguments() must not be null here; a missing key yields 0, which skips the query
        // entirely.
        long budgetId = getArguments().getLong("B1", 0);

        if (budgetId > 0) {
            SQLiteDatabase db           = HandyApplication.getDatabase().getReadableDatabase();
            String query                = ReportQueries.selectTransactions(0, 0, budgetId);
            Cursor cr                   = db.rawQuery(query, new String[]{});

            if (cr != null) {
                // Only the first result row is read, and the cursor is closed below whether or not
                // a row was found.
                if (cr.getCount() > 0) {
                    // A new cursor sits before the first row, so this single step lands on row 0.
                    cr.moveToNext();
                    // The home fragment formats the title and subtitle from the cursor and is also
                    // passed into the BudgetCard.
                    DashboardFragment home    = getMainActivity().getHomeFragment();
                    TextView header             = (TextView) view.findViewById(R.id.title);
                    TextView overview           = (TextView) view.findViewById(R.id.details);
                    String title    = home.getTitle(cr);
                    String startDate= home.getSubtitle(cr);

                    header.setText(title);
                    overview.setText(startDate);

                    // getColumnIndex returns -1 for a column the query does not select, and the
                    // getter then fails, so the query must supply every column named here.
                    long amount     = cr.getLong(cr.getColumnIndex("C96"));
                    long budgetedAmount = cr.getLong(cr.getColumnIndex("C98"));
                    long categoryId = cr.getLong(cr.getColumnIndex("C42"));
                    String categoryName  = cr.getString(cr.getColumnIndex("C45"));
                    long currencyId     = cr.getLong(cr.getColumnIndex("L71"));
                    String currencyCode = cr.getString(cr.getColumnIndex("M7"));
                    long budgetCategoryId = cr.getLong(cr.getColumnIndex("C46"));
                    long budgetPlan = cr.getLong(cr.getColumnIndex("C75"));
                    String memo     = cr.getString(cr.getColumnIndex("C76"));

                    BudgetCard card = new BudgetCard(home, title, startDate, String.valueOf(budgetId),
                            categoryId, categoryName, amount, budgetedAmount, currencyId,
                            currencyCode, budgetCategoryId, budgetPlan, memo);
                    // The flags are set before loadRows is called; loadRows fills card.items and
                    // card.holders, which the loops below render.
                    card.amountInOneLine = amountInOneLine;
                    card.showPace        = showPace;
                    card.showProgress    = showProgress;
                    card.showPercents    = showPercent;
                    card.includeNonCategories= includeNonCategories;
                    card.showNonCategories   = showNonCategories;
                    card.showExceeding   = showExceeding;
                    card.loadRows();

                    // Each item becomes one freshly inflated row. The row's children are addressed
                    // by position: 0 is the main text, 1 the value, 2 the detail, and 4 the click
                    // target; child 3 is left as the layout defines it.
                    for (int i = 0; i < card.items.size(); i++) {
                        RelativeLayout row = (RelativeLayout) getLayoutInflater(null).inflate(R.layout.dashboard_card_visible_row, null);
                        DashboardCard.CardItem item = card.items.get(i);

                        TextView mainText = (TextView) row.getChildAt(0);
                        // Clears any drawable and padding the layout declares, so only items that
                        // have an avatar show one.
                        mainText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        mainText.setCompoundDrawablePadding(0);

                        // A title takes precedence over plain text. An avatar is drawn only next
                        // to a title, with 4 dp of padding converted to pixels.
                        if (item.title != null) {
                            mainText.setText(item.title);

                            if (item.avatar != null) {
                                mainText.setCompoundDrawablesWithIntrinsicBounds(item.avatar, null, null, null);
                                mainText.setCompoundDrawablePadding(AppUtils.dpToPx(4));
                            }
                        } else {
                            mainText.setText(item.text);
                        }
                        // Absent value and detail views are set to GONE rather than INVISIBLE, so
                        // they take up no space in the row.
                        if (item.value != null) {
                            ((TextView) row.getChildAt(1)).setText(item.value);
                            row.getChildAt(1).setVisibility(View.VISIBLE);
                        } else {
                            row.getChildAt(1).setVisibility(View.GONE);
                        }
                        if (item.detail != null) {
                            ((TextView) row.getChildAt(2)).setText(item.detail);
                            row.getChildAt(2).setVisibility(View.VISIBLE);
                        } else {
                            row.getChildAt(2).setVisibility(View.GONE);
                        }
                        // For a clickable item, the click target is shown and the value view loses
                        // its ALIGN_PARENT_END rule, leaving its position to the layout's other
                        // rules. Otherwise the value is pinned to the parent end and the target is
                        // hidden.
                        if (item.clickListener != null) {
                            row.getChildAt(4).setOnClickListener(item.clickListener);
                            row.getChildAt(4).setVisibility(View.VISIBLE);
                            ((RelativeLayout.LayoutParams) row.getChildAt(1).getLayoutParams())
                                    .removeRule(RelativeLayout.ALIGN_PARENT_END);
                        } else {
                            ((RelativeLayout.LayoutParams) row.getChildAt(1).getLayoutParams())
                                    .addRule(RelativeLayout.ALIGN_PARENT_END);
                            row.getChildAt(4).setVisibility(View.GONE);
                        }
                        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.budget_progress_visible_box);

                        // The null check comes first so unboxing cannot throw. Only a positive
                        // colour shows the bar; for example, a barColor of 0 or any negative value
                        // hides it.
                        if (item.barColor != null && item.barColor > 0) {
                            progressBar.setVisibility(View.VISIBLE);
                            card.showBudgetProgress(progressBar, item.barColor, item.backgroundColor, item.textColor);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                        listView.addView(row);
                    }
                    // Holder views go after all item rows, in the card's holder order.
                    for (DashboardCard.CardRow holder : card.holders) {
                        listView.addView(holder.view);
                    }
                }
                cr.close();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu is also requested in onActivityCreated; both calls set the same flag.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes whatever items the menu already holds, so only this fragment's entries remain.
        menu.clear();
        inflater.inflate(R.menu.budget_progress, menu);

        // Each title names the action a tap would take. For example, when showPercent is true the
        // item reads as an offer to show amounts.
        menu.findItem(R.id.budget_show_percent).setTitle(showPercent ? R.string.popup_show_amounts : R.string.popup_show_percents);
        menu.findItem(R.id.budget_show_exceeding).setTitle(showExceeding ? R.string.popup_hide_exceeding : R.string.popup_show_exceeding);
        menu.findItem(R.id.budget_show_progress).setTitle(showProgress ? R.string.popup_hide_progress : R.string.popup_show_progress);
        menu.findItem(R.id.budget_include_non_categories).setTitle(includeNonCategories ? R.string.popup_budget_include_only_plan : R.string.popup_budget_include_non_categories);
        menu.findItem(R.id.show_non_categories).setTitle(showNonCategories ? R.string.popup_budget_show_only_plan : R.string.popup_budget_show_non_categories);
        menu.findItem(R.id.budget_show_pace).setTitle(showPace ? R.string.popup_hide_pace : R.string.popup_show_pace);
        menu.findItem(R.id.budget_amount_in_one_line).setTitle(amountInOneLine ? R.string.popup_amount_in_two_lines : R.string.popup_amount_in_one_line);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view                   = inflater.inflate(R.layout.fragment_budget_progress, container, false);

        populateBudget(view);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        performHaptic(null);
        SharedPreferences prefs    = BaseActivity.getDefaultPrefs();

        // Each branch flips one flag, relabels the tapped item to the opposite action, and saves
        // the flag under the key the constructor reads. It then rebuilds from getView(). Only this
        // branch returns at once; the others reach the final return true, and unknown ids go to
        // the superclass.
        if (item.getItemId() == R.id.budget_show_percent) {
            showPercent                  = !showPercent;
            item.setTitle(showPercent ? R.string.popup_show_amounts : R.string.popup_show_percents);
            // apply() writes in the background. The rebuild reads the field, not the preferences,
            // so it does not wait for the write.
            prefs.edit().putBoolean("B52", showPercent).apply();

            populateBudget(getView());
            return true;
        } else if (item.getItemId() == R.id.budget_show_progress) {
            showProgress = !showProgress;
            item.setTitle(showProgress ? R.string.popup_hide_progress : R.string.popup_show_progress);
            prefs.edit().putBoolean("B53", showProgress).apply();

            populateBudget(getView());
        } else if (item.getItemId() == R.id.budget_show_exceeding) {
            showExceeding = !showExceeding;
            item.setTitle(showExceeding ? R.string.popup_hide_exceeding : R.string.popup_show_exceeding);
            prefs.edit().putBoolean("I59", showExceeding).apply();

            populateBudget(getView());
        } else if (item.getItemId() == R.id.budget_include_non_categories) {
            includeNonCategories         = !includeNonCategories;
            item.setTitle(includeNonCategories ? R.string.popup_budget_include_only_plan : R.string.popup_budget_include_non_categories);
            prefs.edit().putBoolean("B51", includeNonCategories).apply();

            populateBudget(getView());
        } else if (item.getItemId() == R.id.show_non_categories) {
            showNonCategories = !showNonCategories;
            item.setTitle(showNonCategories ? R.string.popup_budget_show_only_plan : R.string.popup_budget_show_non_categories);
            prefs.edit().putBoolean("B50", showNonCategories).apply();

            populateBudget(getView());
        } else if (item.getItemId() == R.id.budget_show_pace) {
            showPace                   = !showPace;
            item.setTitle(showPace ? R.string.popup_hide_pace : R.string.popup_show_pace);
            prefs.edit().putBoolean("B54", showPace).apply();

            populateBudget(getView());
        } else if (item.getItemId() == R.id.budget_amount_in_one_line) {
            amountInOneLine               = !amountInOneLine;
            item.setTitle(amountInOneLine ? R.string.popup_amount_in_two_lines : R.string.popup_amount_in_one_line);
            prefs.edit().putBoolean("B55", amountInOneLine).apply();

            populateBudget(getView());
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public String getAppName() {
        return getString(R.string.popup_budget_progress);
    }

    @Override
    public int getPosition() {
        // Returns the same string resource id that getAppName resolves, not a list index.
        return R.string.popup_budget_progress;
    }
}
