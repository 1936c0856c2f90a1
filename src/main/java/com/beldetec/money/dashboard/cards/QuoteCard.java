/*
 * Shows one randomly chosen row of table T33 as the card text. refresh reads the "K31" app
 * preference: at 0 it draws from every row of T33 that passes the flag tests, and otherwise only
 * from rows tied to that id through the C19 parent chain. The chosen row's id and C19 values are
 * stored in rangeStart and rangeEnd. The edit menu item reads them back, so it opens whatever the
 * last successful refresh loaded. The add item reuses the same preference as the new record's
 * parent.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.View;

import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.quote.QuoteFormFragment;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;

import java.util.Random;

public class QuoteCard extends DashboardCard {

    /**
     * Returned unchanged by getCardId, so the static and instance identifiers stay equal.
     */
    public static String getCardCode() {
        return "G1";
    }

    public QuoteCard(@NonNull DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_quote), R.drawable.card_quote);
    }

    @Override
    public void refresh() {
        items.clear();

        Cursor c = null;
        Cursor c2 = null;
        try {
            //pick a random quote: from all quotes, or from the saved group and up to three levels of its subgroups
            long lastDate = host.getMainActivity().getAppPrefs().getLong("K31", 0);
            //query ids of matching quotes
            StringBuilder querySelect = new StringBuilder();
            if (lastDate == 0) {
                querySelect.append("SELECT ").append("id").append(" FROM ").append("T33");
                // A NULL in C24 or C17 would fail a plain "!= '1'" test under SQL three-valued
                // logic, so the IS NULL alternatives keep such rows eligible.
                querySelect.append(" WHERE (").append("C24").append(" != '1' OR C24 IS NULL) AND (").append("C17").append(" != '1' OR C17 IS NULL) AND ");
                querySelect.append("L27").append(" = '1' ");

            } else {
                // Aliases k, l and m each climb one step up the C19 link from x, using LEFT JOINs
                // so rows with shorter chains still appear with NULL ancestors. Those NULL
                // comparisons are false, which drops the missing levels. Example with the value
                // 10: A has C19 10, B points to A, C to B and D to C. D qualifies because its
                // great-grandparent m is A, and A's C19 is 10. The ancestor branches test only the
                // ancestor's C24, C17 and C19, not x's own flags or L27.
                querySelect.append("SELECT x.").append("id").append(" FROM ").append("T33").append(" x ");
                querySelect.append(" LEFT JOIN ").append("T33").append(" k ON x.").append("C19").append(" = k.").append("id");
                querySelect.append(" LEFT JOIN ").append("T33").append(" l ON k.").append("C19").append(" = l.").append("id");
                querySelect.append(" LEFT JOIN ").append("T33").append(" m ON l.").append("C19").append(" = m.").append("id");
                querySelect.append(" WHERE ((x.").append("C24").append(" != '1' OR x.C24 IS NULL) AND (x.").append("C17").append(" != '1' OR x.C17 IS NULL) AND (x.").append("C19").append(" = '").append(lastDate).append("' OR x.").append("id").append(" = '").append(lastDate).append("') AND x.").append("L27").append(" = '1' ) ");
                querySelect.append(" OR ((k.").append("C24").append(" != '1' OR k.C24 IS NULL) AND (k.").append("C17").append(" != '1' OR k.C17 IS NULL) AND k.").append("C19").append(" = '").append(lastDate).append("') ");
                querySelect.append(" OR ((l.").append("C24").append(" != '1' OR l.C24 IS NULL) AND (l.").append("C17").append(" != '1' OR l.C17 IS NULL) AND l.").append("C19").append(" = '").append(lastDate).append("') ");
                querySelect.append(" OR ((m.").append("C24").append(" != '1' OR m.C24 IS NULL) AND (m.").append("C17").append(" != '1' OR m.C17 IS NULL) AND m.").append("C19").append(" = '").append(lastDate).append("') ");

            }

            SQLiteDatabase db1 = HandyApplication.getDatabase().getReadableDatabase();
            c = db1.rawQuery(querySelect.toString(), new String[]{});

            // With 5 matching ids, nextInt(5) returns 0 to 4. A draw of 3 moves to the fourth row.
            if (c != null && c.getCount() > 0) {
                Random random = new Random();
                c.moveToPosition(random.nextInt(c.getCount()));//forward to n-th position
                long quoteId = c.getLong(c.getColumnIndex("id"));


                SQLiteDatabase db2 = HandyApplication.getDatabase().getReadableDatabase();
                // The first query returns ids only, so the full chosen row is fetched again by its
                // id.
                String queryStringSelect = "SELECT * FROM T33 WHERE id = '" + quoteId + "' ";

                c2 = db2.rawQuery(queryStringSelect, new String[]{});


                if (c2 != null) {
                    if (c2.getCount() > 0) {
                        c2.moveToFirst();
                        String quoteDescrTemp = c2.getString(c2.getColumnIndex("L23"));
                        // When L23 is null or empty, nothing below runs. summary, rangeStart,
                        // rangeEnd, subtitle and the listener then keep the values set by an
                        // earlier refresh.
                        if (quoteDescrTemp != null && !"".equals(quoteDescrTemp)) {
                            summary = AppUtils.fromHtml(quoteDescrTemp);
                            rangeStart = c2.getLong(c2.getColumnIndex("id"));
                            // rangeStart and rangeEnd hold the row's id and parent (C19) rather
                            // than a range here. onMenuItemSelected depends on that for the edit
                            // action.
                            rangeEnd = c2.getLong(c2.getColumnIndex("C19"));
                            subtitle = c2.getString(c2.getColumnIndex("L75"));
                            longClickListener = new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Long-pressing reports the card as changed to the host
                                    // dashboard.
                                    host.markChanged(QuoteCard.this);
                                    return true;
                                }
                            };
                        }
                    }
                    // c2 is closed only on this path. c is closed in finally, even when a query
                    // throws.
                    c2.close();
                }
            }

        } catch (Exception e) {
            reportError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @NonNull
    @Override
    public String getCardId() {
        return getCardCode();
    }

    @Override
    public void buildMenu(@NonNull Menu menu) {
        menu.add(Menu.NONE, R.id.dash_card_quote_add, 0, host.getString(R.string.popup_add));
        menu.add(Menu.NONE, R.id.dash_card_quote_edit, 0, host.getString(R.string.popup_edit));
    }

    @Override
    public boolean onMenuItemSelected(int itemJd) {
        if (itemJd == R.id.dash_card_quote_add) {
            //add new quote...
            MoneyRecord record = new MoneyRecord();
            // The same preference that filters refresh becomes the new record's date field when
            // positive. A value of 0 leaves the record's date at its default.
            long parent = host.getMainActivity().getAppPrefs().getLong("K31", 0);
            if (parent > 0) {
                record.date = parent;
            }
            host.getMainActivity().openFragment(QuoteFormFragment.class, true, record, false, null);
            return true;
        } else if (itemJd == R.id.dash_card_quote_edit) {//edit selected quote
            MoneyRecord record = new MoneyRecord();
            // Uses the values stored by the last refresh. date carries the row's C19 and id
            // carries its own id.
            record.date = rangeEnd;
            record.id = rangeStart;
            host.getMainActivity().openFragment(QuoteFormFragment.class, true, record, false, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }
}
