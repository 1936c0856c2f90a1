/*
 * Shows active operation templates from table T17 on a dashboard card, both on-demand ones and
 * scheduled ones due within a look-ahead of days. Each refresh goes through reload, which runs two
 * queries: loadRecords turns their rows into TemplateRecord entries, and buildRows turns those
 * into card items and rows, either flat or grouped by L20 with per-account totals. While loading,
 * a scheduled template whose L44 flag is 1 and whose date has passed is not listed. Instead, a
 * document is generated into T14, T18, T9 or T19, a review notification is written, the document
 * may be posted, and the host advances the template's schedule. Per-row popup menus create a
 * document, open the template editor, postpone it or deactivate it, then mark the card changed.
 */
package com.beldetec.money.dashboard.cards;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.dashboard.NotificationAction;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.exchange.ExchangeFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.task.TaskDocumentFragment;
import com.beldetec.money.operation.template.OperationTemplateFragment;
import com.beldetec.money.operation.template.OperationType;
import com.beldetec.money.operation.template.Repetition;
import com.beldetec.money.transfer.TransferFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.DateTimePickerDialog;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DashboardTemplatesCard extends DashboardCard {
    /**
     * Holds the templates from the latest reload in display order: scheduled ones first, sorted by
     * L28, then on-demand ones sorted by L30. reload clears it before refilling it, so rows from
     * an earlier refresh never remain.
     */
    private ArrayList<TemplateRecord> records = new ArrayList<>();
    /**
     * Null until isGroupsCollapsed first reads preference I47. After that the cached value is
     * used, and only onMenuItemSelected changes it, writing the new value back to the preference.
     */
    private Boolean groupsCollapsed;
    /**
     * Uses the same lazy caching as groupsCollapsed, backed by preference I46. It decides whether
     * buildRows groups the templates or lists them flat.
     */
    private Boolean groupByType;

    public DashboardTemplatesCard(DashboardFragment host) {
        super(host, host.getString(R.string.dash_card_title_templates), R.drawable.card_templates);
    }

    /**
     * Runs the built SQL on the readable database with an empty argument array, so every value a
     * query needs must already be written into the SQL text. The caller owns the returned cursor;
     * loadRecords closes it.
     */
    private Cursor queryRecords(StringBuilder sql) {
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        return db.rawQuery(sql.toString(), new String[]{});
    }

    /**
     * The parameters are captured when the row or item is built, so postponing starts from the
     * dueDate, alarmDate and alarmKey as they were loaded, not from a fresh read of T17.
     * canPostpone is false for on-demand templates, which then get no postpone submenu.
     */
    private View.OnClickListener createMenuListener(final boolean canPostpone, final long id,
                                                    final String type,
                                                    final long dueDate,
                                                    final long alarmDate,
                                                    final String alarmKey) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getMainActivity().hapticFeedback(v);
                PopupMenu popup = new PopupMenu(host.getContext(), v);

                popup.getMenu().add(Menu.NONE, R.id.dash_record_create_action, Menu.NONE,
                        host.getString(R.string.popup_create_action));

                popup.getMenu().add(Menu.NONE, R.id.dash_record_edit, Menu.NONE,
                        host.getString(R.string.popup_edit));

                // Only scheduled templates get the submenu. Each of its five items maps to
                // postponeDays, postponeWeeks or postponeMonths below.
                if (canPostpone) {
                    Menu postponeMenu = popup.getMenu().addSubMenu(host.getString(R.string.popup_postpone));
                    postponeMenu.add(Menu.NONE, R.id.dash_record_postpone_1_day, Menu.NONE,
                            host.getString(R.string.popup_postpone_1_day));
                    postponeMenu.add(Menu.NONE, R.id.dash_record_postpone_2_days, Menu.NONE,
                            host.getString(R.string.popup_postpone_2_days));
                    postponeMenu.add(Menu.NONE, R.id.dash_record_postpone_3_days, Menu.NONE,
                            host.getString(R.string.popup_postpone_3_days));
                    postponeMenu.add(Menu.NONE, R.id.dash_record_postpone_1_week, Menu.NONE,
                            host.getString(R.string.popup_postpone_1_week));
                    postponeMenu.add(Menu.NONE, R.id.dash_record_postpone_1_month, Menu.NONE,
                            host.getString(R.string.popup_postpone_1_month));
                }

                popup.getMenu().add(Menu.NONE, R.id.dash_record_deactivate, Menu.NONE,
                        host.getString(R.string.popup_deactivate));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        host.getMainActivity().hapticFeedback(item.getActionView());

                        // The template id and its kind, decoded from the L8 code by
                        // TransactionKind.fromCode, go to the main activity, which builds the
                        // document. The card itself writes nothing here.
                        if (item.getItemId() == R.id.dash_record_create_action) {
                            host.getMainActivity().createDocumentFromTemplate(id,
                                    TransactionKind.fromCode(type));

                            return true;
                        }

                        // The editor receives a MoneyRecord with only its id set to the template
                        // id.
                        if (item.getItemId() == R.id.dash_record_edit) {
                            MoneyRecord record = new MoneyRecord();
                            record.id = id;
                            host.getMainActivity().openFragment(OperationTemplateFragment.class, true, record);

                            return true;
                        }

                        // markDone sets L27 to 0. Both queries in reload require L27 = '1', so the
                        // template drops off the card on the next refresh.
                        if (item.getItemId() == R.id.dash_record_deactivate) {
                            markDone(id);

                            return true;
                        }

                        // The one-, two- and three-day items all go through postponeDays with that
                        // count. The week and month items use their own methods, and the month one
                        // shifts by calendar month rather than by a day count.
                        if (item.getItemId() == R.id.dash_record_postpone_1_day) {
                            postponeDays(id, 1, dueDate, alarmDate, alarmKey);

                            return true;
                        }

                        if (item.getItemId() == R.id.dash_record_postpone_2_days) {
                            postponeDays(id, 2, dueDate, alarmDate, alarmKey);

                            return true;
                        }

                        if (item.getItemId() == R.id.dash_record_postpone_3_days) {
                            postponeDays(id, 3, dueDate, alarmDate, alarmKey);

                            return true;
                        }

                        if (item.getItemId() == R.id.dash_record_postpone_1_week) {
                            postponeWeeks(id, dueDate, alarmDate, alarmKey);

                            return true;
                        }

                        if (item.getItemId() == R.id.dash_record_postpone_1_month) {
                            postponeMonths(id, dueDate, alarmDate, alarmKey);

                            return true;
                        }

                        // Returning false for any other item id tells the popup the click was not
                        // handled.
                        return false;
                    }
                });

                popup.show();
            }
        };
    }

    /**
     * Inflates one text row for a template. The name goes on the left as HTML, the right part is
     * hidden, and the details line shows the text built in loadRecords. The tag is the "type,;-id"
     * key that the long-click listener in buildRows splits apart.
     */
    private View createRow(TemplateRecord record, View.OnLongClickListener longClickListener,
                           String tag) {
        // Inflating with a null parent leaves the row unattached, so buildRows, the card base
        // class or toggleGroup decide where it is added.
        View rowView = LayoutInflater.from(host.getMainActivity())
                .inflate(R.layout.dashboard_card_text_row, null);

        TextView detailsView = (TextView) rowView.findViewById(R.id.details);

        TextView leftPart = (TextView) rowView.findViewById(R.id.left_part);
        leftPart.setText(AppUtils.fromHtml(record.leftText));

        View rightPart = rowView.findViewById(R.id.right_part);
        rightPart.setVisibility(View.GONE);

        detailsView.setVisibility(View.VISIBLE);
        detailsView.setText(AppUtils.fromHtml(record.detailText));

        View menuView = rowView.findViewById(R.id.record_menu);
        menuView.setVisibility(View.VISIBLE);
        // Postponing is offered whenever repetition differs from the on-demand code, so a null
        // repetition also counts as postponable.
        menuView.setOnClickListener(createMenuListener(
                !Repetition.ON_DEMAND.getCode().equals(record.repetition),
                record.recordId, record.type, record.dueDate,
                record.alarmDate, record.alarmKey));
        rowView.setOnLongClickListener(longClickListener);
        rowView.setTag(tag);

        return rowView;
    }

    /**
     * Shows or hides a group's child rows directly in the card's LinearLayout, just below the
     * group row. group.expanded is true while the children are hidden, because buildRows starts it
     * equal to the collapsed setting. A click with it true therefore inserts the children and
     * switches the icon to show_details_up, and a click with it false removes them.
     */
    private void toggleGroup(View v, CardRow group) {
        host.performHaptic(v);

        LinearLayout parentView = (LinearLayout) group.view.getParent();
        // The group row's position is taken once, and every inserted child is placed relative to
        // it.
        final int groupRowIndex = parentView.indexOfChild(group.view);
        if (group.expanded) {
            ((ImageView) v).setImageResource(R.drawable.show_details_up);

            // Walking the children backwards and inserting each at groupRowIndex + 1 keeps their
            // original order. For children A, B, C the loop inserts C, then B before it, then A,
            // which leaves A, B, C directly under the group row.
            for (int i = group.childViews.size() - 1; i >= 0; i--) {
                // An Android view can have only one parent and addView throws for a view that
                // still has one, so a child still attached elsewhere is detached first.
                if (group.childViews.get(i).getParent() != null) {
                    ((ViewGroup) group.childViews.get(i).getParent()).removeView(group.childViews.get(i));
                }
                parentView.addView(group.childViews.get(i), groupRowIndex + 1);
            }
        } else {
            // The child views stay in group.childViews after removal, so the next toggle can put
            // the same views back.
            for (int i = group.childViews.size() - 1; i >= 0; i--) {
                parentView.removeView(group.childViews.get(i));
            }

            ((ImageView) v).setImageResource(R.drawable.show_details_down);
        }

        // The flag is flipped only after the views have changed, so it always describes the state
        // the next click will leave.
        group.expanded = !group.expanded;
    }

    /**
     * Writes one notification row to T28 in its own transaction. C25 gets the current time, L27 is
     * set to 1, C8 gets the text, L8 the kind code, L7 the new document id and L20 the action
     * code. An exception is only logged and does not reach the generator that called this.
     */
    private void insertNotification(String text, long recordId, String type, String actionCode) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("C25", System.currentTimeMillis());
            values.put("L27",
                    1);
            values.put("C8", text);
            values.put("L8",
                    type);
            values.put("L7", recordId);
            values.put("L20", actionCode);

            db.insert("T28", null, values);
            db.setTransactionSuccessful();

            // The refresh is requested only on the success path, after setTransactionSuccessful,
            // so a failed insert does not trigger one.
            host.scheduleRefresh();
        } catch (Exception e) {
            host.getMainActivity().logError("NOTIFY ERROR: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends one TemplateRecord per listed cursor row to records, and for overdue auto-repeating
     * templates generates documents instead of listing them. Columns are looked up by name, so the
     * query must expose the joined aliases C47 and C27 along with the T17 columns.
     */
    private void loadRecords(SimpleDateFormat dateFormat, Cursor recordCursor) {
        try {
            // A null or empty cursor adds nothing. The finally block below still closes a non-null
            // one.
            if ((recordCursor != null) && (recordCursor.getCount() > 0)) {
                // The day boundaries are computed once per call, so every row of this cursor is
                // compared against the same today and tomorrow.
                Date startOfDay = AppUtils.startOfDay(new Date());
                Date endOfToday = AppUtils.endOfDay(new Date());
                Date endOfTomorrow = AppUtils.endOfTomorrow(new Date());

                String moneyIncomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(),
                        R.attr.handyBalanceColor));

                String moneyOutcomeColor = ColorPickerBox.toHex(AppUtils.getThemeColor(host.getMainActivity(),
                        R.attr.handyExpenseColor));

                // Red is used only for dates before the start of today, in the date branch below.
                String m49Color = ColorPickerBox.toHex(Color.RED);

                while (recordCursor.moveToNext()) {
                    long id = recordCursor.getLong(recordCursor.getColumnIndex("id"));
                    String repetition = recordCursor
                            .getString(recordCursor.getColumnIndex("L29"));
                    String groupType = recordCursor
                            .getString(recordCursor.getColumnIndex("L20"));
                    String groupName = host.getString(Repetition.fromCode(repetition));
                    String name = recordCursor.getString(recordCursor.getColumnIndex("L30"));
                    String accountName = recordCursor.getString(recordCursor.getColumnIndex("C47"));
                    String amount = recordCursor.getString(recordCursor.getColumnIndex("L10"));
                    long date = recordCursor.getLong(recordCursor.getColumnIndex("L28"));
                    long alarmDate = recordCursor.getLong(recordCursor.getColumnIndex("L16"));
                    String alarmKey = recordCursor.getString(recordCursor.getColumnIndex("L17"));
                    // L44 decides whether an overdue scheduled template is generated
                    // automatically. An M50 value of 1 turns posting of the generated document
                    // off, since each generator receives the negation. L8 chooses the generator
                    // and so the target table.
                    int activityFlag = recordCursor.getInt(recordCursor.getColumnIndex("L44"));
                    int postingPerformed = recordCursor.getInt(recordCursor.getColumnIndex("M50"));
                    String transactionType = recordCursor.getString(recordCursor.getColumnIndex("L8"));

                    Date operationDate = new Date(date);
                    String dateText = null;

                    // On-demand templates skip both generation and the date text, so their details
                    // line starts with the repetition name.
                    if (!Repetition.ON_DEMAND.getCode().equals(repetition)) {
                        // Generation needs L44 = 1 and a due time that has already passed. For
                        // example, with L28 at 09:00 today, a refresh at 10:00 generates a
                        // document now, while a refresh at 08:00 just lists the row as due today.
                        if ((activityFlag == 1) && (System.currentTimeMillis() > date)) {
                            // Auto-repetition enabled and record must be generated
                            if (TransactionKind.EXCHANGE.getCode().equals(transactionType)) {
                                // The generators read the cursor's current row, so they must run
                                // before moveToNext advances it. The exchange, transfer and deal
                                // codes have their own generators; every other code, including
                                // null, goes to generateTransaction.
                                generateExchange(recordCursor, !(postingPerformed == 1));
                            } else if (TransactionKind.TRANSFER.getCode().equals(transactionType)) {
                                generateTransfer(recordCursor, !(postingPerformed == 1));
                            } else if (TransactionKind.DEAL.getCode().equals(transactionType)) {
                                generateDeal(recordCursor, !(postingPerformed == 1));
                            } else {
                                generateTransaction(recordCursor, !(postingPerformed == 1));
                            }

                            // After generating, the host moves the template's schedule on from L28
                            // and L16 according to its repetition, also given the alarm key, the
                            // id and the current time. The continue then skips building a record,
                            // so this occurrence is not listed in the current refresh.
                            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                            host.advanceTemplateSchedule(db, repetition, alarmKey, date, alarmDate, id, System.currentTimeMillis());

                            continue;
                        }

                        // The date buckets are checked in order. A date before the start of today
                        // is shown formatted in red, one before the end of today as "today" in the
                        // expense color, one before the end of tomorrow as "tomorrow" in the
                        // income color, and anything later as the plain formatted date. For
                        // example, a template due yesterday shows its date in red.
                        if (startOfDay.compareTo(operationDate) > 0) {
                            dateText = AppUtils.colorizeHtml(m49Color, dateFormat.format(operationDate));
                        } else if (endOfToday.compareTo(operationDate) > 0) {
                            dateText = AppUtils.colorizeHtml(moneyOutcomeColor, host.getString(R.string.today));
                        } else if (endOfTomorrow.compareTo(operationDate) > 0) {
                            dateText = AppUtils.colorizeHtml(moneyIncomeColor, host.getString(R.string.tomorrow));
                        } else {
                            dateText = dateFormat.format(operationDate);
                        }
                    }

                    // The C74 direction code is turned into a localized label through
                    // TransactionDirection.getLabelResForCode.
                    String moneyDirection = recordCursor.getString(recordCursor
                            .getColumnIndex("C74"));

                    String directionTitle = host.getString(TransactionDirection
                            .getLabelResForCode(moneyDirection));

                    // For a template due tomorrow the text reads: the colored "tomorrow", ". ",
                    // the repetition name, ". ", the direction label, ". ", the formatted amount,
                    // a space, and the account name.
                    StringBuilder textBuilder = new StringBuilder();

                    if (dateText != null) {
                        textBuilder.append(dateText).append(". ");
                    }

                    textBuilder.append(groupName)
                            .append(". ")
                            .append(directionTitle)
                            .append(". ")
                            .append(MoneyFormat.formatMoneyText(amount))
                            .append(" ")
                            .append(accountName);

                    // The record is added before its fields are set; since the list holds the same
                    // object, the filled values are what buildRows later sees.
                    TemplateRecord record = new TemplateRecord();
                    records.add(record);
                    record.leftText = name;
                    record.detailText = textBuilder.toString();
                    record.repetition = repetition;
                    record.type = transactionType;
                    record.recordId = id;
                    record.alarmKey = alarmKey;
                    record.alarmDate = alarmDate;
                    record.dueDate = date;
                    // groupKey comes from L20 and selects the group in buildRows, while groupName,
                    // from L29, only appears in the text.
                    record.groupKey = groupType;
                    record.amount = amount;
                    record.accountName = accountName;
                }
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            // Closing here releases the cursors from reload even when a generator or the schedule
            // update throws.
            if (recordCursor != null) {
                recordCursor.close();
            }
        }
    }

    /**
     * Creates a document in T14 from the current template row. L28 is copied into C96; C46, C75,
     * C26, C83, L71, C74 and L10 are copied as they are; L22 is set to 0 and C25 to now. A
     * positive new id leads to a review notification whose action is the income or expense
     * variant, depending on whether C74 counts as incoming.
     */
    private void generateTransaction(Cursor cursor, boolean autoPosting) {
        String documentName = cursor.getString(cursor.getColumnIndex("L10"));
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        long newDocumentId = 0;
        String moneyDirection = null;
        try {
            ContentValues values = new ContentValues();
            values.put("C96", cursor.getLong(cursor.getColumnIndex("L28")));
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            values.put("C46", cursor.getLong(cursor.getColumnIndex("C46")));
            values.put("C75", cursor.getLong(cursor.getColumnIndex("C75")));
            values.put("C26", cursor.getLong(cursor.getColumnIndex("C26")));
            values.put("C83", cursor.getLong(cursor.getColumnIndex("C83")));
            values.put("L71",
                    cursor.getLong(cursor.getColumnIndex("L71")));
            moneyDirection = cursor.getString(cursor.getColumnIndex("C74"));
            values.put("C74", moneyDirection);
            values.put("L10", documentName);

            // SQLiteDatabase.insert returns -1 on failure instead of throwing. Together with the
            // initial 0, this makes the check below skip the notification whenever no row was
            // created.
            newDocumentId = writableDatabase.insert("T14", null, values);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            host.getMainActivity().logError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            writableDatabase.endTransaction();
        }

        // The notification text joins the review prefix, the L10 value, and the C47 and C27 names
        // from the LEFT JOINs in reload. A name the join did not find is null, and string
        // concatenation writes it as "null".
        if (newDocumentId > 0) {
            String accountName = cursor.getString(cursor.getColumnIndex("C47"));
            String counteragent = cursor.getString(cursor.getColumnIndex("C27"));

            insertNotification(host.getString(R.string.need_review) + " " + documentName + " " + accountName + ", " + counteragent,
                    newDocumentId, TransactionKind.TRANSACTION.getCode(),
                    TransactionDirection.isIncoming(moneyDirection) ?
                            NotificationAction.NEW_INCOME_DOCUMENT.getValue() :
                            NotificationAction.NEW_EXPENSE_DOCUMENT.getValue());
        }

        // Posting runs after the insert transaction has ended, through a fragment created just for
        // this call with the application context and table T14. A posting failure is stored with
        // the tag "TEMP POST T" and shown as a toast, and the inserted document stays in place.
        if (autoPosting) {
            TransactionFragment fragment = new TransactionFragment();
            fragment.setContext(HandyApplication.getAppContext());
            fragment.setMainActivity(fragment.getMainActivity());
            fragment.setTableName("T14");
            try {
                fragment.afterSaveRecord(newDocumentId, false);
            } catch (Exception e) {
                if (HandyApplication.isDebugMode()) {
                    e.printStackTrace();
                }

                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "TEMP POST T");
                PinLockActivity.showCustomToast(fragment.getContext(),
                        "POST ERROR: " + e.getClass().getSimpleName()
                                + ": " + e.getMessage(), true, false);
            }
        }
    }

    /**
     * Follows generateTransaction but writes to T18. Besides the shared columns it copies C80, not
     * C26, C83 or C74. The notification names the TRANSFER_FROM label in place of a counterparty
     * and always uses NEW_TRANSFER_DOCUMENT.
     */
    private void generateTransfer(Cursor cursor, boolean autoPosting) {
        String documentName = cursor.getString(cursor.getColumnIndex("L10"));
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        long newDocumentId = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("C96", cursor.getLong(cursor.getColumnIndex("L28")));
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            values.put("C46", cursor.getLong(cursor.getColumnIndex("C46")));
            values.put("C75", cursor.getLong(cursor.getColumnIndex("C75")));
            values.put("C80", cursor.getLong(cursor.getColumnIndex("C80")));
            values.put("L71",
                    cursor.getLong(cursor.getColumnIndex("L71")));
            values.put("L10", documentName);

            newDocumentId = writableDatabase.insert("T18", null, values);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            host.getMainActivity().logError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            writableDatabase.endTransaction();
        }

        if (newDocumentId > 0) {
            String accountName = cursor.getString(cursor.getColumnIndex("C47"));

            // The account name comes from the C47 alias joined in reload, so it is null when the
            // template's C46 has no T4 match.
            insertNotification(host.getString(R.string.need_review) + " " + documentName + " " + accountName + ", " + host.getString(TransactionDirection.TRANSFER_FROM.getLabelRes()),
                    newDocumentId, TransactionKind.TRANSFER.getCode(),
                    NotificationAction.NEW_TRANSFER_DOCUMENT.getValue());
        }

        // Same posting pattern as for transactions, through TransferFragment on T18, with failures
        // stored under "TEMP POST R".
        if (autoPosting) {
            TransferFragment fragment = new TransferFragment();
            fragment.setContext(HandyApplication.getAppContext());
            fragment.setMainActivity(host.getMainActivity());
            fragment.setTableName("T18");
            try {
                fragment.afterSaveRecord(newDocumentId, false);
            } catch (Exception e) {
                if (HandyApplication.isDebugMode()) {
                    e.printStackTrace();
                }

                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "TEMP POST R");
                PinLockActivity.showCustomToast(fragment.getContext(),
                        "POST ERROR: " + e.getClass().getSimpleName()
                                + ": " + e.getMessage(), true, false);
            }
        }
    }

    /**
     * Follows generateTransaction but inserts into T9 and copies the same template columns except
     * C74. The notification uses the deal-specific income or expense action.
     */
    private void generateDeal(Cursor cursor, boolean autoPosting) {
        String documentName = cursor.getString(cursor.getColumnIndex("L10"));
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        long newDocumentId = 0;
        String moneyDirection = null;
        try {
            ContentValues values = new ContentValues();
            values.put("C96",
                    cursor.getLong(cursor.getColumnIndex("L28")));
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            values.put("C46", cursor.getLong(cursor.getColumnIndex("C46")));
            values.put("C75", cursor.getLong(cursor.getColumnIndex("C75")));
            values.put("C26", cursor.getLong(cursor.getColumnIndex("C26")));
            values.put("C83", cursor.getLong(cursor.getColumnIndex("C83")));
            values.put("L71",
                    cursor.getLong(cursor.getColumnIndex("L71")));
            // C74 is not copied from the template. It is always the I_RETURN code, so the choice
            // between the two deal notification actions depends only on how isIncoming treats that
            // single code.
            moneyDirection = TransactionDirection.I_RETURN.getCode();
            values.put("C74", moneyDirection);
            values.put("L10", documentName);

            newDocumentId = writableDatabase.insert("T9", null, values);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            host.getMainActivity().logError("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            writableDatabase.endTransaction();
        }

        if (newDocumentId > 0) {
            String accountName = cursor.getString(cursor.getColumnIndex("C47"));
            String counteragent = cursor.getString(cursor.getColumnIndex("C27"));

            insertNotification(host.getString(R.string.need_review) + " " + documentName + " " + accountName + ", " + counteragent,
                    newDocumentId, TransactionKind.DEAL.getCode(),
                    TransactionDirection.isIncoming(moneyDirection) ?
                            NotificationAction.NEW_DEAL_INCOME_DOCUMENT.getValue() :
                            NotificationAction.NEW_DEAL_EXPENSE_DOCUMENT.getValue());
        }

        // Posting goes through DealFragment on T9, with failures stored under "TEMP POST D".
        if (autoPosting) {
            DealFragment fragment = new DealFragment();
            fragment.setContext(HandyApplication.getAppContext());
            fragment.setMainActivity(host.getMainActivity());
            fragment.setTableName("T9");
            try {
                fragment.afterSaveRecord(newDocumentId, false);
            } catch (Exception e) {
                if (HandyApplication.isDebugMode()) {
                    e.printStackTrace();
                }

                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "TEMP POST D");
                PinLockActivity.showCustomToast(fragment.getContext(),
                        "POST ERROR: " + e.getClass().getSimpleName()
                                + ": " + e.getMessage(), true, false);
            }
        }
    }

    /**
     * Follows generateTransfer but inserts into T19 and also copies L19 as text. Insert errors are
     * logged with the "GENERATION ERROR" prefix, and the notification names the EXCHANGE_FROM
     * label with the NEW_EXCHANGE_DOCUMENT action.
     */
    private void generateExchange(Cursor cursor, boolean autoPosting) {
        String docNo = cursor.getString(cursor.getColumnIndex("L10"));
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        long newDocumentId = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("C96",
                    cursor.getLong(cursor.getColumnIndex("L28")));
            values.put("L22", 0);
            values.put("C25", System.currentTimeMillis());
            values.put("C46", cursor.getLong(cursor.getColumnIndex("C46")));
            values.put("C75", cursor.getLong(cursor.getColumnIndex("C75")));
            values.put("C80", cursor.getLong(cursor.getColumnIndex("C80")));
            values.put("L71",
                    cursor.getLong(cursor.getColumnIndex("L71")));
            values.put("L10", docNo);
            values.put("L19",
                    cursor.getString(cursor.getColumnIndex("L19")));

            newDocumentId = writableDatabase.insert("T19", null, values);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            host.getMainActivity().logError("GENERATION ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            writableDatabase.endTransaction();
        }

        if (newDocumentId > 0) {
            String accountName = cursor.getString(cursor.getColumnIndex("C47"));

            insertNotification(host.getString(R.string.need_review) + " " + docNo + " " + accountName + ", " + host.getString(TransactionDirection.EXCHANGE_FROM.getLabelRes()),
                    newDocumentId, TransactionKind.EXCHANGE.getCode(),
                    NotificationAction.NEW_EXCHANGE_DOCUMENT.getValue());
        }

        // Posting goes through ExchangeFragment on T19, with failures stored under "TEMP POST E".
        if (autoPosting) {
            ExchangeFragment fragment = new ExchangeFragment();
            fragment.setContext(HandyApplication.getAppContext());
            fragment.setMainActivity(host.getMainActivity());
            fragment.setTableName("T19");
            try {
                fragment.afterSaveRecord(newDocumentId, false);
            } catch (Exception e) {
                if (HandyApplication.isDebugMode()) {
                    e.printStackTrace();
                }

                BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "TEMP POST E");
                PinLockActivity.showCustomToast(fragment.getContext(),
                        "POST ERROR: " + e.getClass().getSimpleName()
                                + ": " + e.getMessage(), true, false);
            }
        }
    }

    /**
     * The static key is what getCardId returns, so other code can name this card without an
     * instance.
     */
    public static String getCardKey() {
        return "G6";
    }

    /**
     * Rebuilds the card's content from scratch: it clears items, holders and records, reads the
     * date format and look-ahead from preferences, runs both queries and fills the lists again.
     * Because loadRecords can insert documents and move schedules, a refresh may also write to the
     * database.
     */
    private void reload() {
        items.clear();
        holders.clear();
        records.clear();

        SharedPreferences sharedPrefs = BaseActivity.getDefaultPrefs();
        // The S11 pattern, dd/MM/yyyy when unset, is passed through AppUtils.shortenYear before
        // formatting with the current locale.
        String dateFormatStr = AppUtils.shortenYear(sharedPrefs.getString("S11", "dd/MM/yyyy"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr,
                AppUtils.getCurrentLocale());

        int daysAhead = 2;
        try {
            // S92 is stored as a string. A value that Integer.valueOf cannot parse falls back to 2
            // in the catch.
            daysAhead = Integer.valueOf(sharedPrefs.getString("S92", "2"));
        } catch (Exception e) {
            e.printStackTrace();
            daysAhead = 2; // Fallback
        }

        // For example, daysAhead 2 on a Monday yields the end of Wednesday as computed by
        // AppUtils.endOfDay. Scheduled templates dated before that instant are listed.
        final long forecastUpTo = AppUtils.endOfDay(AppUtils.addDays((new Date()).getTime(), daysAhead));

        // ON DEMAND templates
        StringBuilder sql1 = new StringBuilder();
        // Both queries select every T17 column plus two joined names: v.C8 from T4, matched on
        // C46, becomes C47, and w.C8 from T6, matched on C26, becomes C27. The LEFT JOINs keep
        // templates with no match and leave those names null, and only rows with L27 = '1' and L22
        // = '1' are taken.
        sql1.append("SELECT ").append(" a.*, ");
        sql1.append("v").append(".").append("C8").append(" AS ").append("C47").append(",");
        sql1.append("w").append(".").append("C8").append(" AS ").append("C27");
        sql1.append(" FROM ");
        sql1.append("T17").append(" a LEFT JOIN ").append("T4").append(" v ON a.").append("C46").append(" = v.id");
        sql1.append(" LEFT JOIN ").append("T6").append(" w ON a.").append("C26").append(" = w.id");
        sql1.append(" WHERE ").append(" a.").append("L27").append(" = '1' ");
        // This query keeps only on-demand rows and sorts them by L30, the value later shown as the
        // row title.
        sql1.append(" AND ").append("a").append(".").append("L29").append(" = '")
                .append(Repetition.ON_DEMAND.getCode()).append("' AND ").append("L22").append(" = '1' ");
        sql1.append(" ORDER BY ").append("a").append(".").append("L30");
        Cursor cursor1 = queryRecords(sql1);

        // Scheduled templates due before the forecast limit
        StringBuilder sql2 = new StringBuilder();
        sql2.append("SELECT ").append(" a.*, ");
        sql2.append("v").append(".").append("C8").append(" AS ").append("C47").append(",");
        sql2.append("w").append(".").append("C8").append(" AS ").append("C27");
        sql2.append(" FROM ");
        sql2.append("T17").append(" a LEFT JOIN ").append("T4").append(" v ON a.").append("C46").append(" = v.id");
        sql2.append(" LEFT JOIN ").append("T6").append(" w ON a.").append("C26").append(" = w.id");
        sql2.append(" WHERE ").append(" a.").append("L27").append(" = '1' ");
        // Scheduled rows must not be on-demand, must have L28 before forecastUpTo, and must have
        // L70 null, empty or later than the current time. Both the limit and the current time are
        // written into the SQL as quoted literals.
        sql2.append(" AND ").append("((a").append(".").append("L29").append(" != '").append(Repetition.ON_DEMAND.getCode()).append("') AND (a.")
                .append("L28").append(" < '").append(forecastUpTo).append("')")
                .append(" AND ((a.").append("L70").append(" IS NULL) OR (a.")
                .append("L70").append(" = '') OR (a.").append("L70")
                .append(" > '").append(System.currentTimeMillis()).append("')")
                .append(")) AND ").append("L22").append(" = '1' ");
        sql2.append(" ORDER BY ").append("a").append(".").append("L28");

        Cursor cursor2 = queryRecords(sql2);

        // Scheduled rows are loaded first, so they lead records; in flat mode the first three
        // entries, which become card items, are the earliest scheduled ones that were not just
        // generated.
        loadRecords(dateFormat, cursor2);
        loadRecords(dateFormat, cursor1);

        buildRows();
    }

    /**
     * Turns records into card content. In grouped mode that is one total item plus a header row
     * per L20 group with its template rows; in flat mode it is card items followed by plain rows.
     * It relies on reload having cleared items and holders.
     */
    private void buildRows() {
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                host.getMainActivity().hapticFeedback(v);
                // Tags are built as type + ",;-" + recordId, so a tag such as "K,;-42" splits into
                // "K" and "42". Index 0 is decoded as the kind and index 1 is parsed by
                // Long.valueOf as the template id.
                String[] idAndTypeHolder = v.getTag().toString().split(",;-");
                host.getMainActivity().createDocumentFromTemplate(Long.valueOf(idAndTypeHolder[1]),
                        TransactionKind.fromCode(idAndTypeHolder[0]));

                return true;
            }
        };

        // Grouping applies only when there is at least one record. With grouping on and no
        // records, the flat branch runs and adds nothing.
        if (isGroupedByType() && (records.size() > 0)) {
            // Sums amounts per account name across all groups, parsing each L10 text with
            // parseAmountOrZero so an unparsable amount counts as zero. For example, templates of
            // 10 and 5 on "Cash" and 7 on "Card" give 15 for Cash and 7 for Card on a single total
            // line.
            HashMap<String, BigDecimal> totalSumsHolder = new HashMap<>();
            HashMap<String, ArrayList<TemplateRecord>> grouped = new HashMap<>();
            for (TemplateRecord r : records) {
                if (totalSumsHolder.containsKey(r.accountName)) {
                    totalSumsHolder.put(r.accountName,
                            totalSumsHolder.get(r.accountName).add(MoneyFormat.parseAmountOrZero(r.amount)));
                } else {
                    totalSumsHolder.put(r.accountName, MoneyFormat.parseAmountOrZero(r.amount));
                }

                if (grouped.containsKey(r.groupKey)) {
                    grouped.get(r.groupKey).add(r);
                } else {
                    ArrayList<TemplateRecord> group = new ArrayList<>();
                    group.add(r);

                    grouped.put(r.groupKey, group);
                }
            }

            // The totals are joined as "amount account" pairs separated by ", ". HashMap iteration
            // order is not insertion order, so the account order can differ from the template
            // order.
            String accountsWithSums = "";
            for (String accountName : totalSumsHolder.keySet()) {
                if (!"".equals(accountsWithSums)) {
                    accountsWithSums += ", ";
                }

                accountsWithSums += MoneyFormat.formatMoneyAmount(totalSumsHolder.get(accountName));
                accountsWithSums += " ";
                accountsWithSums += accountName;
            }

            // In grouped mode this total is the only CardItem; everything else goes into holders.
            CardItem overview = new CardItem();
            overview.title = AppUtils.fromHtml(host.getString(R.string.total_lbl));
            overview.value = AppUtils.fromHtml(accountsWithSums);
            items.add(overview);

            // As with the totals, group headers follow HashMap iteration order, not the order of
            // the records.
            for (String groupKey : grouped.keySet()) {
                View groupView = LayoutInflater.from(host.getMainActivity())
                        .inflate(R.layout.dashboard_card_group_row, null);

                final TextView leftPart = (TextView) groupView.findViewById(R.id.left_part);
                leftPart.setText(OperationType.fromCode(groupKey));

                TextView rightPart = (TextView) groupView.findViewById(R.id.right_part);
                rightPart.setText("");

                final CardRow groupRow = new CardRow(groupView);
                holders.add(groupRow);
                // The flag starts equal to the collapsed setting, which matches toggleGroup's
                // reading of expanded as "children are currently hidden".
                groupRow.expanded = isGroupsCollapsed();

                ImageView collapsedImageView = (ImageView) groupView.findViewById(R.id.collapse);
                if (isGroupsCollapsed()) {
                    collapsedImageView.setImageResource(R.drawable.show_details_down);
                } else {
                    collapsedImageView.setImageResource(R.drawable.show_details_up);
                }
                collapsedImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleGroup(v, groupRow);
                    }
                });

                // Tapping the label also toggles the group. The collapse icon is found through the
                // shared parent, because toggleGroup casts the view it receives to ImageView.
                leftPart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleGroup(((ViewGroup) v.getParent()).findViewById(R.id.collapse), groupRow);
                    }
                });

                ArrayList<TemplateRecord> templateRecords = grouped.get(groupKey);
                // Every child row is built and kept in childViews, but it is added to holders only
                // when groups start expanded. Collapsed groups therefore show just their header
                // until toggled.
                for (TemplateRecord record : templateRecords) {
                    View childView = createRow(record, longClickListener,
                            record.type + ",;-" + record.recordId);
                    groupRow.childViews.add(childView);
                    if (!isGroupsCollapsed()) {
                        CardRow childRow = new CardRow(childView);
                        holders.add(childRow);
                    }
                }
            }
        } else {
            // Flat mode turns records into CardItems, each with a title, detail, menu listener and
            // long-click key, until items holds three; any further record becomes a full row in
            // holders. For example, five records give three items and two rows.
            for (TemplateRecord record : records) {
                String entryKey = record.type + ",;-" + record.recordId;
                if ((items.size() < 3) || (records.size() < 4)) {
                    CardItem card = new CardItem();
                    card.longClickListener = longClickListener;
                    card.note = entryKey;
                    card.title = AppUtils.fromHtml(record.leftText);
                    card.detail = AppUtils.fromHtml(record.detailText);
                    card.clickListener = createMenuListener(!Repetition.ON_DEMAND.getCode().equals(record.repetition),
                            record.recordId, record.type,
                            record.dueDate, record.alarmDate, record.alarmKey);
                    items.add(card);
                } else {
                    holders.add(new CardRow(createRow(record, longClickListener, entryKey)));
                }
            }
        }
    }

    /**
     * Lets anonymous listeners mark the card changed; inside them, this would refer to the
     * listener, not the card.
     */
    private void notifyCardChanged() {
        host.markChanged(this);
    }

    private boolean isGroupsCollapsed() {
        if (groupsCollapsed == null) {
            groupsCollapsed = BaseActivity.getDefaultPrefs().getBoolean("I47", false);
        }

        return groupsCollapsed;
    }

    private boolean isGroupedByType() {
        if (groupByType == null) {
            groupByType = BaseActivity.getDefaultPrefs().getBoolean("I46", false);
        }

        return groupByType;
    }

    /**
     * Exceptions escaping reload, including the RuntimeException thrown by markDone or reschedule
     * during generation, go to reportError and do not propagate.
     */
    @Override
    public void refresh() {
        try {
            reload();
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Sets L27 to 0 for one template through a compiled statement inside a transaction, then marks
     * the card changed. On failure it logs and rethrows as a RuntimeException, and endTransaction
     * rolls back because setTransactionSuccessful was not reached.
     */
    public void markDone(long id) {
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("UPDATE ").append("T17").append(" SET ").append("L27").append(" =?");
            updateSql.append(" WHERE ").append("id").append(" = ? ");

            SQLiteStatement updateStatement = writableDatabase.compileStatement(updateSql.toString());
            // Index 1 is the new L27 value 0 and index 2 is the template id, in the order of the
            // placeholders in the SQL.
            updateStatement.bindLong(1, 0);
            updateStatement.bindLong(2, id);
            updateStatement.execute();

            host.showMessage(host.getString(R.string.done_successfully));

            writableDatabase.setTransactionSuccessful();
            host.markChanged(this);
        } catch (Exception e) {
            host.getMainActivity().logError("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * The due date (L28) and L16 are both shifted by the same number of days, and then
     * calculateAlarmTime recomputes L16 from the alarm key and the new date. For example, postponing
     * by 3 days moves L28 forward by 3 days.
     */
    public void postponeDays(long id, int days, long currentDate, long alarmDate, String alarmKey) {
        long newDate = AppUtils.addDays(currentDate, days);
        long newAlarmDate = AppUtils.addDays(alarmDate, days);
        // The shifted alarm is only a starting value. calculateAlarmTime receives the key, the new
        // due date and that value, and its result is what reschedule stores in L16.
        newAlarmDate = TaskDocumentFragment.calculateAlarmTime(alarmKey, newDate, newAlarmDate);

        reschedule(id, newDate, newAlarmDate, alarmKey);
    }

    /**
     * Works like postponeDays with a fixed 7: a template due on the 10th moves to the 17th, and
     * its alarm moves by the same seven days before calculateAlarmTime adjusts it.
     */
    public void postponeWeeks(long id, long currentDate, long alarmDate, String alarmKey) {
        long newDate = AppUtils.addDays(currentDate, 7);
        long newAlarmDate = AppUtils.addDays(alarmDate, 7);
        newAlarmDate = TaskDocumentFragment.calculateAlarmTime(alarmKey, newDate, newAlarmDate);

        reschedule(id, newDate, newAlarmDate, alarmKey);
    }

    /**
     * Shifts both times by one calendar month with addMonthsToMillis, so a template due on the 5th
     * moves to the 5th of the next month, not by a fixed day count.
     */
    public void postponeMonths(long id, long currentDate, long alarmDate, String alarmKey) {
        long newDate = AppUtils.addMonthsToMillis(currentDate, 1);
        long newAlarmDate = AppUtils.addMonthsToMillis(alarmDate, 1);
        newAlarmDate = TaskDocumentFragment.calculateAlarmTime(alarmKey, newDate, newAlarmDate);

        reschedule(id, newDate, newAlarmDate, alarmKey);
    }

    /**
     * Writes the new L28 and L16 for one template in a transaction and shows a snackbar with the
     * new date and a change action, then marks the card changed. A failure is logged and rethrown
     * as a RuntimeException, and the update is rolled back.
     */
    private void reschedule(final long id, final long newDate, final long newAlarmDate, final String alarmKey) {
        SQLiteDatabase writableDatabase = HandyApplication.getDatabase().getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("UPDATE ").append("T17").append(" SET ").append("L28")
                    .append(" =?,").append("L16").append(" =?");
            updateSql.append(" WHERE ").append("id").append(" = ? ");

            SQLiteStatement updateStatement = writableDatabase.compileStatement(updateSql.toString());
            updateStatement.bindLong(1, newDate);
            updateStatement.bindLong(2, newAlarmDate);
            updateStatement.bindLong(3, id);
            updateStatement.execute();

            SharedPreferences sharedPrefs = BaseActivity.getDefaultPrefs();
            // Here the S11 pattern is used as stored, without shortenYear, with dd/MM/yyyy when
            // unset.
            String dateFormatStr = sharedPrefs.getString("S11", "dd/MM/yyyy");
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr,
                    AppUtils.getCurrentLocale());

            Date nextDate = new Date(newDate);
            // The change action opens a full date-time picker preset to newDate. The picked value
            // serves as both the date and the alarm base for calculateAlarmTime, and
            // updateTemplateSchedule stores the result later, outside this transaction.
            View.OnClickListener demoModeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateTimePickerDialog.newInstance(new DateTimePickerDialog.DateSelectedListener() {
                        @Override
                        public void onDateSelected(long dateValue) {
                            long newAlarmDate = TaskDocumentFragment.calculateAlarmTime(
                                    alarmKey, dateValue, dateValue);

                            host.getMainActivity().updateTemplateSchedule(id, dateValue, newAlarmDate);
                            notifyCardChanged();
                        }
                    }, newDate, DateTimePickerDialog.PickerMode.FULL, DateTimeBox.is24Hour())
                            .show(host.getMainActivity().getDialogFragmentManager(),
                                    DateTimePickerDialog.class.getName());
                }
            };

            host.showSnackbar(host.getString(R.string.new_next_date_for_template_is)
                    + " - " + dateFormat.format(nextDate), demoModeClickListener, host
                    .getString(R.string.change_action_txt));

            // The update is committed only after it and the snackbar succeeded.
            writableDatabase.setTransactionSuccessful();
            host.markChanged(this);
        } catch (Exception e) {
            host.getMainActivity().logError("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * The group toggle's label always offers the opposite of the current mode.
     */
    @Override
    public void buildMenu(Menu menu) {
        if (isGroupedByType()) {
            menu.add(Menu.NONE, R.id.dash_card_template_group_by_type, Menu.NONE,
                    host.getString(R.string.popup_no_group_by_type));
        } else {
            menu.add(Menu.NONE, R.id.dash_card_template_group_by_type, Menu.NONE,
                    host.getString(R.string.popup_group_by_type));
        }

        // The collapse option exists only in grouped mode, and its label names the start-up state
        // it would switch to.
        if (isGroupedByType()) {
            if (isGroupsCollapsed()) {
                menu.add(Menu.NONE, R.id.dash_card_collapse_groups, Menu.NONE,
                        host.getString(R.string.popup_expand_groups_on_start));
            } else {
                menu.add(Menu.NONE, R.id.dash_card_collapse_groups, Menu.NONE,
                        host.getString(R.string.popup_collapse_groups_on_start));
            }
        }
    }

    /**
     * Each option flips its cached flag through the lazy getter, saves it to the preference with
     * apply, and marks the card changed so the next rebuild uses the new mode.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.dash_card_template_group_by_type) {
            groupByType = !isGroupedByType();
            // apply writes the preference asynchronously, but the cached field already holds the
            // new value, so the rebuild sees it at once.
            BaseActivity.getDefaultPrefs().edit().putBoolean("I46", groupByType).apply();
            host.markChanged(this);

            return true;
        }

        if (id == R.id.dash_card_collapse_groups) {
            groupsCollapsed = !isGroupsCollapsed();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I47", groupsCollapsed).apply();
            host.markChanged(this);

            return true;
        }

        return false;
    }

    /**
     * This card can be neither collapsed nor expanded from the dashboard, as this and isExpandable
     * return false.
     */
    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public String getCardId() {
        return getCardKey();
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    /**
     * Always reports a badge for this card.
     */
    @Override
    public boolean hasBadge() {
        return true;
    }

    /**
     * This holds one template row as read in loadRecords. dueDate comes from L28, alarmDate from
     * L16, alarmKey from L17, and groupKey from L20.
     */
    public static class TemplateRecord {
        /**
         * The L30 template name, shown as HTML in the title or on the left of a row.
         */
        public String leftText;
        /**
         * The details line built in loadRecords. It can carry HTML color markup from the date
         * buckets.
         */
        public String detailText;
        /**
         * The L29 repetition code. Anything other than the on-demand code enables the postpone
         * submenu.
         */
        public String repetition;
        /**
         * The L8 kind code, used in the long-click tag and decoded by TransactionKind.fromCode.
         */
        public String type;
        /**
         * The T17 id of the template, used by every menu action and in the tag.
         */
        public long recordId;
        public String alarmKey;
        public long alarmDate;
        public long dueDate;
        public String groupKey;
        /**
         * The L10 value as text. buildRows parses it only for the per-account totals, counting it
         * as zero when it cannot be parsed.
         */
        public String amount;
        /**
         * The C47 name joined from T4. It is the key for the totals and is null when no account
         * matched.
         */
        public String accountName;
    }
}
