/*
 * Builds the rows of dashboard cards that list money records in a time range. loadRecords
 * assembles a SQL query over T23 joined to three lookup tables, narrows it by time and, when
 * asked, by ids and a row limit from app preferences, then walks the cursor. Each record becomes
 * an inflated icon row in the inherited holders list, and the two legs of a transfer or exchange,
 * which share a type-plus-id key, are merged into one row. Per-account sums are gathered along the
 * way, and addTotalRow turns them into coloured summary entries in the inherited items list. A
 * popup menu from createRecordMenu and a long press on a row lead back to openRecord and openItem.
 */
package com.beldetec.money.dashboard.cards;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.catalog.account.AccountGroup;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Subclasses decide which flags to pass to loadRecords, and so whether the card shows dates,
 * icons, a row limit and which ordering.
 */
abstract public class DashboardRecordCard extends DashboardCard {

    public DashboardRecordCard(DashboardFragment host, String type, int maxRows) {
        super(host, type, maxRows);
    }

    /**
     * Joins every entry of totals into one line, each part being the amount formatted from cents
     * followed by its key (an account title) and wrapped in color through colorizeHtml. Parts
     * follow the map's index order. The line becomes the value of one CardItem labelled label. An
     * empty map adds no item, so callers need not check the size themselves.
     */
    private void addTotalRow(String label, android.support.v4.util.ArrayMap<String, Long> totals, String color) {
        if (totals.size() > 0) {
            String totalLine = "";
            for (int i = 0; i < totals.size(); i++) {
                // The separator is added only once the line already holds a part, so two entries
                // give "part1, part2" with no leading or trailing comma.
                if (!"".equals(totalLine)) {
                    totalLine = totalLine + ", ";
                }
                totalLine = totalLine +
                        AppUtils.colorizeHtml(color, MoneyFormat.formatCents(
                                totals.valueAt(i)) + " " + totals.keyAt(i)
                        );
            }

            DashboardCard.CardItem item = new DashboardCard.CardItem();
            item.text = label;
            item.value = AppUtils.fromHtml(totalLine);
            items.add(item);
        }
    }

