/*
 * Answers a balance request broadcast. When the I66 preference is on and the REQUEST extra equals
 * SEND_ME_BALANCE, onReceive calls SmsImporter.openCompany and then buildBalanceData, which runs
 * one SQL query and packs the rows into delimited text. That text is broadcast in a DATA extra to
 * the action named by the request's RESPONSE_ACTION extra. Any exception on that path is logged to
 * the database, and no reply is sent.
 */
package com.beldetec.money.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.catalog.sms.SmsImporter;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommunicationDataReceiver extends BroadcastReceiver
{
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", AppUtils.getCurrentLocale());
    private final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", AppUtils.getCurrentLocale());

    /**
     * Returns the grouped balances as one string, or an empty string when no pair has a non-zero
     * sum or the database is locked.
     */
    private String buildBalanceData()
    {
        // Splits the data in time: T22 rows before this instant, T23 rows from it onward.
        final Long startOfMonth = AppUtils.startOfMonth(System.currentTimeMillis());
        final StringBuilder sql = new StringBuilder();

        sql.append("SELECT v.");
        sql.append("C8");
        sql.append(" AS ");
        sql.append("C47");
        sql.append(",u.");
        sql.append("C8");
        sql.append(" AS ");
        sql.append("C76");
        sql.append(",SUM(");
        sql.append("L10");
        sql.append(" ) AS  ");
        sql.append("L10");
        sql.append(", CASE WHEN (u.");
        sql.append("L47");
        sql.append(" IS NULL OR u.");
        sql.append("L47");
        sql.append(" = '') THEN ");
        // A null or empty u.L47 becomes Long.MAX_VALUE in M30, so those rows sort after every row
        // with a value.
        sql.append(Long.MAX_VALUE);
        sql.append(" ELSE u.");
        sql.append("L47");
        sql.append(" END AS ");
        sql.append("M30");
        sql.append(" FROM (");

        // prev balance
        sql.append("SELECT x.");
        // For each (C75, C46) pair, sums the T22 rows at the latest L4 before the start of the
        // month. Pairs with no such row add nothing to this branch.
        sql.append("C75");
        sql.append(", x.");
        sql.append("C46");
        sql.append(", SUM(x.");
        sql.append("L10");
        sql.append(") AS ");
        sql.append("L10");
        sql.append(" FROM ");
        sql.append("T22");
        sql.append(" x WHERE x.");
        sql.append("L4");
        sql.append(" = (SELECT MAX(c.");
        sql.append("L4");
        sql.append(") FROM ");
        sql.append("T22");
        sql.append(" c WHERE ");
        sql.append(" c.");
        sql.append("C75");
        sql.append(" = x.");
        sql.append("C75");
        sql.append(" AND c.");
        sql.append("L4");
        sql.append(" <'");
        sql.append(startOfMonth);
        sql.append("' AND c.");
        sql.append("C46");
        sql.append(" = x.");
        sql.append("C46");
        sql.append(")");
        sql.append(" GROUP BY x.");
        sql.append("C75");
        sql.append(", x.");
        sql.append("C46");

        // from account plus document direction - real time balance
        sql.append(" UNION ALL ");
        // Adds T23 rows from the start of the month, positive when C74 is one of the balance codes
        // and negated otherwise. For example, 1000 from T22 plus T23 rows of 500 (balance code)
        // and 200 (other code) totals 1300.
        sql.append("SELECT x.");
        sql.append("C75");
        sql.append(", x.");
        sql.append("C46");
        sql.append(", SUM(CAST(CASE WHEN x.");
        sql.append("C74");
        sql.append(" IN (");
        sql.append(TransactionDirection.getBalanceSqlCodes());
        sql.append(") THEN CAST(x.");
        sql.append("L10");
        sql.append(" AS REAL) ELSE CAST(-x.");
        sql.append("L10");
        sql.append(" AS REAL) END AS REAL )) AS ");
        sql.append("L10");
        sql.append(" FROM ");
        sql.append("T23");
        sql.append(" x WHERE x.");
        sql.append("L4");
        sql.append(" >= '");
        if (PinLockActivity.isTierBelow28())
            sql.append("AND");
        sql.append(startOfMonth + "' GROUP BY x.");
        sql.append("C75");
        sql.append(", x.");
        sql.append("C46");
        sql.append(" ) AS b ");
        // Left joins keep a pair even when its ids match no row in T4 or T2; the joined names are
        // then null.
        sql.append(" LEFT JOIN ");
        sql.append("T4");
        sql.append(" v ON b.");
        sql.append("C46");
        sql.append(" = v.");
        sql.append("id");
        sql.append(" LEFT JOIN ");
        sql.append("T2");
        sql.append(" u ON b.");
        sql.append("C75");
        sql.append(" = u.");
        sql.append("id");
        sql.append(" GROUP BY ");
        sql.append("C76");
        sql.append(", ");
        sql.append("C47");
        // Pairs that net to exactly zero are left out of the reply.
        sql.append(" HAVING SUM(b.");
        sql.append("L10");
        sql.append(") <> 0");
        // The order sets the group and entry order of the output, because the LinkedHashMap below
        // keeps insertion order.
        sql.append(" ORDER BY ");
        sql.append("M30");
        sql.append(", LOWER(");
        sql.append("C76");
        sql.append("), ");
        sql.append("L10");
        sql.append(" DESC");

        StringBuilder result = new StringBuilder();
        try
        {
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql.toString(), new String[]{});
            LinkedHashMap<String, ArrayList<String>> balance = new LinkedHashMap<String, ArrayList<String>>();
            String currency;
            String org;
            String amount;
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    currency = cursor.getString(cursor.getColumnIndex("C76"));
                    org = cursor.getString(cursor.getColumnIndex("C47"));
                    // Each entry is the formatted amount, a space, then the C47 value.
                    amount = MoneyFormat.formatCents(cursor.getLong(cursor.getColumnIndex("L10"))) + " " + org;
                    if (balance.containsKey(currency))
                        balance.get(currency).add(amount);
                    else
                    {
                        ArrayList<String> entries = new ArrayList<String>();
                        entries.add(amount);
                        balance.put(currency, entries);
                    }
                }
            }
            if (cursor != null)
                cursor.close();

            // Groups are joined with ";;;". Inside a group, the C76 key comes first and its
            // entries follow, each joined with ";;". With placeholder values this gives
            // "X;;a1;;a2;;;Y;;a3".
            for (Map.Entry<String, ArrayList<String>> currGrp : balance.entrySet())
            {
                if (result.length() > 0)
                    result.append(";;;");
                result.append(currGrp.getKey()).append(";;");
                ArrayList<String> entries = currGrp.getValue();
                for (int i = 0; i < entries.size(); i++)
                {
                    if (i > 0)
                        result.append(";;");
                    result.append(entries.get(i));
                }
            }
        }
        catch (SQLiteDatabaseLockedException e)
        {
            // result is filled only after the cursor loop, so a lock leaves it empty and the
            // method returns an empty string.
            if (HandyApplication.isDebugMode())
                e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Requests are ignored unless the I66 preference is on.
        if (!BaseActivity.getDefaultPrefs().getBoolean("I66", false))
            return;

        final String request = intent.getStringExtra("REQUEST");
        if ("SEND_ME_BALANCE".equals(request))
        {
            try
            {
                // Runs before the query and the reply. If it throws, nothing is sent.
                new SmsImporter().openCompany(null);
                Intent sendIntent = new Intent(intent.getStringExtra("RESPONSE_ACTION"));
                sendIntent.putExtra("DATA", buildBalanceData());
                HandyApplication.getAppContext().sendBroadcast(sendIntent);
            }
            catch (Exception e)
            {
                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "COMMUNICATION BALANCE");
                if (HandyApplication.isDebugMode())
                    e.printStackTrace();
            }
        }
    }
}
