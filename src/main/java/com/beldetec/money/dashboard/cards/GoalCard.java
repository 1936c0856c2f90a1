/*
 * Builds the goals dashboard card from one SQL query that returns each goal's balance per
 * currency. refresh runs loadGoals, which clears the inherited items and holders lists and groups
 * the query rows by goal id. For each goal it adds a progress row to holders and adds to running
 * totals, the nearest deadline and the amount still needed for it. After the loop it appends three
 * summary CardItems: the upcoming deadline, the suggested saving per day or per month, and overall
 * progress against the summed targets. Menu choices flip the progress and percent flags, save them
 * to preferences and mark the card changed to the host.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountEditorFragment;
import static com.beldetec.money.catalog.account.AccountType.CurrentUser;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.journal.list.JournalListFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Dashboard card showing savings-goal progress: one row per goal with a progress
 * bar and "saved/remaining" label. Also shows the upcoming deadline and the
 * suggested daily/monthly saving required to reach the goal on time. Balances of
 * foreign-currency goals are converted to the main currency for the deadline
 * estimate and target progress, and to the goal's own currency for display.
 */
public class GoalCard extends DashboardCard {
    /**
     * Read lazily from preference B24 by isProgressShown; null means not read yet, and a menu
     * toggle overwrites it in memory and in preferences.
     */
    private Boolean showProgress;
    /**
     * Read lazily from preference B25 by isPercentShown, with the same null-means-unread rule as
     * showProgress.
     */
    private Boolean showPercent;
    
    public GoalCard(DashboardFragment parent) {
        super(parent, parent.getString(R.string.dash_card_title_goals), R.drawable.card_goal);
    }
    
    /**
     * Static so the id can be obtained without building a card; getCardId returns the same value.
     */
    public static String getStaticCardId(){
        return "G18";
    }

    @Override
    public void refresh() {
        // Covers failures that happen before loadGoals reaches its own try block, such as the
        // query itself; errors inside that block are shown as a toast instead.
        try {
            
            loadGoals();
            
        } catch (Exception e) {
            reportError(e);
            
        }       
    }
    
    /**
     * One balance row of a goal, per currency.
     */
    public static class GoalRecord{
        /**
         * Key that groups rows in loadGoals; comes from column C75.
         */
        public long goalId;
        public String groupName;
        public String parentName;
        public long itemId;
        public long currencyId;
        /**
         * Balance in cents, turned into a BigDecimal with MoneyFormat.fromCents.
         */
        public long amount;
        /**
         * Kept as text and parsed with MoneyFormat.parseAmountOrZero each time it is used.
         */
        public String targetAmount;
        /**
         * Deadline in epoch milliseconds; 0 or less is not counted toward the upcoming deadline.
         */
        public long deadline;
    
    }

    private void loadGoals() {
        items.clear();
        holders.clear();
        // The month start splits the query: T22 gives the base before it and T23 adds movements
        // from it on. It is computed once so both branches use the same instant.
        Long startTime = AppUtils.startOfMonth(System.currentTimeMillis());
        String startTimeTxt = String.valueOf(startTime);

        // These codes fill the IN list of the T23 branch: movements whose C74 is in the list count
        // as positive, all others are negated.
        String positiveBalances = TransactionDirection.getBalanceSqlCodes();
        String startTimeTxt2 = String.valueOf(startTime);
        
        String currentUserCode = CurrentUser.getCode();

        // The inner UNION ALL sums, for each (C75, C46) pair, the T22 rows at the latest L4 before
        // the month start plus the signed T23 movements since it. The outer query joins names,
        // keeps only T2 rows with L40 '1' owned by the current user, and drops pairs whose sum is
        // zero.
        String sql = "SELECT v.C8 AS C47,v.id AS C46,u.C8 AS C76,u.C46 AS L82,uc.C8 AS L83,u.M4 AS M4,u.M3 AS M3,u.L45 AS L45,u.id AS C75,u. L43 AS C77,u.L41 AS L41,SUM(L10 ) AS  L10 " +
                "FROM (" +
                "SELECT x.C75, x.C46, SUM(x.L10) AS L10 FROM T22 x " +
                "WHERE x.L4 = (SELECT MAX(c.L4) FROM T22 c WHERE c.C75 = x.C75 AND c.L4 <'"
                + startTimeTxt + "' AND c.C46 = x.C46) " +
                "GROUP BY x.C75, x.C46 UNION ALL SELECT x.C75, x.C46, SUM(CAST(CASE WHEN x.C74 IN (" + positiveBalances + ") THEN CAST(x.L10 AS REAL) ELSE CAST(-x.L10 AS REAL) END AS REAL )) AS L10 FROM T23 x " +
                "WHERE x.L4 >= '" + startTimeTxt2 + "' " +
                "GROUP BY x.C75, x.C46 " +
                ") AS b LEFT JOIN T4 v ON b.C46 = v.id " +
                "LEFT JOIN T2 u ON b.C75 = u.id " +
                "LEFT JOIN T4 uc ON u.C46 = uc.id " +
                "WHERE u.L40 = '1' AND u.L20 = '" + currentUserCode + "'  " +
                "GROUP BY C76, L45, M4, M3, C75, C77, L41, C47 " +
                "HAVING SUM(b.L10) <> 0 " +
                "ORDER BY C76, C47";
        
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[]{});
            