    /**
     * Returns a listener for a row's menu button that builds a two-entry popup each time it is
     * clicked. Copy calls openRecord with true, and Edit calls openItem, both with the id and type
     * captured when the row was built. Any other item id returns false, so the click is left
     * unhandled.
     */
    private View.OnClickListener createRecordMenu(final long recordId, final String recordType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.getMainActivity().hapticFeedback(view);
                PopupMenu optionsMenu = new PopupMenu(host.getContext(), view);
                optionsMenu.getMenu().add(0, R.id.dash_record_edit, 0,
                        host.getString(R.string.popup_edit));
                optionsMenu.getMenu().add(0, R.id.dash_record_copy, 0,
                        host.getString(R.string.popup_copy));
                optionsMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                host.getMainActivity().hapticFeedback(item.getActionView());
                                if (item.getItemId() == R.id.dash_record_copy) {
                                    openRecord(recordId, recordType, true);
                                    return true;
                                } else if (item.getItemId() == R.id.dash_record_edit) {
                                    openItem(recordId, recordType);
                                    return true;
                                }
                                return false;
                            }
                        });
                optionsMenu.show();
            }
        };
    }

    /**
     * Rebuilds the card from scratch, so calling it again replaces the earlier rows and totals.
     * timeFrom and timeTo bound L4 inclusively. usePreferences turns on the preference filters,
     * the row limit, per-row dates and the choice between appending and prepending rows. Without
     * it, useOrderDirection only adds DESC to the query. dateInOneLine picks date header rows over
     * a date prefix in each row's text. The header path calls rowDate.equals, so that flag is
     * combined with usePreferences.
     */
    protected void loadRecords(long timeFrom, long timeTo, boolean useOrderDirection, boolean usePreferences,
                               boolean hasDocIcons, boolean hasCategoryIcons,
                               boolean hasAccountIcons, boolean dateInOneLine) {
        items.clear();
        holders.clear();

        StringBuilder query = new StringBuilder(
                "SELECT a.* "
        );

        // Joined columns are read back under these aliases: C47 as accountTitle, C27 as catTitle,
        // C76 as otherAccountTitle, C77 as otherAccountPic and M29 as catPic. The aliases keep
        // them apart from the same-named columns of a.*.
        query.append(",b.").append("C8").append(" AS ").append("C47");
        query.append(",c.").append("C8").append(" AS ").append("C27");

        query.append(",x.").append("C8").append(" AS ").append("C76");
        query.append(",x.").append("L43").append(" AS ").append("C77");

        query.append(",c.").append("L43").append(" AS ").append("M29");
        query.append(" FROM ").append("T23").append(" a ");

        // LEFT JOINs keep records with no match on C46, C26 or C75. Their aliased columns then
        // come back null, which the null and empty checks further down treat as no title and no
        // icon.
        query.append(" LEFT JOIN ").append("T4")
                .append(" b ")
                .append("ON")
                .append(" a.").append("C46").append(" = b.").append("id");

        query.append(" LEFT JOIN ").append("T6")
                .append(" c ")
                .append("ON")
                .append(" a.").append("C26").append(" = c.").append("id");

        query.append(" LEFT JOIN ").append("T2")
                .append(" x ")
                .append("ON")
                .append(" a.").append("C75").append(" = x.").append("id");

        // Both bounds are inclusive and written into the SQL as quoted values rather than bound
        // arguments.
        query.append(" WHERE a.").append("L4")
                .append(" >= '").append(timeFrom).append("' AND a.").append("L4")
                .append(" <= '").append(timeTo).append("' ");

        // 8 is the fallback whenever K53 is missing, not an int, or outside 1 to 999.
        int rowsLimit = 8;

        if (usePreferences) {
            Map<String, ?> prefs = host.getMainActivity().getAllAppPrefs();

            try {
                // A missing K53 fails on unboxing and a non-Integer value fails on the cast; both
                // land in the catch and keep 8.
                rowsLimit = (int) prefs.get("K53");
                if (rowsLimit < 1 || rowsLimit > 999) {
                    rowsLimit = 8;
                }
            } catch (Exception e) {
                rowsLimit = 8;
            }

            // Each of these filters is added only for a positive id, so a null, zero or negative
            // preference leaves that column unfiltered. Several positive ids are combined with
            // AND.
            Long viewedProjectId = (Long) prefs.get("K51");
            if (viewedProjectId != null && viewedProjectId > 0) {
                query.append(" AND a.").append("L71")
                        .append(" = '").append(viewedProjectId).append("' ");
            }

            Long viewedGoalId = (Long) prefs.get("K49");
            if (viewedGoalId != null && viewedGoalId > 0) {
                query.append(" AND a.").append("C83")
                        .append(" = '").append(viewedGoalId).append("' ");
            }


            Long viewedOtherAccountId = (Long) prefs.get("K43");
            if (viewedOtherAccountId != null && viewedOtherAccountId > 0) {
                query.append(" AND a.").append("C75")
                        .append(" = '").append(viewedOtherAccountId).append("' ");
            }

            Long viewedCategoryId = (Long) prefs.get("K45");
            if (viewedCategoryId != null && viewedCategoryId > 0) {
                query.append(" AND a.").append("C26")
                        .append(" = '").append(viewedCategoryId).append("' ");
            }

            Long viewedAccountId = (Long) prefs.get("K41");
            if (viewedAccountId != null && viewedAccountId > 0) {
                query.append(" AND a.").append("C46")
                        .append(" = '").append(viewedAccountId).append("' ");
            }

            Long viewedContactId = (Long) prefs.get("K47");
            if (viewedContactId != null && viewedContactId > 0) {
                query.append(" AND a.").append("C42")
                        .append(" = '").append(viewedContactId).append("' ");
            }
        }

        // Rows come in ascending L4 order unless DESC is added below.
        query.append(" ORDER BY ").append("L4");

        if (usePreferences) {
            // The query fetches twice the display limit because a merged transfer or exchange uses
            // two cursor rows for one card row. A limit of 8 becomes LIMIT 16, newest first.
            query.append(" DESC LIMIT ").append(rowsLimit * 2);
        } else if (useOrderDirection) {
            query.append(" DESC");
        }

        // Every value is already written into the SQL text, so the argument array is empty.
        Cursor rows = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(query.toString(), new String[]{});

        // Each map is keyed by the account title from C47 and sums amounts in cents. Income,
        // expense, transfer and exchange are kept apart so each gets its own total line.
        android.support.v4.util.ArrayMap<String, Long> totalIncome = new android.support.v4.util.ArrayMap<String, Long>();
        android.support.v4.util.ArrayMap<String, Long> totalExpense = new android.support.v4.util.ArrayMap<String, Long>();
        android.support.v4.util.ArrayMap<String, Long> transferExpense = new android.support.v4.util.ArrayMap<String, Long>();
        android.support.v4.util.ArrayMap<String, Long> totalExchange = new android.support.v4.util.ArrayMap<String, Long>();

        // A null cursor yields no rows and no totals. An empty cursor skips the body but is still
        // closed below.
        if (rows != null) {
            if (rows.getCount() > 0) {
                int rIdx = 0;
                // Theme colours are resolved to hex once per load, because colorizeHtml takes a
                // hex string.
                String incomeColor = ColorPickerBox.toHex(
                        AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyIncomeColor)
                );
                String expenseColor = ColorPickerBox.toHex(
                        AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyExpenseColor)
                );
                String transferColor = ColorPickerBox.toHex(
                        AppUtils.getThemeColor(host.getMainActivity(), R.attr.handyTransferColor)
                );

                // The date pattern comes from default prefs key S11, with "dd/MM/yyyy" if it is
                // unset.
                String dateFormat = BaseActivity.getDefaultPrefs().getString(
                        "S11",
                        "dd/MM/yyyy"
                );

                // When the date goes into each row's text, the year is stripped to keep rows
                // short. The four-digit forms are removed first: taking "/yy" out of "dd/MM/yyyy"
                // first would leave "dd/MMyy", while the order used here gives "dd/MM".
                if (!dateInOneLine) {
                    dateFormat = dateFormat.replaceAll("/yyyy", "");
                    dateFormat = dateFormat.replaceAll("/yy", "");
                    dateFormat = dateFormat.replaceAll("yyyy/", "");
                    dateFormat = dateFormat.replaceAll("yy/", "");
                }

                SimpleDateFormat sdf = new SimpleDateFormat(
                        dateFormat,
                        AppUtils.getCurrentLocale()
                );

                // Holds the date of the last header row, so that a header is emitted only when the
                // date changes between consecutive records.
                String currDate = null;

                while (rows.moveToNext()) {
                    // rIdx counts record rows added to holders, not cursor rows, so merged legs do
                    // not use up the limit.
                    if (usePreferences && rIdx > rowsLimit) {
                        break;
                    }

                    // Becomes false when this row merges into an earlier one. It then gets no view
                    // of its own and stays out of the transfer totals.
                    boolean addRowToTotals = true;
                    String directionCode = rows.getString(rows.getColumnIndex("C74"));
                    String directionTitle = host.getString(
                            TransactionDirection.getLabelResForCode(directionCode)
                    );

                    String accountTitle = rows.getString(rows.getColumnIndex(
                            "C47"
                    ));

                    Long rowAmount = rows.getLong(rows.getColumnIndex(
                            "L10"
                    ));

                    String catTitle = rows.getString(rows.getColumnIndex(
                            "C27"
                    ));

                    String otherAccountPic = rows.getString(rows.getColumnIndex(
                            "C77"
                    ));

                    String catPic = rows.getString(rows.getColumnIndex(
                            "M29"
                    ));

                    long recordId = rows.getLong(rows.getColumnIndex("L7"));
                    String recordType = rows.getString(rows.getColumnIndex("L8"));

                    String otherAccountTitle = rows.getString(rows.getColumnIndex(
                            "C76"
                    ));

                    // Category icons are used only when enabled and catPic is non-empty and not
                    // the AccountKind code. Otherwise the category title goes into the text
                    // instead.
                    boolean useCategoryIcons = hasCategoryIcons && catPic != null
                            && !"".equals(catPic)
                            && !CategoryIcon.AccountKind.getCode().equals(catPic);

                    // Stays 0 unless the other account's pic code resolves to an AccountGroup
                    // icon. Zero means no account icon, and the other account title is shown in
                    // text instead.
                    int accountPicRes = 0;
                    if (hasAccountIcons && otherAccountPic != null
                            && !"".equals(otherAccountPic)
                            && !AccountGroup.NO_PIC.getCode().equals(otherAccountPic)) {
                        AccountGroup accAcc = AccountGroup.fromCode(otherAccountPic);
                        accountPicRes = accAcc.getIconRes();
                    }

                    // A date is formatted only when usePreferences is set; otherwise rowDate stays
                    // null and no date appears anywhere in the row.
                    String rowDate = null;
                    if (usePreferences) {
                        rowDate = sdf.format(new Date(rows.getLong(
                                rows.getColumnIndex("L4")
                        )));
                    }

                    // rowText joins up to four segments with "/": the date when not shown as a
                    // header, the direction title when there are no doc icons, the other account
                    // (or the "_._._" placeholder for TRANSFER_TO) when there is no account icon,
                    // and the category title. With all four present it reads
                    // date/direction/other/category, and missing segments leave no empty slot.
                    String rowText = "";
                    if (dateInOneLine == false && rowDate != null) {
                        rowText = rowDate;
                    }

                    if (!hasDocIcons) {
                        String divider = "/";
                        if (rowText.length() > 0) {
                            rowText = rowText + divider;
                        }
                        rowText = rowText + directionTitle;
                    }

                    if (accountPicRes == 0) {
                        String divider = "/";
                        if (rowText.length() > 0) {
                            rowText = rowText + divider;
                        }
                        if (TransactionDirection.TRANSFER_TO.getCode().equals(directionCode)) {
                            rowText = rowText + "_._._";
                        } else {
                            rowText = rowText + otherAccountTitle;
                        }
                    }

                    if (!useCategoryIcons && catTitle != null && !"".equals(catTitle)) {
                        String divider = "/";
                        if (rowText.length() > 0) {
                            rowText = rowText + divider;
                        }
                        rowText = rowText + catTitle;
                    } else if (TransactionDirection.TRANSFER_TO.getCode().equals(directionCode)) {
                        if (otherAccountTitle != null) {
                            String divider = "/";
                            if (rowText.length() > 0) {
                                rowText = rowText + divider;
                            }
                            rowText = rowText + otherAccountTitle;
                        }
                    }

                    // Both legs of one transfer or exchange share the same type and id, so this
                    // key, the type code followed by the id, is how the second leg finds the first
                    // leg's view through its tag.
                    String rowKey = recordType + recordId;

                    // When the other exchange leg already has a row, that row is relabelled with
                    // the exchange caption, and this leg's amount and account are put before the
                    // existing right text for FROM or after it for TO. The result reads FROM/TO
                    // whichever leg came first: an existing "Y" plus a FROM leg "X" becomes "X/Y".
                    if (TransactionDirection.EXCHANGE_FROM.getCode().equals(directionCode)
                            || TransactionDirection.EXCHANGE_TO.getCode().equals(directionCode)) {
                        View existingView = null;
                        // Date header rows carry no tag, so only record rows can match the key.
                        for (CardRow row : holders) {
                            Object tag = row.view.getTag();
                            if (rowKey.equals(tag)) {
                                existingView = row.view;
                                break;
                            }
                        }

                        if (existingView != null) {
                            addRowToTotals = false;
                            String exchangeString = MoneyFormat.formatCents(rowAmount) + " " + accountTitle;
                            TextView leftPart = (TextView) existingView.findViewById(R.id.left_part);
                            leftPart.setText(host.getString(R.string.exchange_tab));
                            TextView rightPart = (TextView) existingView.findViewById(R.id.right_part);
                            if (TransactionDirection.EXCHANGE_FROM.getCode().equals(directionCode)) {
                                rightPart.setText(exchangeString + "/" + rightPart.getText());
                            } else {
                                rightPart.setText(rightPart.getText() + "/" + exchangeString);
                            }
                        }
                    }

                    // Transfer legs merge through the "_._._" placeholder that a TRANSFER_TO row
                    // leaves in the text. If FROM arrives second, it fills the placeholder with
                    // its other account title, and sets the account icon when it has one. If TO
                    // arrives second, it rebuilds the left text from its own rowText with the
                    // placeholder replaced by the existing text.
                    if (TransactionDirection.TRANSFER_FROM.getCode().equals(directionCode)
                            || TransactionDirection.TRANSFER_TO.getCode().equals(directionCode)) {
                        View existingView = null;
                        for (CardRow row : holders) {
                            Object tag = row.view.getTag();
                            if (rowKey.equals(tag)) {
                                existingView = row.view;
                                break;
                            }
                        }

                        if (existingView != null) {
                            addRowToTotals = false;
                            if (TransactionDirection.TRANSFER_FROM.getCode().equals(directionCode)) {
                                if (accountPicRes > 0) {
                                    ImageView picBox = (ImageView) existingView.findViewById(R.id.account_icon);
                                    picBox.setImageResource(accountPicRes);
                                }
                                TextView leftPart = (TextView) existingView.findViewById(R.id.left_part);
                                leftPart.setText(leftPart.getText().toString()
                                        .replace("_._._", otherAccountTitle));
                            } else {
                                TextView leftPart = (TextView) existingView.findViewById(R.id.left_part);
                                leftPart.setText(rowText
                                        .replace("_._._", leftPart.getText().toString()));
                            }
                        }
                    }

                    // The branches are tried in order and only the first match counts. Just the
                    // transfer branch checks addRowToTotals, so a merged transfer adds one leg,
                    // while income, expense and exchange add every row they match, including a
                    // merged exchange's second leg.
                    if (TransactionDirection.isIncoming(directionCode)) {
                        if (totalIncome.containsKey(accountTitle)) {
                            totalIncome.put(accountTitle, rowAmount + totalIncome.get(accountTitle));
                        } else {
                            totalIncome.put(accountTitle, rowAmount);
                        }
                    } else if (TransactionDirection.isOutgoing(directionCode)) {
                        if (totalExpense.containsKey(accountTitle)) {
                            totalExpense.put(accountTitle, rowAmount + totalExpense.get(accountTitle));
                        } else {
                            totalExpense.put(accountTitle, rowAmount);
                        }
                    } else if (TransactionDirection.isTransfer(directionCode) && addRowToTotals) {
                        if (transferExpense.containsKey(accountTitle)) {
                            transferExpense.put(accountTitle, rowAmount + transferExpense.get(accountTitle));
                        } else {
                            transferExpense.put(accountTitle, rowAmount);
                        }
                    } else if (TransactionDirection.isExchange(directionCode)) {
                        if (totalExchange.containsKey(accountTitle)) {
                            totalExchange.put(accountTitle, rowAmount + totalExchange.get(accountTitle));
                        } else {
                            totalExchange.put(accountTitle, rowAmount);
                        }
                    }

                    // Only rows that did not merge into an earlier row get a view, and only they
                    // advance rIdx.
                    if (addRowToTotals) {
                        if (usePreferences && rIdx >= rowsLimit) {
                            break;
                        }

                        // A header row holds only the date text; its icons and right part are
                        // hidden and it has no tag.
                        if (dateInOneLine && !rowDate.equals(currDate)) {
                            currDate = rowDate;
                            View rowView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_icon_row, null);

                            TextView textBox = (TextView) rowView.findViewById(R.id.left_part);
                            textBox.setText(rowDate);

                            rowView.findViewById(R.id.account_icon).setVisibility(View.GONE);
                            rowView.findViewById(R.id.category_icon).setVisibility(View.GONE);
                            rowView.findViewById(R.id.operation_icon).setVisibility(View.GONE);
                            rowView.findViewById(R.id.right_part).setVisibility(View.GONE);
                            if (usePreferences) {
                                if (useOrderDirection) {
                                    holders.add(new CardRow(rowView));
                                } else {
                                    // When rows are reversed, each new header goes to the top so
                                    // that its records, inserted just below it, follow it.
                                    holders.add(0, new CardRow(rowView));
                                }
                            } else {
                                holders.add(new CardRow(rowView));
                            }
                        }

                        // The tag set here is what a later leg with the same key searches for in
                        // the merge scans above.
                        View rowView = host.getLayoutInflater(null).inflate(R.layout.dashboard_card_icon_row, null);
                        rowView.setTag(rowKey);

                        if (useCategoryIcons) {
                            CategoryIcon icon = CategoryIcon.fromCode(catPic);
                            ImageView picBox = (ImageView) rowView.findViewById(R.id.category_icon);
                            picBox.setImageResource(icon.getIconRes());
                        } else {
                            rowView.findViewById(R.id.category_icon).setVisibility(View.GONE);
                        }

                        TextView leftPart = (TextView) rowView.findViewById(R.id.left_part);
                        // A TRANSFER_TO row with an account icon shows only the other account's
                        // title, not the assembled rowText.
                        if (TransactionDirection.TRANSFER_TO.getCode().equals(directionCode)
                                && accountPicRes > 0) {
                            leftPart.setText(otherAccountTitle);
                        } else {
                            leftPart.setText(rowText);
                        }

                        // The indicator depends on L8's type code and, for plain transactions and
                        // deals, on whether the direction is incoming. A type code outside the
                        // five known kinds hides the icon.
                        if (hasDocIcons) {
                            String typeCode = rows.getString(rows.getColumnIndex("L8"));
                            int picId = 0;
                            if (TransactionKind.TRANSACTION.getCode().equals(typeCode)) {
                                if (TransactionDirection.isIncoming(directionCode)) {
                                    picId = R.drawable.doc_indicator_plus;
                                } else {
                                    picId = R.drawable.doc_indicator_minus;
                                }
                            } else if (TransactionKind.TRANSFER.getCode().equals(typeCode)) {
                                picId = R.drawable.doc_indicator_transfer;
                            } else if (TransactionKind.EXCHANGE.getCode().equals(typeCode)) {
                                picId = R.drawable.doc_indicator_exchange;
                            } else if (TransactionKind.DEAL.getCode().equals(typeCode)) {
                                if (TransactionDirection.isIncoming(directionCode)) {
                                    picId = R.drawable.doc_indicator_deal_income;
                                } else {
                                    picId = R.drawable.doc_indicator_deal_expense;
                                }
                            } else if (TransactionKind.PURCHASE.getCode().equals(typeCode)) {
                                picId = R.drawable.doc_indicator_purchase;
                            }

                            if (picId == 0) {
                                rowView.findViewById(R.id.operation_icon).setVisibility(View.GONE);
                            } else {
                                ImageView picBox = (ImageView) rowView.findViewById(R.id.operation_icon);
                                picBox.setImageResource(picId);
                            }
                        } else {
                            rowView.findViewById(R.id.operation_icon).setVisibility(View.GONE);
                        }

                        if (accountPicRes > 0) {
                            ImageView picBox = (ImageView) rowView.findViewById(R.id.account_icon);
                            picBox.setImageResource(accountPicRes);
                        } else {
                            rowView.findViewById(R.id.account_icon).setVisibility(View.GONE);
                        }

                        // Right part starts as the amount and account title; a later exchange leg
                        // extends this text rather than replacing it.
                        TextView rightPart = (TextView) rowView.findViewById(R.id.right_part);
                        rightPart.setText(MoneyFormat.formatCents(rowAmount) + " " + accountTitle);

                        // Each row exposes the popup menu, and a long press goes straight to
                        // openItem, the same target as the Edit entry.
                        View actMenu = rowView.findViewById(R.id.record_menu);
                        actMenu.setVisibility(View.VISIBLE);
                        actMenu.setOnClickListener(createRecordMenu(recordId, recordType));

                        rowView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                openItem(recordId, recordType);
                                return true;
                            }
                        });

                        if (usePreferences) {
                            if (useOrderDirection) {
                                holders.add(new CardRow(rowView));
                            } else {
                                // Prepending turns the newest-first cursor into oldest-first rows;
                                // with headers, each record goes to index 1, just under the header
                                // at index 0. Records r1 and r2 on day A, then r3 on an earlier
                                // day B, build [HA], [HA,r1], [HA,r2,r1], [HB,HA,r2,r1],
                                // [HB,r3,HA,r2,r1].
                                holders.add(dateInOneLine ? 1 : 0, new CardRow(rowView));
                            }
                        } else {
                            holders.add(new CardRow(rowView));
                        }

                        rIdx++;
                    }
                }

                // A TRANSFER_TO row whose FROM leg was not read (account filter, row limit) still
                // holds the placeholder; it goes with its divider.
                for (CardRow row : holders) {
                    TextView leftPart = (TextView) row.view.findViewById(R.id.left_part);
                    String text = leftPart.getText().toString();
                    if (text.contains("_._._")) {
                        // "/_._._" is removed first so that a placeholder in the middle drops
                        // exactly one divider: "T/_._._/K" becomes "T/K", and a leading "_._._/K"
                        // becomes "K".
                        leftPart.setText(text.replace("/_._._", "").replace("_._._/", "").replace("_._._", ""));
                    }
                }

                // i counts the total lines already added. An exchange total is shown only when
                // fewer than three others exist, so at most three total lines appear: with income,
                // expense and transfer all present, exchange is left out.
                int i = 0;
                if (totalIncome.size() > 0) {
                    addTotalRow(
                            host.getString(R.string.total_income), totalIncome, incomeColor
                    );
                    i++;
                }

                if (totalExpense.size() > 0) {
                    addTotalRow(
                            host.getString(R.string.total_expense), totalExpense, expenseColor
                    );
                    i++;
                }

                if (transferExpense.size() > 0) {
                    addTotalRow(
                            host.getString(R.string.transfer_tab), transferExpense, transferColor
                    );
                    i++;
                }

                if (totalExchange.size() > 0 && i < 3) {
                    // Exchange totals reuse the transfer colour, as there is no separate exchange
                    // colour here.
                    addTotalRow(
                            host.getString(R.string.exchange_tab), totalExchange, transferColor
                    );
                }
            }
            // Closed once all rows are read, whether or not any records were found.
            rows.close();
        }
    }

}
