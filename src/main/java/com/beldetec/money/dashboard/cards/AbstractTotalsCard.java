/*
 * Turns one grouped database query over a date range into dashboard rows: a long-clickable row
 * view per operation type, currency and C46 group, plus summary lines that total income, expense,
 * balance and transfers per currency. loadOperations records the range, clears the inherited items
 * and holders lists, and walks the cursor to fill four currency-keyed maps and the row views. It
 * then hands each map that is needed to addTotalRow, which appends one coloured CardItem.
 * Subclasses pick the period and call loadOperations.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

/**
 * Карточка-отчет с итогами операций за период
 *
 *
 */
public abstract class AbstractTotalsCard extends DashboardCard {

    /**
     * Bounds of the last range passed to loadOperations; both stay 0 until it runs.
     */
    protected long dateFrom;
    protected long dateTo;

    public AbstractTotalsCard(DashboardFragment fragment, String title, int icon) {
        super(fragment, title, icon);
    }

    /**
     * Joins every currency of the map into one HTML string and adds it as one CardItem titled with
     * title. Each amount is formatted from cents and followed by its currency key, all in the
     * single colour passed in. An empty map adds nothing.
     */
    private void addTotalRow(String title, ArrayMap<String, Long> totalOperations, String colorBalance) {
        if( totalOperations.size()>0 ){

            String text = "";
            for( int i=0; i<totalOperations.size(); i++ ){
                // The separator is added once text already holds a fragment, so two currencies
                // give "A, B" with no leading comma.
                if( !"".equals(text) ){
                    text += ", ";
                }
                text += AppUtils.colorizeHtml(colorBalance, MoneyFormat.formatCents(totalOperations.valueAt(i)) + " " + totalOperations.keyAt(i));
            }

            CardItem cardItem = new CardItem();
            cardItem.text = title;
            cardItem.value = AppUtils.fromHtml(text);
            items.add(cardItem);
        }
    }

    /**
     * Both bounds are inclusive against a.L4, and they are final so the long-click listeners below
     * can capture them.
     */
    protected void loadOperations(final long dateFrom, final long dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;

        items.clear();
        holders.clear();

        StringBuilder sql = new StringBuilder();
        // Each result row carries L10 summed over its group and the joined b.C8 under the alias
        // C47, which the loop reads as the currency.
        sql.append("SELECT a.* ,b.C8 AS C47,SUM(L10) AS  L10 FROM T23 a ");
        // Although T2 is left-joined, the WHERE test on x.L42 drops any row with no match in T2,
        // because x.L42 is then NULL. The dates go into the SQL as plain numbers.
        sql.append(" LEFT JOIN T4 b ON a.C46 = b.id LEFT JOIN T2 x ON a.C75 = x.id WHERE a.L4 >= "+dateFrom+" AND a.L4 <= "+dateTo+" AND x.L42 = '1' ");
        // One result row per C74 code, currency and a.C46 value; groups whose sum is zero are left
        // out, so no zero-amount row reaches the card.
        sql.append(" GROUP BY C74, C47, a.C46 HAVING SUM(L10) <> 0 ");
        sql.append(" ");

        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[]{});

        ArrayMap<String, Long> totalIncome = new ArrayMap<String, Long>();
        ArrayMap<String, Long> totalExpense = new ArrayMap<String, Long>();
        ArrayMap<String, Long> totalBalance = new ArrayMap<String, Long>();
        ArrayMap<String, Long> totalTransfers = new ArrayMap<String, Long>();

        if (cursor != null) {
            // The summary rows are built inside this branch, so an empty result leaves both lists
            // empty.
            if (cursor.getCount() > 0) {

                String colorIncome = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyIncomeColor));
                String colorExpense = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor));
                String colorBalance = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyBalanceColor));

                while (cursor.moveToNext() && true) {

                    final String typeCode = cursor.getString(cursor.getColumnIndex("C74"));
                    final Long amount = cursor.getLong(cursor.getColumnIndex("L10"));
                    final String currency = cursor.getString(cursor.getColumnIndex("C47"));

                    // TRANSFER_FROM groups are skipped before any totals or row view, so they
                    // appear neither in the transfer total nor in the list.
                    if( TransactionDirection.TRANSFER_FROM.getCode().equals(typeCode) ) {
                        continue;
                    }
                    // A code that is not a transfer and is neither incoming nor outgoing adds to
                    // no total, but it still gets its row view below.
                    if( !TransactionDirection.isTransfer(typeCode) ){
                        if( TransactionDirection.isIncoming(typeCode) ){
                            if( totalIncome.containsKey(currency) ){
                                totalIncome.put(currency, amount+totalIncome.get(currency));
                            }else {
                                totalIncome.put(currency, amount);
                            }

                            if( totalBalance.containsKey(currency) ){
                                totalBalance.put(currency, amount+totalBalance.get(currency));
                            }else {
                                totalBalance.put(currency, amount);
                            }

                        }else if( TransactionDirection.isOutgoing(typeCode) ){
                            if( totalExpense.containsKey(currency) ){
                                totalExpense.put(currency, amount+totalExpense.get(currency));
                            }else {
                                totalExpense.put(currency, amount);
                            }

                            // Balance is income minus expense: 5000 income and 1200 expense in one
                            // currency leave 3800, and a currency with only expense starts at
                            // minus its amount.
                            if( totalBalance.containsKey(currency) ){
                                totalBalance.put(currency, totalBalance.get(currency)-amount);
                            }else {
                                totalBalance.put(currency, 0-amount);
                            }
                        }
                    }else if( TransactionDirection.isTransfer(typeCode) ){
                        if( totalTransfers.containsKey(currency) ){
                            totalTransfers.put(currency, amount+totalTransfers.get(currency));
                        }else {
                            totalTransfers.put(currency, amount);
                        }
                    }

                    final String rowName = host.getString(TransactionDirection.getLabelResForCode(typeCode));
                    final Long category = cursor.getLong(cursor.getColumnIndex("C46"));


                    View convertView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_text_row, null);
                    ((TextView) convertView.findViewById(R.id.left_part)).setText(rowName);
                    ((TextView) convertView.findViewById(R.id.right_part)).setText(MoneyFormat.formatCents(amount) + " " + currency);

                    // A long press opens the journal narrowed to this row's type code, C46 value
                    // and currency over the card's range.
                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            openJournal(dateFrom, dateTo, typeCode, category, currency);
                            return true;
                        }
                    });
                    holders.add(new CardRow(convertView));

                }

                // Counts the summary rows added; it reaches 3 only when income, expense and
                // balance all appear.
                int op = 0;

                if( totalIncome.size()>0 ){
                    addTotalRow(host.getString(R.string.total_income), totalIncome, colorIncome);
                    op++;
                }

                if( totalExpense.size()>0 ){
                    addTotalRow(host.getString(R.string.total_expense), totalExpense, colorExpense);
                    op++;
                }

                // Balance needs both totals. With income only, the card shows the income row and
                // skips balance, op stays 1, and transfers can still follow.
                if( totalIncome.size()>0 && totalExpense.size()>0 ){
                    addTotalRow(host.getString(R.string.total_balance), totalBalance, colorBalance);
                    op++;
                }

                // transfers are shown only while fewer than three total rows were added
                if( totalTransfers.size()>0 && op<3 ){
                    String colorTransfer = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyTransferColor));
                    addTotalRow(host.getString(R.string.transfer_tab), totalTransfers, colorTransfer);
                }
            }

            cursor.close();
        }

    }

}