        // Date pattern from preference S11, defaulting to dd/MM/yyyy; it is used for the row
        // deadlines and for the upcoming-deadline text.
        String dateFormatPattern = BaseActivity.getDefaultPrefs().getString("S11", "dd/MM/yyyy");
        
        //date formatter
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, AppUtils.getCurrentLocale());
        
        // Main currency id from preference K6 (default 0); every cross-goal total is converted
        // into this currency.
        long mainCurrId = host.getMainActivity().getAppPrefs().getLong("K6", 0);
        // Used as the currency label for amounts shown in the main currency.
        String curName = BaseFragment.getAccountKey(host.getMainActivity());
        
        int padding = AppUtils.dpToPx(8);

        // Returning here leaves items and holders empty, so the card shows nothing.
        if (cursor == null) {
            return;
        }

        BigDecimal totalTarget = BigDecimal.ZERO;
        BigDecimal totalSavings = BigDecimal.ZERO;
        BigDecimal amountLeft = BigDecimal.ZERO;
        BigDecimal monthlyRate = BigDecimal.ZERO;
        long deadline = 0;
        long foundDeadline = 0;
        long maxDeadline = 0;

        try {
            
            // An empty result returns early as well; the finally block still closes the cursor.
            if (cursor.getCount() <= 0) {
                return;
            }
                
            String groupName;
            String parentGroupName;
            String targetAmount; 
            long savingsItemId;
            long currencyId;
            long itemId;

            long amount;

            // LongSparseArray keeps its keys sorted, so goals are processed in ascending goal id
            // order, not in the SQL ORDER BY order.
            LongSparseArray<ArrayList<GoalRecord>> map = new LongSparseArray<>();
            
            while (cursor.moveToNext()){
                
                GoalRecord rec = new GoalRecord();
                
                rec.groupName = cursor.getString(cursor.getColumnIndex("C76"));
                rec.parentName = cursor.getString(cursor.getColumnIndex("L83"));
                rec.itemId = cursor.getLong(cursor.getColumnIndex("C46"));
                rec.currencyId = cursor.getLong(cursor.getColumnIndex("L82"));
                rec.amount = cursor.getLong(cursor.getColumnIndex("L10"));
                rec.targetAmount= cursor.getString(cursor.getColumnIndex("M3")); 
                rec.deadline = cursor.getLong(cursor.getColumnIndex("M4"));
                rec.goalId = cursor.getLong(cursor.getColumnIndex("C75"));
                
                if(map.get(rec.goalId)==null){
                    ArrayList<GoalRecord> aL = new ArrayList<GoalCard.GoalRecord>();
                    map.put(rec.goalId, aL);
                    aL.add(rec);
                }else{
                    map.get(rec.goalId).add(rec);
                }
            }
            
            for(int i=0; i<map.size(); i++){
                ArrayList<GoalRecord> recArrLst = map.valueAt(i);
                // Goal-level values come from the first record, because every record of a goal is
                // built from the same joined T2 row.
                GoalRecord record = recArrLst.get(0);
                
                groupName = record.groupName;
                parentGroupName = record.parentName;
                targetAmount = record.targetAmount; 
                deadline = record.deadline;
                savingsItemId = record.goalId;
                currencyId = record.currencyId;
                
                BigDecimal totalBalance = BigDecimal.ZERO;
                
                // Each balance is converted twice: into the main currency for totalSavings, which
                // spans all goals, and into the goal's currency for totalBalance, which drives
                // this row. For example, 100 held in the main currency for a goal in another
                // currency adds 100 to totalSavings and the converted amount to totalBalance.
                for(int c=0; c<recArrLst.size(); c++){
                    
                    itemId = recArrLst.get(c).itemId;
                    amount = recArrLst.get(c).amount;
                    
                    BigDecimal balance = MoneyFormat.fromCents(amount);
                    
                    //convert to main currency
                    if(itemId!=mainCurrId){
                        
                        totalSavings = totalSavings.add(host.convertAmount(System.currentTimeMillis(), balance, itemId, mainCurrId, null, null));

                    }else{
                        
                        totalSavings = totalSavings.add(balance);

                    }

                    //convert to goal currency
                    if(itemId!=currencyId){
                        
                        totalBalance = totalBalance.add(host.convertAmount(System.currentTimeMillis(), balance, itemId, currencyId, null, null));

                    }else{
                        
                        totalBalance = totalBalance.add(balance);

                    }
                }
                
                BigDecimal targetAmountD = MoneyFormat.parseAmountOrZero(targetAmount);
                long targetAmountCurrId;
                String targetCurName;
                
                //handle default currencies
                if(parentGroupName==null || "".equals(parentGroupName.trim()) || currencyId==0){
                    
                    targetCurName = curName;
                    targetAmountCurrId = mainCurrId;
                    
                }else{

                    targetAmountCurrId = currencyId;
                    targetCurName = parentGroupName;
                }

                //convert target to main currency
                if(targetAmountCurrId != mainCurrId){
                    totalTarget = totalTarget.add(host.convertAmount(System.currentTimeMillis(), MoneyFormat.parseAmountOrZero(targetAmount), targetAmountCurrId, mainCurrId, null, null));
                }else{
                    totalTarget = totalTarget.add(MoneyFormat.parseAmountOrZero(targetAmount));
                }
                
                BigDecimal percent = BigDecimal.ZERO;
                // A zero target leaves percent at 0, because BigDecimal.divide by zero throws
                // ArithmeticException.
                if(BigDecimal.ZERO.compareTo(targetAmountD)!=0) {
                    
                    // Example: balance 250 against target 1000 gives 0.25000, times 100 is
                    // 25.00000, so purePercents is 25.
                    percent = totalBalance.divide(targetAmountD, 5, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
                    
                }
                
                //percent calculation
                int purePercents = percent.intValue();
                // Only the bar value is capped: 1200 of 1000 gives 120, so the bar shows 100 while
                // percent stays 120.
                if(purePercents > 100) purePercents = 100;
                
                //amount display
                String amountTxt;
                
                BigDecimal theLeftD = targetAmountD.subtract(totalBalance);
                
                // An over-funded goal counts 0 remaining instead of a negative amount.
                if(theLeftD.compareTo(BigDecimal.ZERO)<0) {
                    theLeftD = BigDecimal.ZERO;
                }
                
                // The text uses the uncapped percent, so an over-funded goal reads above 100%.
                if(isPercentShown()){
                    amountTxt = MoneyFormat.formatMoneyAmount(percent)+"%";
                }else{
                    amountTxt = MoneyFormat.formatMoneyAmount(totalBalance) + "/" + MoneyFormat.formatMoneyAmount(theLeftD);
                }
                
                //aggregate for the next deadline
                if(deadline > 0 && (deadline <= foundDeadline || foundDeadline==0)){

                    if(deadline < foundDeadline || foundDeadline==0){
                        amountLeft = BigDecimal.ZERO;
                    }

                    amountLeft = amountLeft.add(host.convertAmount(System.currentTimeMillis(), theLeftD, targetAmountCurrId, mainCurrId, null, null));
                    
                    monthlyRate = monthlyRate.add(amountLeft);

                    foundDeadline = deadline;
                }else{
                    
                    //aggregate the remaining amounts of all other goals
                    monthlyRate = monthlyRate.add(host.convertAmount(System.currentTimeMillis(), theLeftD, targetAmountCurrId, mainCurrId, null, null));

                }
                
                if(deadline > maxDeadline) {
                    maxDeadline = deadline;
                }

                //build the view
                LayoutInflater inflater = LayoutInflater.from(host.getMainActivity());
                
                // Inflated with no parent; the card adds it later through the CardRow in holders.
                View view = inflater.inflate(R.layout.dashboard_card_progress_row, null);
                
                TextView leftPart = (TextView) view.findViewById(R.id.left_part);
                TextView rightPart = (TextView) view.findViewById(R.id.right_part);
                
                rightPart.setText(amountTxt);

                // Copied into final locals so the long-click listener can capture them.
                final String label = groupName;
                final long goalId = savingsItemId;
                
                leftPart.setText(label + " (" + MoneyFormat.formatMoneyAmount(targetAmountD) + " " + targetCurName  + ")");

                //progress setting
                if(isProgressShown()){
                    
                    // The bar gets the capped percent together with the red and green budget
                    // colors.
                    showBudgetProgress((ProgressBar) view.findViewById(R.id.budget_progress), purePercents, R.color.budget_start_red, R.color.budget_start_green);
                }else{
                    view.findViewById(R.id.budget_progress).setVisibility(View.GONE);
                }
                
                TextView deadlineTxt = (TextView) view.findViewById(R.id.details);
                
                deadlineTxt.setVisibility(View.VISIBLE);
                
                deadlineTxt.setText(host.getString(R.string.deadline_lbl) + " " + dateFormat.format(new Date(deadline)));
                deadlineTxt.setPadding(0, 0, padding, padding);
                
                //opens the goal's report for the last twelve months
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    
                    @Override
                    public boolean onLongClick(View arg0) {
                        // position is the end of the current month and targetId lies twelve months
                        // earlier, so the pair marks the report window; count carries the goal id
                        // and uuid carries its label.
                        MoneyRecord rec = new MoneyRecord();
                        rec.count = goalId;
                        rec.uuid = label;
                        
                        long now = System.currentTimeMillis();
                        
                        rec.position = AppUtils.endOfMonth(now);
                        rec.targetId = AppUtils.addMonthsToMillis(rec.position, -12);
                        rec.isHidden = true; 
                        host.getMainActivity().openFragment(JournalListFragment.class, true, rec);

                        return true;
                    }
                });

                CardRow row = new CardRow(view);
                holders.add(row);
                
                // Only the first goal row gets triple top padding, which separates it from the
                // card header.
                if(holders.size()==1){
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop()*3, view.getPaddingRight(), view.getPaddingBottom());
                }
            }
            
            CardItem item = new CardItem();
            item.text = host.getString(R.string.upcoming_deadline_lbl);
            
            // Computed before the check below; when a deadline exists it is the value shown in the
            // text and used as the divisor for the suggestion.
            long daysToDeadline = AppUtils.daysUntil(foundDeadline);
            
            String deadlineTxt = host.getString(R.string.none);
            
            String perPeriod = null;
            if(foundDeadline>0){
                String period;
                
                // Deadlines more than 61 days away switch to months. For example, 45 days shows
                // "45" days left and a per-day rate, while 120 days uses the month count from
                // AppUtils.monthsFromNow and a per-month rate.
                if(daysToDeadline > 61){
                    daysToDeadline = AppUtils.monthsFromNow(foundDeadline);
                    perPeriod = host.getString(R.string.per_month_txt);
                    period = host.getString(R.string.months_left_txt);
                }else {
                    perPeriod = host.getString(R.string.per_day_txt);
                    period = host.getString(R.string.days_left_txt);
                }
                
                deadlineTxt = dateFormat.format(foundDeadline) + " (" + daysToDeadline + " " + period + ")"; 
            }

            item.value = AppUtils.fromHtml(deadlineTxt);
            items.add(item);
            
            //suggested amount to save
            String suggestedAmountTxt;
            // amountLeft, in the main currency, is split evenly over the days or months left, to 3
            // decimals. A count of zero or less leaves the text empty, which also avoids dividing
            // by zero.
            if(daysToDeadline > 0){
                suggestedAmountTxt = MoneyFormat.formatMoneyAmount(amountLeft.divide(BigDecimal.valueOf(daysToDeadline), 3, RoundingMode.HALF_UP)) + " " + curName  + " " + perPeriod;
            }else{
                suggestedAmountTxt = "";
            }
            
            item = new CardItem();
            item.text = host.getString(R.string.suggested_saving_lbl);
            item.value = AppUtils.fromHtml(suggestedAmountTxt);
            items.add(item);
            
            // Summary item for overall progress: title is the summed target in the main currency,
            // and barColor holds the progress percent (0 when hidden).
            item = new CardItem();
            item.backgroundColor = R.color.budget_start_red;
            item.textColor = R.color.budget_start_green;
            item.barColor = 0;
            item.title = AppUtils.fromHtml(MoneyFormat.formatMoneyAmount(totalTarget));
            
            if(isProgressShown() && BigDecimal.ZERO.compareTo(totalTarget)<0){
                
                // Example: 1500 saved against 1000 targeted gives 150; the text shows 150% and
                // then the bar is capped at 100.
                item.barColor = totalSavings.divide(totalTarget, 5, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).intValue();
                item.value = AppUtils.fromHtml(item.barColor + "%");
                
                if(item.barColor > 100) item.barColor = 100;
               
            }
            
            // In amounts mode this replaces the percent text. Unlike the per-goal rows, remains is
            // not clamped, so it goes negative when savings exceed the targets.
            if(!isPercentShown()){
                BigDecimal remains = totalTarget.subtract(totalSavings);
                item.value = AppUtils.fromHtml(MoneyFormat.formatMoneyAmount(totalSavings)+"/"+MoneyFormat.formatMoneyAmount(remains));
            }
            
           
            items.add(item);

        }catch (Exception e) {
            // Failures inside the loop show a toast with the exception message; the stack trace is
            // printed only on an emulator.
            host.getMainActivity().showToastOnUi("GOAL ERROR: " + e.getMessage());
            if(HandyApplication.isEmulator()) e.printStackTrace();
            
        }finally{

            // Runs on the early return for an empty cursor too, so the cursor is closed on every
            // path past the null check.
            cursor.close();

        }
        
    }

    @Override
    public void buildMenu(Menu menu) {
        
        menu.add(Menu.NONE, R.id.dash_card_goal_add, 0, host.getString(R.string.popup_add));
        
        // The titles of the two toggle items name the opposite of the current state, so choosing
        // one switches the display.
        menu.add(Menu.NONE, R.id.dash_card_goal_show_progress, 0, isProgressShown()?host.getString(R.string.popup_hide_progress):host.getString(R.string.popup_show_progress));
        menu.add(Menu.NONE, R.id.dash_card_goal_show_percent, 0, isPercentShown()?host.getString(R.string.popup_show_amounts):host.getString(R.string.popup_show_percents));
        
    }
    
    @Override
    public boolean onMenuItemSelected(int itemId) {
        if(itemId == R.id.dash_card_goal_add){
            host.getMainActivity().openFragment(AccountEditorFragment.class, true);
        
            return true;
            
        }else if(itemId == R.id.dash_card_goal_show_progress){
            
            // The toggle updates the cached flag, persists it under the same key the getter reads,
            // and then marks the card changed to the host.
            showProgress = !isProgressShown();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B24", showProgress).apply();
            
            host.markChanged(this);
            
            return true;
            
        }else if(itemId == R.id.dash_card_goal_show_percent){
            
            showPercent = !isPercentShown();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B25", showPercent).apply();
            
            host.markChanged(this);
        
            return true;
            
        }
        
        return false;
    }

    @Override
    public String getCardId() {
        return getStaticCardId();
    }
    
    public boolean isProgressShown(){
        // Preferences are read on the first call only; after that the cached value or a menu
        // toggle decides. Defaults to true.
        if(showProgress==null) showProgress = BaseActivity.getDefaultPrefs().getBoolean("B24", true);
        
        return showProgress;
    }
    
    public boolean isPercentShown(){
        // Same lazy read as isProgressShown; the default true means percentages are shown until
        // the user switches to amounts.
        if(showPercent==null) showPercent = BaseActivity.getDefaultPrefs().getBoolean("B25", true);
        
        return showPercent;
    }
    
    @Override
    public boolean isFinanceCard() {
        return true;
    }

}
