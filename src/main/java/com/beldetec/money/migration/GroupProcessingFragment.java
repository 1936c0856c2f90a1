/*
 * Builds a bulk reassignment screen with two pager pages, one for filters and one for results.
 * When the user confirms, it rewrites the person, party, account, project and category columns on
 * rows that fall in the chosen date range and match the chosen filters. Each page reports its root
 * view through setPanelView, and isTrashLearned does its setup only once both views are known.
 * Moving to page 1 rebuilds a text summary of the filter. Proceed asks for confirmation, then
 * applyProcessing reads every widget from this fragment's view and runs one UPDATE, or a
 * child-then-parent pair, per checked record type.
 */
package com.beldetec.money.migration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.TabsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps no data model of its own: every filter and result value is read straight from widgets
 * found through getView(), so the page layouts must be inside this fragment's view before a
 * summary or update runs.
 */
public class GroupProcessingFragment extends TransactionSaver
        implements View.OnClickListener {
    private ViewPager mViewPager;
    /**
     * Root views reported by the filter and result pages through setPanelView; setup in
     * isTrashLearned waits until both are non-null.
     */
    private View mFilterView;
    /**
     * Built from the date pattern preference on the first summary and then reused, so a pattern
     * change made later is not seen while this fragment lives.
     */
    private SimpleDateFormat mDateFormat = null;
    /**
     * Page index that setupTabs moves the pager to before linking the tab bar.
     */
    private int mCurrentPage = 0;
    /**
     * Pager pages in order: index 0 is the filter page and index 1 the result page; onPageSelected
     * relies on this order to refresh the summary at position 1.
     */
    private final ArrayList<ActivityHost> mTabs = new ArrayList<>();
    private View mResultView = null;

    /**
     * Runs applyProcessing only after the user taps yes; tapping no just closes the dialog and
     * nothing is written. The dialog is built on the hosting activity, which must be attached when
     * proceed is clicked.
     */
    private void confirmProceed() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.really_continue)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        applyProcessing();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Writes a one-line description of the current filter into the filter_summary view. It lists
     * the checked record types, then the date range, then each entity filter that holds a valid
     * selection. Example: with only transfer and task checked, the type part reads the all label
     * followed by 'Transfer, Task. ', using each checkbox's own text.
     */
    private void updateFilterSummary() {
        // Skipped when detached or when the activity is closing, since getString and getView need
        // a live fragment.
        if (getActivity() != null && !getMainActivity().isFinishingOrDestroyed()) {
            if (mDateFormat == null) {
                // The pattern comes from the S12 preference and defaults to day/month/year with
                // 24-hour time.
                String dts = BaseActivity.getDefaultPrefs().getString("S12", "dd/MM/yyyy HH:mm");
                mDateFormat = new SimpleDateFormat(dts, AppUtils.getCurrentLocale());
            }

            CheckBox mTransaction = (CheckBox) getView().findViewById(R.id.transaction) ;
            CheckBox mTransfer = (CheckBox) getView().findViewById(R.id.transfer) ;
            CheckBox mExchange = (CheckBox) getView().findViewById(R.id.exchange) ;
            CheckBox mDeal = (CheckBox) getView().findViewById(R.id.deal) ;
            CheckBox mPurchase = (CheckBox) getView().findViewById(R.id.purchase) ;
            CheckBox mTask = (CheckBox) getView().findViewById(R.id.task) ;

            // Tracks whether a type name has been written, so a comma goes only between names.
            // Purchase is listed before deal here, and the task branch is last and need not set
            // the flag. If no type is checked, the label is followed directly by '. '.
            boolean appended = false;
            StringBuilder filterPartSummary = new StringBuilder();
            filterPartSummary.append(getString(R.string.filter_summary_for_all)).append(" ");
            if (mTransaction.isChecked()) {
                filterPartSummary.append(mTransaction.getText());
                appended = true;
            }
            if (mTransfer.isChecked()) {
                filterPartSummary.append(appended ? ", " : "");
                filterPartSummary.append(mTransfer.getText());
                appended = true;
            }
            if (mExchange.isChecked()) {
                filterPartSummary.append(appended ? ", " : "");
                filterPartSummary.append(mExchange.getText());
                appended = true;
            }
            if (mPurchase.isChecked()) {
                filterPartSummary.append(appended ? ", " : "");
                filterPartSummary.append(mPurchase.getText());
                appended = true;
            }
            if (mDeal.isChecked()) {
                filterPartSummary.append(appended ? ", " : "");
                filterPartSummary.append(mDeal.getText());
                appended = true;
            }
            if (mTask.isChecked()) {
                filterPartSummary.append(appended ? ", " : "");
                filterPartSummary.append(mTask.getText());
            }

            filterPartSummary.append(". ");
            filterPartSummary.append(getString(R.string.from_date_lbl)).append(" ");
            // An unset from date is formatted as time zero and an unset to date as the end date
            // DateTimeBox supplies. These are the same bounds the UPDATE statements use.
            filterPartSummary.append(mDateFormat.format(new Date(((DateTimeBox)getView().findViewById(R.id.from_date)).getTimeOrZero()))).append(". ");
            filterPartSummary.append(getString(R.string.to_date_lbl)).append(" ");
            filterPartSummary.append(mDateFormat.format(new Date(((DateTimeBox)getView().findViewById(R.id.to_date)).getTimeOrCurrentEndDate()))).append(". ");

            SelectBox mPerson = (SelectBox) getView().findViewById(R.id.person) ;
            SelectBox mProject = (SelectBox) getView().findViewById(R.id.project) ;
            SelectBox mParty = (SelectBox) getView().findViewById(R.id.party) ;
            SelectBox mCategory = (SelectBox) getView().findViewById(R.id.category) ;
            SelectBox mAccount = (SelectBox) getView().findViewById(R.id.account) ;

            // Only boxes holding a valid entity add a part, in the order category, party, account,
            // project, person.
            if (mCategory.hasValidEntity()) {
                filterPartSummary.append(getString(R.string.category_lbl)).append(" ");
                filterPartSummary.append(mCategory.getText()).append(". ");
            }
            if (mParty.hasValidEntity()) {
                filterPartSummary.append(getString(R.string.party_lbl)).append(" ");
                filterPartSummary.append(mParty.getText()).append(". ");
            }
            if (mAccount.hasValidEntity()) {
                filterPartSummary.append(getString(R.string.account_lbl)).append(" ");
                filterPartSummary.append(mAccount.getText()).append(". ");
            }
            if (mProject.hasValidEntity()) {
                filterPartSummary.append(getString(R.string.project_lbl)).append(" ");
                filterPartSummary.append(mProject.getText()).append(". ");
            }
            if (mPerson.hasValidEntity()) {
                filterPartSummary.append(getString(R.string.person_lbl)).append(" ");
                filterPartSummary.append(mPerson.getText()).append(". ");
            }

            ((TextView)getView().findViewById(R.id.filter_summary)).setText(filterPartSummary.toString());
        }
    }

    // Column codes: L71 person, C83 party, C75 account, C42 project, C26 category, C96 date/time.
    private void executeUpdate(SelectBox mPerson, SelectBox mProject, SelectBox mParty,
                               SelectBox mPersonResult, SelectBox mProjectResult, SelectBox mPartyResult,
                               DateTimeBox mFromDate, DateTimeBox mToDate, String tableName) {
        // Sets whichever of the person, party and project results are chosen, on rows in the date
        // range that match the person, party and project filters. isNeedUpdate places the comma
        // between SET assignments and also prevents execution when no result is chosen, since 'SET
        // WHERE' would not parse. Example: person result 5 and project result 7, with no filters
        // and no from date, give UPDATE T12 SET L71 = '5' , C42 = '7'  WHERE C96 >= '0' AND C96 <=
        // '<end>'.
        boolean isNeedUpdate = false;

        StringBuilder updateSqlSet = new StringBuilder();
        updateSqlSet.append("UPDATE ").append(tableName).append(" SET ");

        if (mPersonResult.hasValidEntity()) {
            isNeedUpdate = true;
            updateSqlSet.append("L71").append(" = '").append(mPersonResult.getEntityId()).append("' ");
        }
        if (mPartyResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C83").append(" = '").append(mPartyResult.getEntityId()).append("' ");
        }
        if (mProjectResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C42").append(" = '").append(mProjectResult.getEntityId()).append("' ");
        }

        // Both date bounds are inclusive, and each value is written as a quoted literal.
        updateSqlSet.append(" WHERE ");
        updateSqlSet.append("C96").append(" >= '").append(mFromDate.getTimeOrZero()).append("' AND ");
        updateSqlSet.append("C96").append(" <= '").append(mToDate.getTimeOrCurrentEndDate()).append("' ");

        if (mPerson.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("L71").append(" = '").append(mPerson.getEntityId()).append("' ");
        }

        if (mParty.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C83").append(" = '").append(mParty.getEntityId()).append("' ");
        }

        if (mProject.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C42").append(" = '").append(mProject.getEntityId()).append("' ");
        }

        // compileStatement followed by execute runs the UPDATE without reporting how many rows
        // changed.
        if (isNeedUpdate) {
            HandyApplication.getDatabase().getWritableDatabase().compileStatement(updateSqlSet.toString()).execute();
        }
    }

    /**
     * Same scheme as executeUpdate, for tables with account and category but no party column. It
     * sets the person, account, project and category results and filters on person, account,
     * category and project. Nothing runs when none of the four results has a selection.
     */
    private void executeUpdateWithCategory(SelectBox mPerson, SelectBox mProject, SelectBox mCategory, SelectBox mAccount,
                               SelectBox mPersonResult, SelectBox mProjectResult, SelectBox mCategoryResult, SelectBox mAccountResult,
                               DateTimeBox mFromDate, DateTimeBox mToDate, String tableName) {
        boolean isNeedUpdate = false;

        StringBuilder updateSqlSet = new StringBuilder();
        updateSqlSet.append("UPDATE ").append(tableName).append(" SET ");

        if (mPersonResult.hasValidEntity()) {
            isNeedUpdate = true;
            updateSqlSet.append("L71").append(" = '").append(mPersonResult.getEntityId()).append("' ");
        }
        if (mAccountResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C75").append(" = '").append(mAccountResult.getEntityId()).append("' ");
        }
        if (mProjectResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C42").append(" = '").append(mProjectResult.getEntityId()).append("' ");
        }
        if (mCategoryResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C26").append(" = '").append(mCategoryResult.getEntityId()).append("' ");
        }

        updateSqlSet.append(" WHERE ");
        updateSqlSet.append("C96").append(" >= '").append(mFromDate.getTimeOrZero()).append("' AND ");
        updateSqlSet.append("C96").append(" <= '").append(mToDate.getTimeOrCurrentEndDate()).append("' ");

        if (mPerson.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("L71").append(" = '").append(mPerson.getEntityId()).append("' ");
        }

        if (mAccount.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C75").append(" = '").append(mAccount.getEntityId()).append("' ");
        }

        if (mCategory.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C26").append(" = '").append(mCategory.getEntityId()).append("' ");
        }

        if (mProject.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C42").append(" = '").append(mProject.getEntityId()).append("' ");
        }

        if (isNeedUpdate) {
            HandyApplication.getDatabase().getWritableDatabase().compileStatement(updateSqlSet.toString()).execute();
        }
    }

    /**
     * Variant for tables with all five entity columns. The filter part comes from
     * appendFilterClauses, so it uses the same columns and order as the subquery update.
     */
    private void executeUpdateWithAll(SelectBox mPerson, SelectBox mProject, SelectBox mParty, SelectBox mCategory, SelectBox mAccount,
                               SelectBox mPersonResult, SelectBox mProjectResult, SelectBox mPartyResult, SelectBox mCategoryResult, SelectBox mAccountResult,
                               DateTimeBox mFromDate, DateTimeBox mToDate, String tableName) {
        boolean isNeedUpdate = false;

        StringBuilder updateSqlSet = new StringBuilder();
        updateSqlSet.append("UPDATE ").append(tableName).append(" SET ");

        if (mPersonResult.hasValidEntity()) {
            isNeedUpdate = true;
            updateSqlSet.append("L71").append(" = '").append(mPersonResult.getEntityId()).append("' ");
        }
        if (mPartyResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C83").append(" = '").append(mPartyResult.getEntityId()).append("' ");
        }
        if (mAccountResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C75").append(" = '").append(mAccountResult.getEntityId()).append("' ");
        }
        if (mProjectResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C42").append(" = '").append(mProjectResult.getEntityId()).append("' ");
        }
        if (mCategoryResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C26").append(" = '").append(mCategoryResult.getEntityId()).append("' ");
        }

        updateSqlSet.append(" WHERE ");
        updateSqlSet.append("C96").append(" >= '").append(mFromDate.getTimeOrZero()).append("' AND ");
        updateSqlSet.append("C96").append(" <= '").append(mToDate.getTimeOrCurrentEndDate()).append("' ");

        appendFilterClauses(mPerson, mProject, mParty, mCategory, mAccount, updateSqlSet);

        if (isNeedUpdate) {
            HandyApplication.getDatabase().getWritableDatabase().compileStatement(updateSqlSet.toString()).execute();
        }
    }

    /**
     * Updates child rows whose C1 is among the ids the subquery selects from subQueryTableName,
     * where a parent row must pass the date range and filters. The same filter clauses are
     * appended again after the subquery, so a child row must also match each filter on its own
     * columns. Example with project filter 3: WHERE C1 IN (SELECT id FROM <parent> WHERE C96 >=
     * ... AND C42 = '3' )  AND C42 = '3'.
     */
    private void executeUpdateFromSubquery(SelectBox mPerson, SelectBox mProject, SelectBox mParty, SelectBox mCategory, SelectBox mAccount,
                                      SelectBox mPersonResult, SelectBox mProjectResult, SelectBox mPartyResult, SelectBox mCategoryResult, SelectBox mAccountResult,
                                      DateTimeBox mFromDate, DateTimeBox mToDate, String tableName, String subQueryTableName) {
        boolean isNeedUpdate = false;

        StringBuilder updateSqlSet = new StringBuilder();
        updateSqlSet.append("UPDATE ").append(tableName).append(" SET ");

        if (mPersonResult.hasValidEntity()) {
            isNeedUpdate = true;
            updateSqlSet.append("L71").append(" = '").append(mPersonResult.getEntityId()).append("' ");
        }
        if (mPartyResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C83").append(" = '").append(mPartyResult.getEntityId()).append("' ");
        }
        if (mAccountResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C75").append(" = '").append(mAccountResult.getEntityId()).append("' ");
        }
        if (mProjectResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C42").append(" = '").append(mProjectResult.getEntityId()).append("' ");
        }
        if (mCategoryResult.hasValidEntity()) {
            updateSqlSet.append(isNeedUpdate ? ", " : "");
            isNeedUpdate = true;
            updateSqlSet.append("C26").append(" = '").append(mCategoryResult.getEntityId()).append("' ");
        }

        updateSqlSet.append(" WHERE ").append("C1").append(" IN (SELECT ").append("id").append(" FROM ").append(subQueryTableName).append(" WHERE ");
        updateSqlSet.append("C96").append(" >= '").append(mFromDate.getTimeOrZero()).append("' AND ");
        updateSqlSet.append("C96").append(" <= '").append(mToDate.getTimeOrCurrentEndDate()).append("' ");

        appendFilterClauses(mPerson, mProject, mParty, mCategory, mAccount, updateSqlSet);
        updateSqlSet.append(") ");
        appendFilterClauses(mPerson, mProject, mParty, mCategory, mAccount, updateSqlSet);

        if (isNeedUpdate) {
            HandyApplication.getDatabase().getWritableDatabase().compileStatement(updateSqlSet.toString()).execute();
        }
    }

    /**
     * Adds one AND condition per filter box holding a valid entity, in the order person, party,
     * account, category, project. With no filters it adds nothing and only the date range applies.
     * Each clause starts with AND, so the caller must already have written a WHERE condition.
     */
    private void appendFilterClauses(SelectBox mPerson, SelectBox mProject, SelectBox mParty, SelectBox mCategory, SelectBox mAccount, StringBuilder updateSqlSet) {
        if (mPerson.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("L71").append(" = '").append(mPerson.getEntityId()).append("' ");
        }

        if (mParty.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C83").append(" = '").append(mParty.getEntityId()).append("' ");
        }

        if (mAccount.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C75").append(" = '").append(mAccount.getEntityId()).append("' ");
        }

        if (mCategory.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C26").append(" = '").append(mCategory.getEntityId()).append("' ");
        }

        if (mProject.hasValidEntity()) {
            updateSqlSet.append(" AND ").append("C42").append(" = '").append(mProject.getEntityId()).append("' ");
        }
    }

    /**
     * Reads every filter, result and date widget, then runs the updates for each checked record
     * type one statement at a time on the writable database.
     */
    private void applyProcessing() {
        CheckBox mTransaction = (CheckBox) getView().findViewById(R.id.transaction) ;
        CheckBox mTransfer = (CheckBox) getView().findViewById(R.id.transfer) ;
        CheckBox mExchange = (CheckBox) getView().findViewById(R.id.exchange) ;
        CheckBox mDeal = (CheckBox) getView().findViewById(R.id.deal) ;
        CheckBox mPurchase = (CheckBox) getView().findViewById(R.id.purchase) ;
        CheckBox mTask = (CheckBox) getView().findViewById(R.id.task) ;

        SelectBox mPerson = (SelectBox) getView().findViewById(R.id.person) ;
        SelectBox mProject = (SelectBox) getView().findViewById(R.id.project) ;
        SelectBox mParty = (SelectBox) getView().findViewById(R.id.party) ;
        SelectBox mCategory = (SelectBox) getView().findViewById(R.id.category) ;
        SelectBox mAccount = (SelectBox) getView().findViewById(R.id.account) ;

        SelectBox mPersonResult = (SelectBox) getView().findViewById(R.id.person_result) ;
        SelectBox mProjectResult = (SelectBox) getView().findViewById(R.id.project_result) ;
        SelectBox mPartyResult = (SelectBox) getView().findViewById(R.id.party_result) ;
        SelectBox mCategoryResult = (SelectBox) getView().findViewById(R.id.category_result) ;
        SelectBox mAccountResult = (SelectBox) getView().findViewById(R.id.account_result) ;

        DateTimeBox mFromDate = (DateTimeBox) getView().findViewById(R.id.from_date) ;
        DateTimeBox mToDate = (DateTimeBox) getView().findViewById(R.id.to_date) ;

        // When editing is blocked, this returns before any write and before the success message.
        if (getMainActivity().isEditingBlocked()) {
            getMainActivity().notifyEditingBlocked();
            return;
        }

        // When no result box holds a selection, no table is touched, yet the success message below
        // is still shown.
        boolean isResultValid = mPersonResult.hasValidEntity() || mProjectResult.hasValidEntity()
                || mPartyResult.hasValidEntity() || mCategoryResult.hasValidEntity()
                || mAccountResult.hasValidEntity();
        if (isResultValid) {
            if (mTransaction.isChecked()) {
                // The child table is updated before its parent table. The subquery picks parents
                // by their current column values, so it must run before the parents take the
                // result values, or a filter and result on the same column would match no child.
                executeUpdateFromSubquery(mPerson, mProject, mParty, mCategory, mAccount, mPersonResult, mProjectResult, mPartyResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T36", "T14");
                executeUpdateWithAll(mPerson, mProject, mParty, mCategory, mAccount, mPersonResult, mProjectResult, mPartyResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T14");
            }

            // Same child-before-parent order as above, with T37 as the child of T9.
            if (mDeal.isChecked()) {
                executeUpdateFromSubquery(mPerson, mProject, mParty, mCategory, mAccount, mPersonResult, mProjectResult, mPartyResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T37", "T9");
                executeUpdateWithAll(mPerson, mProject, mParty, mCategory, mAccount, mPersonResult, mProjectResult, mPartyResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T9");
            }

            // Purchases get only a direct update here, with no child table.
            if (mPurchase.isChecked()) {
                executeUpdateWithAll(mPerson, mProject, mParty, mCategory, mAccount, mPersonResult, mProjectResult, mPartyResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T10");
            }

            // Transfers and exchanges use the category variant, so a party filter or party result
            // has no effect on them.
            if (mTransfer.isChecked()) {
                executeUpdateWithCategory(mPerson, mProject, mCategory, mAccount, mPersonResult, mProjectResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T18");
            }

            if (mExchange.isChecked()) {
                executeUpdateWithCategory(mPerson, mProject, mCategory, mAccount, mPersonResult, mProjectResult, mCategoryResult, mAccountResult, mFromDate, mToDate, "T19");
            }

            // Tasks use the narrowest variant, covering only person, party and project, so
            // category and account choices are ignored.
            if (mTask.isChecked()) {
                executeUpdate(mPerson, mProject, mParty, mPersonResult, mProjectResult, mPartyResult, mFromDate, mToDate, "T12");
            }
        }

        showMessage(getString(R.string.done_successfully));
    }

    /**
     * Links the activity's TabLayout to this pager on every resume and each time the fragment is
     * shown again. A bar set to INVISIBLE stays that way; any other state becomes VISIBLE. The old
     * tab-selected listener is cleared and the pager's current item is set before
     * setupWithViewPager links them.
     */
    private void setupTabs(View rootView) {
        TabLayout mTabs = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        if (mTabs.getVisibility() != View.INVISIBLE) mTabs.setVisibility(View.VISIBLE);
        mTabs.setOnTabSelectedListener(null);
        mViewPager.setCurrentItem(mCurrentPage);
        mTabs.setupWithViewPager(mViewPager);

        mTabs.setSelectedTabIndicatorColor(AppUtils.getThemeColor(getMainActivity(), R.attr.handyTabIndicatorColor));
    }

    /**
     * Does nothing until both page views are known. It then wires the proceed button to onClick,
     * checks all six record types, and hides the person boxes unless the B42 preference is true.
     * It sets the range from the end of the year twenty years back to the end of the current year.
     * Each setPanelView call, including the one ResultFragment makes on every resume, repeats this
     * and resets the form to these defaults.
     */
    public void isTrashLearned() {
        if (mFilterView == null || mResultView == null) return;

        View rootView = getView();

        rootView.findViewById(R.id.button_proceed).setOnClickListener(this);

        ((CheckBox)rootView.findViewById(R.id.transaction)).setChecked(true);
        ((CheckBox)rootView.findViewById(R.id.transfer)).setChecked(true);
        ((CheckBox)rootView.findViewById(R.id.exchange)).setChecked(true);
        ((CheckBox)rootView.findViewById(R.id.deal)).setChecked(true);
        ((CheckBox)rootView.findViewById(R.id.purchase)).setChecked(true);
        ((CheckBox)rootView.findViewById(R.id.task)).setChecked(true);

        BaseActivity.getDefaultPrefs();
        if (!BaseActivity.getDefaultPrefs().getBoolean("B42", false))
        {
            rootView.findViewById(R.id.person_filter_box).setVisibility(View.GONE);
            rootView.findViewById(R.id.person_result_box).setVisibility(View.GONE);
        }

        ((DateTimeBox)rootView.findViewById(R.id.from_date)).setTimeAndRefresh(AppUtils.addYearsToMillis(AppUtils.endOfYear(System.currentTimeMillis()), -20));
        ((DateTimeBox)rootView.findViewById(R.id.to_date)).setTimeAndRefresh(AppUtils.endOfYear(System.currentTimeMillis()));
    }

    /**
     * Stores a page's root view in the slot chosen by filterView; a later report for the same slot
     * replaces the earlier one.
     */
    public void setPanelView(boolean filterView, View panelView) {
        if (filterView) mFilterView = panelView;
        else mResultView = panelView;
        isTrashLearned();
    }

    /**
     * The pages call this on visibility changes; it takes no action.
     */
    public void onVisibilityChanged(boolean filterView, boolean visible) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        // Haptic feedback is given for every click before dispatch by id; only the proceed button
        // is handled.
        getMainActivity().hapticFeedback(view);

        switch (view.getId()) {
            case R.id.button_proceed:
                confirmProceed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the activity keeps its own menu, the menu is left alone; otherwise it is cleared so
        // this screen shows no items.
        if (getMainActivity().keepsActivityMenu()) return;
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_processing, container, false);

        // Fresh filter and result pages are created each time the view is built. Each is linked
        // back to this fragment and has its own tabs hidden before being handed to the
        // TabsAdapter.
        GroupProcessingFilterFragment filterFragment = new GroupProcessingFilterFragment();
        filterFragment.setGroupProcessing(this);
        filterFragment.setTabsHidden();
        ResultFragment resultFragment = new ResultFragment();
        resultFragment.setParent(this);
        resultFragment.setTabsHidden();

        // Cleared first because onCreateView runs again whenever the view is recreated, and pages
        // from the old view must not remain.
        mTabs.clear();
        mTabs.add(filterFragment);
        mTabs.add(resultFragment);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        TabsAdapter tabsAdapter = new TabsAdapter(this, getChildFragmentManager(), mTabs);
        mViewPager.setAdapter(tabsAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) { }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            public void onPageSelected(int position) {
                // Position 1 is the result page, so the summary is rebuilt from the filter widgets
                // each time the user moves to it.
                if (position == 1) updateFilterSummary();
            }
        });

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs are linked again only when the fragment is shown, still added and has an activity.
        if (!hidden && isAdded() && getMainActivity() != null) setupTabs(getView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupTabs(getView());
    }

    @Override
    public String getAppName() {
        return getString(R.string.group_processing_title);
    }

    @Override
    public int getPosition() {
        // Returns the title string resource id as this screen's position value, the same id
        // getAppName resolves.
        return R.string.group_processing_title;
    }
}
