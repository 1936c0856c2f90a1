/*
 * Edits one SMS parsing template record and its parsing rules. Sample messages are loaded and
 * grouped by sender so the user can pick a text. Rule rows for account, category, currency,
 * required text, terminating text and balance live in an adapter. onLoaded or onNewRecord fills
 * the form, attachHelper checks the rules, and fillValues copies everything into ContentValues
 * columns. Text selected in the sample message is saved when that field loses focus, then turned
 * into rule text by applySelection, which previews amounts through the static parseAmount.
 * initViews waits until setPanelView has supplied all three panels, and onResume clears them
 * again.
 */
package com.beldetec.money.catalog.sms;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.SelectableBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TabsAdapter;
import com.beldetec.money.widget.TextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Listens for clicks on the SMS arrows and the floating button, and for SpinnerBox selections on
 * the data source and sender spinners.
 */
public class SmsTemplateFragment extends RecordDetailFragment implements View.OnClickListener, SpinnerBox.SelectionListener {

    /**
     * Stays null until initViews runs, which is why showFab, hideFab and onPause check it before
     * use.
     */
    public RecyclerView transactionsList;

    /**
     * initViews does nothing until all three of these are non-null, and onResume sets them back to
     * null.
     */
    private View fromPanelView;
    private View parsingPanelView;
    private View balancePanelView;

    private SmsTemplateRuleAdapter adapter;

    /**
     * Holds message bodies keyed by sender address. Because it is a TreeMap, buildSmsItems lists
     * senders in sorted order. reloadSmsList clears and refills it. Inbox lists are newest first
     * because of the date DESC query.
     */
    private final TreeMap<String, ArrayList<String>> smsByAddress = new TreeMap<>();
    private String selectedAddress = null;
    /**
     * This is the position of the shown message in the selected sender's list. It resets to 0
     * whenever the sender or the source changes.
     */
    private int smsIndex = 0;
    /**
     * These offsets are saved when the SMS field loses focus and consumed by applySelection, which
     * accepts them in either order and resets both to 0.
     */
    private int selectionStart = 0;
    private int selectionEnd = 0;

    private final ArrayList<ActivityHost> fragments = new ArrayList<>();
    private ViewPager pager;
    /**
     * This list goes to setupSmartGrid with the balance panel. The longer list below goes with the
     * from panel.
     */
    private Integer[] smartBoxIdsTop = new Integer[]{R.id.name_smart_box, R.id.data_source_smart_box,
            R.id.priority_smart_box, R.id.comment_smart_box, R.id.active_smart_box};
    private Integer[] smartBoxIdsBottom = new Integer[]{R.id.type_smart_box, R.id.party_smart_box,
            R.id.project_smart_box, R.id.purse_smart_box, R.id.goods_smart_box, R.id.person_smart_box,
            R.id.save_for_review_smart_box, R.id.save_sms_in_doc_smart_box,
            R.id.notify_on_dashboard_smart_box, R.id.skip_on_sync_smart_box};
    /**
     * onResume sets this from isRestoredFlagD before super.onResume. When it is true, initViews
     * skips loadRecord once and clears it, and onResume reloads only the sender list.
     */
    private boolean needsReload = false;

    public SmsTemplateFragment() {
    }

    /**
     * Reapplies the scroll position and rule rows that onPause stored in the arguments under LSSK.
     * The bundle is removed afterwards, so a later initViews builds rows from loadRecord instead
     * of this snapshot. It writes into adapter, so initViews calls it after setAdapter.
     */
    private void restoreScrollState() {
        if (transactionsList != null) {
            if (getArguments().get("LSSK") != null) {
                Parcelable listState = getArguments().getBundle("LSSK").getParcelable("LSSK");
                transactionsList.getLayoutManager().onRestoreInstanceState(listState);
                ArrayList<ParsingRule> list = (ArrayList<ParsingRule>) getArguments().getBundle("LSSK").getSerializable("LSDK");
                adapter.setItems(list, true);
                getArguments().remove("LSSK");
            }
        }
    }

    /**
     * Runs only when READ_SMS is granted; otherwise the map stays empty and the sender spinner has
     * no entries. Rows come newest first, so index 0 of each sender's list is that sender's latest
     * message.
     */
    private void loadSmsFromInbox() {
        if (AppUtils.hasPermission(getMainActivity(), Manifest.permission.READ_SMS)) {
            Uri allMessages = Uri.parse("content://sms/inbox");
            ContentResolver cr = getMainActivity().getContentResolver();
            Cursor milestonePost = cr.query(allMessages, null, null, null, "date DESC");
            // After moveToFirst, the loop advances getCount times with moveToNext.
            // getColumnIndexOrThrow fails if the address or body column is absent.
            if (milestonePost != null && milestonePost.moveToFirst()) {
                for (int i = 0; i < milestonePost.getCount(); i++) {
                    String address = milestonePost.getString(milestonePost.getColumnIndexOrThrow("address"));
                    String body = milestonePost.getString(milestonePost.getColumnIndexOrThrow("body"));
                    if (smsByAddress.containsKey(address)) {
                        smsByAddress.get(address).add(body);
                    } else {
                        ArrayList<String> smsList = new ArrayList<>();
                        smsList.add(body);
                        smsByAddress.put(address, smsList);
                    }
                    milestonePost.moveToNext();
                }
            }
            // Closes the cursor whenever the query returned one, including when it had no rows.
            if (milestonePost != null) {
                milestonePost.close();
            }
        }
    }

    /**
     * Reads stored push messages instead of inbox SMS: every T38 row whose C17 is not '1', grouped
     * into the same address map. There is no ORDER BY, so list order is whatever SQLite returns.
     */
    private void loadSmsFromDatabase() {
        StringBuilder sbQuery = new StringBuilder().append("SELECT * FROM ")
                .append("T38")
                .append(" WHERE ").append("C17")
                .append(" != '1' ");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor cursor = db.rawQuery(sbQuery.toString(), new String[]{});
        // moveToNext from before the first row visits each row once. The cursor is closed whether
        // or not it had rows.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("M46"));
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("L23"));
                    if (smsByAddress.containsKey(address)) {
                        smsByAddress.get(address).add(body);
                    } else {
                        ArrayList<String> smsList = new ArrayList<>();
                        smsList.add(body);
                        smsByAddress.put(address, smsList);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Adds one entry per PriorityLevel, in enum order. The code is the key and the localized title
     * is the label.
     */
    private ArrayList<SpinnerBox.EntityItem> buildPriorityItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        for (PriorityLevel priorityLevel : PriorityLevel.values()) {
            items.add(new SpinnerBox.EntityItem(priorityLevel.getCode(), getString(priorityLevel.getTitleRes())));
        }
        return items;
    }

    /**
     * Only SMS and PUSH are offered. reloadSmsList reads from the database when the data source
     * spinner holds PUSH's code.
     */
    private ArrayList<SpinnerBox.EntityItem> buildDataSourceItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        items.add(new SpinnerBox.EntityItem(DataSource.SMS.getCode(), getString(DataSource.SMS.getTitleRes())));
        items.add(new SpinnerBox.EntityItem(DataSource.PUSH.getCode(), getString(DataSource.PUSH.getTitleRes())));
        return items;
    }

    /**
     * Five directions are offered as template types. attachHelper skips the category check when
     * the type is a transfer or PURCHASE.
     */
    private ArrayList<SpinnerBox.EntityItem> buildTypeItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        items.add(new SpinnerBox.EntityItem(TransactionDirection.EXPENSE.getCode(), getString(TransactionDirection.EXPENSE.getLabelRes())));
        items.add(new SpinnerBox.EntityItem(TransactionDirection.INCOME.getCode(), getString(TransactionDirection.INCOME.getLabelRes())));
        items.add(new SpinnerBox.EntityItem(TransactionDirection.SALARY.getCode(), getString(TransactionDirection.SALARY.getLabelRes())));
        items.add(new SpinnerBox.EntityItem(TransactionDirection.PURCHASE.getCode(), getString(TransactionDirection.PURCHASE.getLabelRes())));
        items.add(new SpinnerBox.EntityItem(TransactionDirection.TRANSFER_FROM.getCode(), getString(TransactionDirection.TRANSFER_FROM.getLabelRes())));
        return items;
    }

    /**
     * Extracts the amount next to an occurrence of currencyValue in sms; sequence is the number of
     * earlier occurrences to skip, so 0 means the first. With isRight false, digits are read
     * leftwards from the marker, and the right side is used only if that yields nothing. With
     * isRight true, only the right side is read. Returns ZERO with a toast when the marker or the
     * amount is missing or anything throws; a blank marker returns ZERO silently.
     */
    public static BigDecimal parseAmount(Context context, String sms, boolean isRight, int sequence, String currencyValue) {
        if (currencyValue == null || "".equals(currencyValue.trim())) {
            return BigDecimal.ZERO;
        }
        try {
            BigDecimal result = BigDecimal.ZERO;
            // Non-breaking spaces and left-to-right marks become plain spaces, and double spaces
            // are collapsed in one pass, so three spaces become two. The space checks below then
            // mostly see single separators.
            sms = sms.replaceAll("\u00A0", " ").replaceAll("\u200E", " ").replaceAll("  ", " ");
            if (sms == null || "".equals(sms.trim())) {
                return result;
            }

            // skip the earlier occurrences of the currency marker
            while (sequence > 0) {
                int i = sms.indexOf(currencyValue);
                if (i < 0) {
                    SmsTemplateFragment.showMessage(context, context.getString(R.string.currency_not_found_in_sms) + " " + currencyValue);
                    return result;
                }
                // Cuts just past the first character of the found marker rather than its full
                // length, so the next indexOf finds the following occurrence. Example: sequence 1
                // on "USD 5, USD 7" drops "U", leaving "SD 5, USD 7", and the parse below then
                // uses the second USD.
                sms = sms.substring(i + 1);
                sequence--;
            }
            int iCurrency = sms.indexOf(currencyValue);
            if (iCurrency < 0) {
                SmsTemplateFragment.showMessage(context, context.getString(R.string.currency_not_found_in_sms) + " " + currencyValue);
                return result;
            }
            String strLeft = sms.substring(0, iCurrency);
            // A leading space ends the text, so digits at its very start are kept.
            String[] arrLeftSplit = (" " + strLeft).split("");
            String sum = "";
            StringBuilder sbSum = new StringBuilder();
            if (!isRight) {
                // read the amount to the left of the marker, from right to left
                int j = arrLeftSplit.length - 1;
                // isDot means a decimal point has already been taken. isSkipCharacters means a
                // separator was just skipped, so the next character must be a digit for the number
                // to go on.
                boolean isDot = false;
                boolean isSkipCharacters = false;
                for (; j >= 0; j--) {
                    // split("") can yield empty entries. When one sits at index 0, any digits
                    // still pending are flushed into sum.
                    if (arrLeftSplit[j] == null || "".equals(arrLeftSplit[j])) {
                        if (j == 0 && sbSum.length() > 0) {
                            sum = sbSum.reverse().toString() + sum;
                        }
                    } else {
                        // After a skipped separator, the character two places to the right (just
                        // past the separator) is checked first. If it is not a digit, the scan
                        // ends with what it has; otherwise a digit continues the same number and
                        // anything else ends it.
                        if (isSkipCharacters) {
                            boolean isPhoneNumber = false;
                            if (j < (arrLeftSplit.length - 3) && !Character.isDigit(arrLeftSplit[j + 2].charAt(0))) {
                                isPhoneNumber = true;
                            }
                            if (isPhoneNumber) {
                                sum = sbSum.reverse().toString() + sum;
                                break;
                            }
                            if (Character.isDigit(arrLeftSplit[j].charAt(0))) {
                                sbSum.append(arrLeftSplit[j]);
                                isSkipCharacters = false;
                                continue;
                            } else {
                                sum = sbSum.reverse().toString() + sum;
                                break;
                            }
                        }
                        if (Character.isDigit(arrLeftSplit[j].charAt(0))) {
                            sbSum.append(arrLeftSplit[j]);
                        } else {
                            // A dot or comma becomes the decimal point only when none was taken
                            // yet and the digit count is not a multiple of three. After exactly
                            // three digits it counts as a thousands separator and is skipped.
                            // Example: "1,234 USD" collects 432, skips the comma, then takes the
                            // 1, giving 1234.
                            if (isDot == false && (sbSum.length() % 3 != 0) && (".".equals(arrLeftSplit[j]) || ",".equals(arrLeftSplit[j]))) {
                                sbSum.append(".");
                                isDot = true;
                            } else if ((isDot == false && sbSum.length() % 3 != 0) || !(".".equals(arrLeftSplit[j]) || ",".equals(arrLeftSplit[j]))) {
                                // Spaces before any digit are ignored, so a space between the
                                // amount and the marker does no harm.
                                if (!(" ".equals(arrLeftSplit[j]) && sbSum.length() == 0)) {
                                    // A space after digits only closes a group and the scan goes
                                    // on, so space-separated thousands merge: "1 234" becomes
                                    // 1234.
                                    if (" ".equals(arrLeftSplit[j]) && sbSum.length() > 0) {
                                        sum = sbSum.reverse().toString() + sum;
                                        sbSum.delete(0, sbSum.length());
                                    } else if (j == 0 && sbSum.length() > 0) {
                                        sum = sbSum.reverse().toString() + sum;
                                    } else if ("=".equals(arrLeftSplit[j]) && sbSum.length() > 0) {
                                        sum = sbSum.reverse().toString() + sum;
                                        break;
                                    } else if ("+".equals(arrLeftSplit[j]) && sbSum.length() > 0) {
                                        sum = sbSum.reverse().toString() + sum;
                                        break;
                                    } else if (":".equals(arrLeftSplit[j]) && sbSum.length() > 0) {
                                        sum = sbSum.reverse().toString() + sum;
                                        break;
                                    } else if ("/".equals(arrLeftSplit[j]) && sbSum.length() > 0) {
                                        break;
                                    } else if ("*".equals(arrLeftSplit[j]) && sbSum.length() == 4) {
                                        break;
                                    } else {
                                        sum = sbSum.reverse().toString() + sum;
                                        break;
                                    }
                                }
                            } else {
                                // Reached for a dot or comma when a decimal point is already taken
                                // or the digit count is a multiple of three. It is skipped, and
                                // the next character decides whether the number goes on.
                                isSkipCharacters = true;
                            }
                        }
                    }
                }

                // An empty result or a lone '.' means nothing usable was found on the left, and
                // control falls through to the right-hand parse. A leading separator is dropped
                // before MoneyFormat parses the text.
                if (sum.length() > 0 && !".".equals(sum)) {
                    if (sum.startsWith(",") || sum.startsWith(".")) {
                        sum = sum.substring(1);
                    }

                    return MoneyFormat.parseAmount(sum);
                }
            }

            // read the amount to the right of the marker
            String strRight = sms.substring(iCurrency + currencyValue.length());
            String[] arrRightSplit = strRight.split("");
            sbSum = new StringBuilder();
            sum = "";
            boolean isDot = false;
            // Leading spaces are skipped and digits collected. The first dot or comma becomes the
            // decimal point, a space after digits flushes and continues, and any other character
            // ends the scan. Example: "USD 1 234,50." yields 1234.50; the final '.' is a second
            // separator and stops it.
            for (String aChar : arrRightSplit) {
                if (aChar == null || "".equals(aChar)) {
                    continue;
                }
                if (Character.isDigit(aChar.charAt(0))) {
                    sbSum.append(aChar);
                } else {
                    if (isDot == false && (".".equals(aChar) || ",".equals(aChar))) {
                        sbSum.append(".");
                        isDot = true;
                    } else if (" ".equals(aChar) && sbSum.length() == 0) {
                        continue;
                    } else if (" ".equals(aChar) && sbSum.length() > 0) {
                        sum += sbSum.toString();
                        sbSum.delete(0, sbSum.length());
                    } else {
                        sum += sbSum.toString();
                        sbSum.delete(0, sbSum.length());
                        break;
                    }
                }
            }
            // Flushes digits that ran to the end of the text.
            if (sbSum.length() > 0) {
                sum += sbSum.toString();
            }

            if (sum.length() > 0) {
                return MoneyFormat.parseAmount(sum);
            }
            // Reached when neither side produced any digits.
            SmsTemplateFragment.showMessage(context, context.getString(R.string.sms_amount_not_found));
        } catch (Exception x) {
            SmsTemplateFragment.showMessage(context, "AMOUNT ERROR: " + x.getClass().getSimpleName() + ": " + x.getMessage());
        }
        return BigDecimal.ZERO;
    }

    /**
     * A BaseActivity context gets its UI-thread toast. Any other context, null included, is passed
     * as is to the static custom toast.
     */
    private static void showMessage(Context context, String s) {
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).showToastOnUi(s);
        } else {
            BaseActivity.showCustomToast(context, s, true, false);
        }
    }

    /**
     * Both the collapse button and collapseParsingSection use this to hide the grid and set the
     * icon to its expand state.
     */
    private void collapseParsingGrid(ImageView collapseView, GridLayout smartGrid) {
        smartGrid.setVisibility(View.GONE);
        collapseView.setImageResource(R.drawable.show_details_down);
    }

    /**
     * Rebuilds the sender list and shows the first message of the chosen sender. The source
     * follows the data source spinner in the current view; while getView() is null, the inbox is
     * used. entityKey is the sender to preselect, and null leaves the choice to SpinnerBox.
     */
    private void reloadSmsList(View fragmentView, String entityKey) {
        smsByAddress.clear();
        if (getView() != null && DataSource.PUSH.getCode().equals(((SpinnerBox) getView().findViewById(R.id.data_source)).getEntityKey())) {
            loadSmsFromDatabase();
        } else {
            loadSmsFromInbox();
        }
        smsIndex = 0;
        ((EditText) fragmentView.findViewById(R.id.sms)).setText("123.45 $$$. Maybe no access to SMS inbox. ");
        SpinnerBox spinner = (SpinnerBox) fragmentView.findViewById(R.id.from);
        spinner.populate(buildSmsItems(), entityKey);
        // selectedAddress is read back from the spinner after populate, not taken from entityKey.
        selectedAddress = spinner.getEntityKey();
        if (selectedAddress != null && !"".equals(selectedAddress) && smsByAddress.size() > 0) {
            ((EditText) fragmentView.findViewById(R.id.sms)).setText(smsByAddress.get(selectedAddress).get(smsIndex));
        }
    }

    /**
     * Reuses the activity's TabLayout for this fragment's pager. A tab bar that is INVISIBLE is
     * left that way; otherwise it is made visible. The old listener is cleared and the pager is
     * reset to page 0 before binding, so the tabs start on the main page.
     */
    private void setupTabs(View view) {
        TabLayout tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        tabLayout.setOnTabSelectedListener(null);
        pager.setCurrentItem(0);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getThemeColor(getMainActivity(), R.attr.handyTabIndicatorColor));
    }

    @Override
    protected void showFab() {
        super.showFab();
        if (transactionsList != null) {
            // Bottom padding keeps the last rule rows from sitting under the floating button.
            // hideFab removes it again.
            transactionsList.setPadding(0, 0, 0, AppUtils.dpToPx(80));
        }
    }

    /**
     * Runs as the pre-save check. An active template needs a non-blank sample SMS, or false is
     * returned with no message. Currency and account rows need an id and non-blank text, and
     * category rows do too unless the type is a transfer or PURCHASE. Balance, required and
     * terminating rows are not checked. The first failing rule shows its error and returns false,
     * and an inactive template always passes.
     */
    @Override
    protected boolean attachHelper() {
        if (((CheckBox) getView().findViewById(R.id.active)).isChecked()) {
            if ("".equals(((EditText) getView().findViewById(R.id.sms)).getText().toString().trim())) {
                return false;
            }

            for (int i = 0; i < adapter.getItems().size(); i++) {
                ParsingRule dto = adapter.getItems().get(i);
                // Rows with view type 1000 are skipped here, as they are in fillValues.
                if (dto.viewType == 1000) {
                    continue;
                }
                if (ParsingRule.RuleType.CATEGORY.equals(dto.type)) {
                    String type = ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey();
                    if (!TransactionDirection.isTransfer(type) && !TransactionDirection.PURCHASE.getCode().equals(type) && (dto.categoryId == null || dto.smsPart == null || "".equals(dto.smsPart.trim()))) {
                        showError(getString(R.string.please_specify_category_rule));
                        return false;
                    }
                } else if (ParsingRule.RuleType.BALANCE.equals(dto.type)) {
                    // skip
                } else if (ParsingRule.RuleType.CURRENCY.equals(dto.type)) {
                    if (dto.currencyId == null || dto.smsPart == null || "".equals(dto.smsPart.trim())) {
                        showError(getString(R.string.please_specify_currency_rule));
                        return false;
                    }
                } else if (ParsingRule.RuleType.ACCOUNT.equals(dto.type)) {
                    if (dto.accountId == null || dto.smsPart == null || "".equals(dto.smsPart.trim())) {
                        showError(getString(R.string.please_specify_account_rule));
                        return false;
                    }
                } else if (ParsingRule.RuleType.REQUIRED.equals(dto.type)) {
                    // skip
                } else if (ParsingRule.RuleType.TERMINATE.equals(dto.type)) {
                    // skip
                }
            }
        }
        return true;
    }

    /**
     * Calls before all three panels are set return at once. Otherwise it creates a fresh rule
     * adapter and restores any onPause snapshot. It then hooks up the arrows, spinners and SMS
     * field, and loads the record unless a reload is pending. Finally it sets up the collapse
     * button and both smart grids.
     */
    public void initViews() {
        if (parsingPanelView == null || fromPanelView == null || balancePanelView == null) {
            return;
        }
        View f = getView();
        f.findViewById(R.id.sms_left_arrow).setOnClickListener(this);
        f.findViewById(R.id.sms_right_arrow).setOnClickListener(this);

        transactionsList = (RecyclerView) f.findViewById(R.id.transactions);
        // Each run replaces the adapter, so rule rows come only from restoreScrollState,
        // loadRecord or onNewRecord.
        adapter = new SmsTemplateRuleAdapter(this);
        adapter.setDisplayMode(1);
        transactionsList.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        });
        transactionsList.setAdapter(adapter);
        transactionsList.setItemAnimator(null);
        if (transactionsList.getItemAnimator() != null && transactionsList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) transactionsList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        restoreScrollState();

        ((SpinnerBox) f.findViewById(R.id.data_source)).setCallbackListener(this);
        ((SpinnerBox) f.findViewById(R.id.from)).setCallbackListener(this);
        ((EditText) f.findViewById(R.id.sms)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss is handled. The selection is read before resetSelection clears
                // it, so applySelection can still use it after focus moves to a rule field.
                if (hasFocus == false) {
                    // remember selected text
                    selectionStart = ((SelectableBox) v).getBeginSelection();
                    selectionEnd = ((SelectableBox) v).getEndSelection();
                    ((SelectableBox) v).resetSelection();
                }
            }
        });

        // When a reload is pending, loadRecord is skipped once. Clearing the flag lets the next
        // initViews load the record normally.
        if (!needsReload) {
            loadRecord(getView());
        }
        needsReload = false;

        // CHANGING animates layout changes inside transactions_box as its children change size.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        ((LinearLayout) f.findViewById(R.id.transactions_box)).setLayoutTransition(layoutTransition);

        parsingPanelView.findViewById(R.id.collapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().hapticFeedback(v);
                // The grid is looked up two parents above the button, so the layout must keep that
                // nesting.
                GridLayout smartGrid = (GridLayout) ((View) v.getParent().getParent()).findViewById(R.id.parsing_smart_grid);
                if (smartGrid.getVisibility() == View.GONE) {
                    ((ImageView) v).setImageResource(R.drawable.show_details_up);
                    smartGrid.setVisibility(View.VISIBLE);
                } else {
                    collapseParsingGrid((ImageView) v, smartGrid);
                    smartGrid.setVisibility(View.GONE);
                    ((ImageView) v).setImageResource(R.drawable.show_details_down);
                }
            }
        });

        // The balance panel gets the top id list under B82, and the from panel gets the bottom
        // list under B83.
        setupSmartGrid(balancePanelView, "B82", smartBoxIdsTop);
        setupSmartGrid(fromPanelView, "B83", smartBoxIdsBottom);
    }

    /**
     * applySelection calls this before showing the keyboard, to close the parsing grid.
     */
    public void collapseParsingSection() {
        collapseParsingGrid((ImageView) getView().findViewById(R.id.collapse), (GridLayout) getView().findViewById(R.id.parsing_smart_grid));
    }

    /**
     * Each address is used as both key and label, and items follow the TreeMap's sorted order.
     */
    public ArrayList<SpinnerBox.EntityItem> buildSmsItems() {
        ArrayList<SpinnerBox.EntityItem> items = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : smsByAddress.entrySet()) {
            items.add(new SpinnerBox.EntityItem(entry.getKey(), entry.getKey()));
        }

        return items;
    }

    /**
     * Reads one template row together with the display names of the records it references, joined
     * by id. The names come back under the aliases onLoaded reads; for example, c.C8 AS C27 is
     * read there as the category name. LEFT JOIN keeps the row when a reference is unset, leaving
     * that name null. The cursor is returned open.
     */
    @Override
    protected Cursor queryById(long id) {
        String tableName = getTableName();
        SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        String query = "SELECT a.*," +
                "b.C8 AS C47," +
                "h.C8 AS L83," +
                "c.C8 AS C27," +
                "k.C8 AS L85," +
                "m.C8 AS M7," +
                "d.C8 AS C76," +
                "e.C8 AS L68," +
                "g.C8 AS C66," +
                "l.C8 AS C87," +
                "n.C8 AS C45" +
                " FROM " + tableName + " a" +
                " LEFT JOIN T4 b ON a.C46 = b.id LEFT JOIN T6 c ON a.C26 = c.id" +
                " LEFT JOIN T2 d ON a.C75 = d.id" +
                " LEFT JOIN T2 e ON a.L66 = e.id" +
                " LEFT JOIN T7 g ON a.C53 = g.id" +
                " LEFT JOIN T4 h ON a.L82 = h.id" +
                " LEFT JOIN T6 k ON a.L84 = k.id" +
                " LEFT JOIN T8 l ON a.C83 = l.id" +
                " LEFT JOIN T32 m ON a.L71 = m.id" +
                " LEFT JOIN T24 n ON a.C42 = n.id" +
                " WHERE a.id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(id)});

        return cursor;
    }

    /**
     * When callerId equals this constant, the sender list is rebuilt with no preselection.
     * Otherwise key is taken as a sender address, and its first message is shown. An address with
     * no list leaves the SMS field unchanged.
     */
    @Override
    public void onSelected(long callerId, String key, String label, String parentRecordId) {
        if (2131296667L == callerId) {
            reloadSmsList(getView(), null);
        } else {
            selectedAddress = key;
            smsIndex = 0;
            ArrayList<String> smsList = smsByAddress.get(selectedAddress);
            if (smsList != null && smsList.size() > 0) {
                ((EditText) getView().findViewById(R.id.sms)).setText(smsList.get(smsIndex));
            }
        }
    }

    /**
     * Copies the form into database columns for saving. For an external entity the spinner's
     * address is used, falling back to the from_unmodified text when it is blank; otherwise
     * from_unmodified is used directly. Each rule row writes the columns of its type, and since
     * put replaces earlier values, the later of two rows of one type wins. Checkboxes are stored
     * as 1 or 0.
     */
    @Override
    protected void fillValues(ContentValues values, boolean isExternalEntity) {
        if (isExternalEntity) {
            String key = ((SpinnerBox) getView().findViewById(R.id.from)).getEntityKey();
            if (key == null || "".equals(key.trim())) {
                key = ((EditText) getView().findViewById(R.id.from_unmodified)).getText().toString();
            }
            values.put("L59", key);
        } else {
            values.put("L59", ((EditText) getView().findViewById(R.id.from_unmodified)).getText().toString());
        }
        values.put("L60", ((EditText) getView().findViewById(R.id.sms)).getText().toString());
        for (ParsingRule dto : adapter.getItems()) {
            if (dto.viewType == 1000) {
                continue;
            }
            if (ParsingRule.RuleType.CATEGORY.equals(dto.type)) {
                values.put("L62", dto.smsPart);
                values.put("C26", dto.categoryId);
                values.put("M17", dto.caseInsensitive);
            } else if (ParsingRule.RuleType.CURRENCY.equals(dto.type)) {
                values.put("L61", dto.smsPart);
                values.put("C46", dto.currencyId);
                values.put("M49", dto.sumOnRight);
                values.put("L58", dto.currencySequence);
            } else if (ParsingRule.RuleType.BALANCE.equals(dto.type)) {
                values.put("L81", dto.smsPart);
                values.put("L82", dto.balanceCurrencyId);
                values.put("L84", dto.balanceCategoryId);
                values.put("L78", dto.balanceSequence);
                values.put("M12", dto.considerCreditLimit);
                values.put("M13", dto.createExchange);
            } else if (ParsingRule.RuleType.ACCOUNT.equals(dto.type)) {
                values.put("L63", dto.smsPart);
                values.put("C75", dto.accountId);
            } else if (ParsingRule.RuleType.REQUIRED.equals(dto.type)) {
                values.put("L64", dto.smsPart);
            } else if (ParsingRule.RuleType.TERMINATE.equals(dto.type)) {
                values.put("L65", dto.smsPart);
            }
        }
        values.put("L56", ((CheckBox) getView().findViewById(R.id.save_sms_in_doc)).isChecked() ? 1 : 0);
        values.put("L57", ((CheckBox) getView().findViewById(R.id.notify_on_dashboard)).isChecked() ? 1 : 0);
        values.put("L55", ((CheckBox) getView().findViewById(R.id.save_for_review)).isChecked() ? 1 : 0);
        values.put("L27", ((CheckBox) getView().findViewById(R.id.active)).isChecked() ? 1 : 0);

        values.put("L66", ((SelectBox) getView().findViewById(R.id.purse)).getEntityId());
        values.put("C53", ((SelectBox) getView().findViewById(R.id.goods)).getEntityId());
        values.put("C83", ((SelectBox) getView().findViewById(R.id.party)).getEntityId());
        values.put("C42", ((SelectBox) getView().findViewById(R.id.project)).getEntityId());
        values.put("L20", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("L12", ((SpinnerBox) getView().findViewById(R.id.priority)).getEntityKey());
        values.put("L23", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("L71", ((SelectBox) getView().findViewById(R.id.person)).getEntityId());
        values.put("M48", ((SpinnerBox) getView().findViewById(R.id.data_source)).getEntityKey());

        values.put("C18", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
    }

    /**
     * Fills the form from the queryById row. It rebuilds the rule rows in the same order as
     * onNewRecord: account, category, currency, required, terminating, balance. When argument B3
     * is true, the data source stays editable and the sender spinner is kept. Otherwise the source
     * is locked, the spinner is hidden, and the stored address and SMS body are shown as text.
     */
    @Override
    protected void onLoaded(View view, Cursor cursor) {
        String smsBody = cursor.getString(cursor.getColumnIndex("L60"));
        String dataSource = cursor.getString(cursor.getColumnIndex("M48"));
        ((SpinnerBox) view.findViewById(R.id.data_source)).populate(buildDataSourceItems(), dataSource);
        if (!getArguments().getBoolean("B3", false)) {
            ((SpinnerBox) view.findViewById(R.id.data_source)).setEnabled(false);
        }

        // C18 drives the skip-on-sync checkbox, and fillValues writes it back as 1 or 0.
        int active = cursor.getInt(cursor.getColumnIndex("C18"));
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.skip_on_sync);
        checkBox.setChecked(active == 1);
        checkBox.invalidate();

        // Both branches reload the sender list with the stored address. Only the second also swaps
        // the spinner for the stored address text and replaces the message with the stored body.
        if (getArguments() != null && getArguments().getBoolean("B3", false)) {
            reloadSmsList(view, cursor.getString(cursor.getColumnIndex("L59")));
        } else {
            reloadSmsList(view, cursor.getString(cursor.getColumnIndex("L59")));
            view.findViewById(R.id.from_smart_box).setVisibility(View.GONE);
            view.findViewById(R.id.from_unmodified_smart_box).setVisibility(View.VISIBLE);
            ((EditText) view.findViewById(R.id.sms)).setText(smsBody);
            ((EditText) view.findViewById(R.id.from_unmodified)).setText(cursor.getString(cursor.getColumnIndex("L59")));
        }

        SelectBox box = (SelectBox) view.findViewById(R.id.purse);
        box.restoreEntity(cursor.getLong(cursor.getColumnIndex("L66")), cursor.getString(cursor.getColumnIndex("L68")));

        box = (SelectBox) view.findViewById(R.id.goods);
        box.restoreEntity(cursor.getLong(cursor.getColumnIndex("C53")), cursor.getString(cursor.getColumnIndex("C66")));

        box = (SelectBox) view.findViewById(R.id.party);
        box.restoreEntity(cursor.getLong(cursor.getColumnIndex("C83")), cursor.getString(cursor.getColumnIndex("C87")));

        box = (SelectBox) view.findViewById(R.id.project);
        box.restoreEntity(cursor.getLong(cursor.getColumnIndex("C42")), cursor.getString(cursor.getColumnIndex("C45")));

        int onDashboard = cursor.getInt(cursor.getColumnIndex("L57"));
        CheckBox dashboardCheckBox = (CheckBox) view.findViewById(R.id.notify_on_dashboard);
        dashboardCheckBox.setChecked(onDashboard == 1);
        dashboardCheckBox.invalidate();

        int forReview = cursor.getInt(cursor.getColumnIndex("L55"));
        dashboardCheckBox = (CheckBox) view.findViewById(R.id.save_for_review);
        dashboardCheckBox.setChecked(forReview == 1);
        dashboardCheckBox.invalidate();

        int saveInDoc = cursor.getInt(cursor.getColumnIndex("L56"));
        dashboardCheckBox = (CheckBox) view.findViewById(R.id.save_sms_in_doc);
        dashboardCheckBox.setChecked(saveInDoc == 1);
        dashboardCheckBox.invalidate();

        int formEnabled = cursor.getInt(cursor.getColumnIndex("L27"));
        dashboardCheckBox = (CheckBox) view.findViewById(R.id.active);
        dashboardCheckBox.setChecked(formEnabled == 1);
        dashboardCheckBox.invalidate();

        String type = cursor.getString(cursor.getColumnIndex("L20"));
        ArrayList<SpinnerBox.EntityItem> types = buildTypeItems();
        ((SpinnerBox) view.findViewById(R.id.type)).populate(types, type);
        String priority = cursor.getString(cursor.getColumnIndex("L12"));
        ArrayList<SpinnerBox.EntityItem> priorities = buildPriorityItems();
        ((SpinnerBox) view.findViewById(R.id.priority)).populate(priorities, priority);
        ((EditText) view.findViewById(R.id.comment)).setText(cursor.getString(cursor.getColumnIndex("L23")));

        ParsingRule account = new ParsingRule(ParsingRule.RuleType.ACCOUNT);
        account.smsPart = cursor.getString(cursor.getColumnIndex("L63"));
        account.accountId = nonZeroId(cursor.getLong(cursor.getColumnIndex("C75")));
        account.accountName = cursor.getString(cursor.getColumnIndex("C76"));
        adapter.addItem(new ParsingRule(account), account);

        ParsingRule category = new ParsingRule(ParsingRule.RuleType.CATEGORY);
        category.smsPart = cursor.getString(cursor.getColumnIndex("L62"));
        category.categoryId = nonZeroId(cursor.getLong(cursor.getColumnIndex("C26")));
        category.categoryName = cursor.getString(cursor.getColumnIndex("C27"));
        category.caseInsensitive = cursor.getInt(cursor.getColumnIndex("M17"));
        adapter.addItem(new ParsingRule(category), category);

        String smsPart = cursor.getString(cursor.getColumnIndex("L61"));
        ParsingRule currency = new ParsingRule(ParsingRule.RuleType.CURRENCY);
        currency.smsPart = smsPart;
        currency.currencyId = nonZeroId(cursor.getLong(cursor.getColumnIndex("C46")));
        currency.currencyCode = cursor.getString(cursor.getColumnIndex("C47"));
        currency.currencySequence = cursor.getInt(cursor.getColumnIndex("L58"));
        currency.sumOnRight = cursor.getInt(cursor.getColumnIndex("M49"));
        // The amount is previewed only when marker text and a currency are both set, and the
        // preview parses the stored body.
        if (smsPart != null && !"".equals(smsPart) && currency.currencyId != null) {
            BigDecimal value = SmsTemplateFragment.parseAmount(getMainActivity(), smsBody, currency.sumOnRight == 1, currency.currencySequence, smsPart);
            currency.currencyValue = MoneyFormat.formatMoneyAmount(value);
        }
        adapter.addItem(new ParsingRule(currency), currency);

        ParsingRule includeText = new ParsingRule(ParsingRule.RuleType.REQUIRED);
        includeText.smsPart = cursor.getString(cursor.getColumnIndex("L64"));

        adapter.addItem(new ParsingRule(includeText), includeText);

        ParsingRule ignoreText = new ParsingRule(ParsingRule.RuleType.TERMINATE);
        ignoreText.smsPart = cursor.getString(cursor.getColumnIndex("L65"));
        adapter.addItem(new ParsingRule(ignoreText), ignoreText);


        smsPart = cursor.getString(cursor.getColumnIndex("L81"));
        ParsingRule balance = new ParsingRule(ParsingRule.RuleType.BALANCE);
        balance.smsPart = smsPart;
        balance.balanceCurrencyId = nonZeroId(cursor.getLong(cursor.getColumnIndex("L82")));
        balance.balanceCurrencyCode = cursor.getString(cursor.getColumnIndex("L83"));
        balance.balanceSequence = cursor.getInt(cursor.getColumnIndex("L78"));
        balance.balanceCategoryId = nonZeroId(cursor.getLong(cursor.getColumnIndex("L84")));
        balance.balanceCategoryName = cursor.getString(cursor.getColumnIndex("L85"));
        balance.considerCreditLimit = cursor.getInt(cursor.getColumnIndex("M12"));
        balance.createExchange = cursor.getInt(cursor.getColumnIndex("M13"));
        // Runs the same preview for the balance rule, using the balance sequence.
        if (smsPart != null && !"".equals(smsPart) && balance.balanceCurrencyId != null) {
            BigDecimal value = SmsTemplateFragment.parseAmount(getMainActivity(), smsBody, balance.sumOnRight == 1, balance.balanceSequence, smsPart);
            balance.balanceValue = MoneyFormat.formatMoneyAmount(value);
        }
        adapter.addItem(new ParsingRule(balance), balance);

        box = (SelectBox) view.findViewById(R.id.person);
        // The person box is shown only when preference B42 is set; the stored person is restored
        // either way.
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        box.restoreEntity(cursor.getLong(cursor.getColumnIndex("L71")), cursor.getString(cursor.getColumnIndex("M7")));
    }

    /**
     * Turns the saved SMS selection into rule text for the tapped rule field. With no saved
     * selection, it focuses the field after a short delay, collapses the parsing grid and toggles
     * the keyboard. For currency and balance rules, the selection replaces the marker, its
     * occurrence count is stored and shown 1-based, and the amount is previewed. For other rules,
     * the selection is appended with ';'. Nothing happens when isPartViewOfSelectedRule is false.
     */
    public void applySelection(EditText selectedRuleView, boolean isPartViewOfSelectedRule, ParsingRule.RuleType ruleType) {
        if (isPartViewOfSelectedRule) {
            if (selectionStart < 0 || selectionEnd <= 0) {
                // no stored selection: focus the rule field
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedRuleView.requestFocus();
                    }
                }, 399);
                collapseParsingSection();
                toggleKeyboard();
            } else {
                String smsBody = ((EditText) getView().findViewById(R.id.sms)).getText().toString();
                // A selection that no longer fits the current text is ignored. Both offsets are
                // still reset below.
                if (selectionStart <= smsBody.length() && selectionEnd <= smsBody.length()) {
                    String selectedText;
                    if (selectionStart < selectionEnd) {
                        selectedText = smsBody.substring(selectionStart, selectionEnd);
                    } else {
                        selectedText = smsBody.substring(selectionEnd, selectionStart);
                    }
                    // The selection may run backwards, so the lower offset marks where it starts.
                    int startChar = Math.min(selectionStart, selectionEnd);
                    selectionStart = 0;
                    selectionEnd = 0;
                    if (ParsingRule.RuleType.CURRENCY.equals(ruleType) || ParsingRule.RuleType.BALANCE.equals(ruleType)) {
                        selectedRuleView.setText(selectedText);
                        selectedRuleView.setSelection(selectedText.length() - 1);

                        // count earlier occurrences of the selected text
                        int currencySequence = 0;
                        // Matches before the selection are counted with the same one-character
                        // step parseAmount uses to skip, so the stored sequence makes parseAmount
                        // land on the selected occurrence. Example: selecting the second USD in
                        // "USD 5, USD 7" gives startPart "USD 5, ". That has one match, so the
                        // sequence is 1, shown as 2.
                        String startPart = smsBody.substring(0, startChar);
                        int i = startPart.indexOf(selectedText);
                        while (i >= 0) {
                            currencySequence++;
                            startPart = startPart.substring(i + 1);
                            i = startPart.indexOf(selectedText);
                        }
                        // Only the first row of the rule's type is updated.
                        for (ParsingRule rule : adapter.getItems()) {
                            if (ruleType.equals(rule.type)) {
                                if (ParsingRule.RuleType.CURRENCY.equals(ruleType)) {
                                    rule.currencySequence = currencySequence;
                                    ((EditText) ((View) selectedRuleView.getParent().getParent().getParent()).findViewById(R.id.sequence_part))
                                            .setText(String.valueOf(currencySequence + 1));
                                    BigDecimal value = SmsTemplateFragment.parseAmount(getMainActivity(), smsBody, rule.sumOnRight == 1, rule.currencySequence, selectedText);
                                    rule.currencyValue = MoneyFormat.formatMoneyAmount(value);
                                }
                                if (ParsingRule.RuleType.BALANCE.equals(ruleType)) {
                                    rule.balanceSequence = currencySequence;
                                    ((EditText) ((View) selectedRuleView.getParent().getParent().getParent()).findViewById(R.id.sequence_part))
                                            .setText(String.valueOf(currencySequence + 1));
                                    BigDecimal value = SmsTemplateFragment.parseAmount(getMainActivity(), smsBody, rule.sumOnRight == 1, rule.balanceSequence, selectedText);
                                    rule.balanceValue = MoneyFormat.formatMoneyAmount(value);
                                }
                                break;
                            }
                        }
                    } else {
                        // For other rule types, alternatives collect separated by ';', and a blank
                        // or '*' field is replaced instead. Example: "shop" with "cafe" selected
                        // becomes "shop;cafe".
                        String rule = selectedRuleView.getText().toString();
                        if (!"".equals(rule.trim()) && !"*".equals(rule.trim())) {
                            selectedText = rule + ";" + selectedText;
                        }
                        selectedRuleView.setText(selectedText);
                        selectedRuleView.setSelection(selectedText.length() - 1);

                    }
                }
            }
            // The offsets are cleared on every path, so a selection is used once.
            selectionStart = 0;
            selectionEnd = 0;
        }
    }

    /**
     * Shows the empty-name error when the name box fails validation; super.save runs in both
     * cases.
     */
    @Override
    protected void save(boolean saveDraft, boolean stopSendingSms) {
        TextBox name = ((TextBox) getView().findViewById(R.id.name));
        if (name != null) {
            if (!name.validate()) showError(getString(R.string.err_empty_name));
        }
        super.save(saveDraft, stopSendingSms);
    }

    /**
     * The first flag stores the panel as the parsing panel; if only the second is set, it becomes
     * the balance panel, and otherwise the from panel. Each call retries initViews, which proceeds
     * only once all three are set.
     */
    public void setPanelView(boolean updateParsingPanel, boolean updateBalancePanel, View parsingPanelView) {
        if (updateParsingPanel) {
            this.parsingPanelView = parsingPanelView;
        } else if (updateBalancePanel) {
            this.balancePanelView = parsingPanelView;
        } else {
            this.fromPanelView = parsingPanelView;
        }
        initViews();
    }

    @Override
    protected void hideFab() {
        super.hideFab();
        if (transactionsList != null) {
            transactionsList.setPadding(0, 0, 0, 0);
        }
    }

    public void onPanelStateChanged(boolean updateParsingPanel, boolean updateBalancePanel) {

    }

    /**
     * Sets up an empty template: a sender list with no preselection, spinners with no chosen key,
     * and one row per rule type in the same order as onLoaded. The category text starts as '*',
     * which applySelection replaces rather than extends. Currency and balance rows take their
     * currency from app preferences K8 and K9, and the person box uses K39 and K40.
     */
    @Override
    protected void onNewRecord(View view) {
        reloadSmsList(view, null);
        Map<String, ?> prefs = getMainActivity().getAllAppPrefs();
        ArrayList<SpinnerBox.EntityItem> items = buildDataSourceItems();
        ((SpinnerBox) view.findViewById(R.id.data_source)).populate(items, null);
        items = buildPriorityItems();
        ((SpinnerBox) view.findViewById(R.id.priority)).populate(items, null);
        items = buildTypeItems();
        ((SpinnerBox) view.findViewById(R.id.type)).populate(items, null);

        ParsingRule account = new ParsingRule(ParsingRule.RuleType.ACCOUNT);
        adapter.addItem(new ParsingRule(account), account);

        ParsingRule category = new ParsingRule(ParsingRule.RuleType.CATEGORY);
        category.smsPart = "*";
        adapter.addItem(new ParsingRule(category), category);

        ParsingRule currency = new ParsingRule(ParsingRule.RuleType.CURRENCY);
        // A missing preference key gives null, which these casts pass through.
        currency.currencyId = (Long) prefs.get("K8");
        currency.currencyCode = (String) prefs.get("K9");
        adapter.addItem(new ParsingRule(currency), currency);

        ParsingRule includeText = new ParsingRule(ParsingRule.RuleType.REQUIRED);
        adapter.addItem(new ParsingRule(includeText), includeText);

        ParsingRule ignoreText = new ParsingRule(ParsingRule.RuleType.TERMINATE);
        adapter.addItem(new ParsingRule(ignoreText), ignoreText);

        ParsingRule balance = new ParsingRule(ParsingRule.RuleType.BALANCE);
        balance.balanceCurrencyId = (Long) prefs.get("K8");
        balance.balanceCurrencyCode = (String) prefs.get("K9");
        adapter.addItem(new ParsingRule(balance), balance);

        SelectBox box = (SelectBox) view.findViewById(R.id.person);
        if (BaseActivity.getDefaultPrefs().getBoolean("B42", false)) {
            view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        }
        box.restoreEntity((Long) prefs.get("K39"), (String) prefs.get("K40"));
    }

    /**
     * Every click goes to onViewTouched first, and the floating button saves with saveDraft true.
     * The arrows step through the selected sender's messages and wrap around. Right moves to a
     * lower index, wrapping to the last message; left moves to a higher index, wrapping to 0. For
     * inbox lists, which are newest first, right therefore moves toward newer messages.
     */
    @Override
    public void onClick(View v) {
        onViewTouched(v);
        if (v.equals(fabView)) {
            save(true, false);
        } else if (v.getId() == R.id.sms_right_arrow) {
            // An empty map, or a sender with no list, makes the click do nothing.
            if (smsByAddress.size() > 0 && selectedAddress != null && smsByAddress.containsKey(selectedAddress)) {
                ArrayList<String> smsList = smsByAddress.get(selectedAddress);
                if (smsIndex > 0) {
                    smsIndex--;
                } else {
                    smsIndex = smsList.size() - 1;
                }
                ((EditText) getView().findViewById(R.id.sms)).setText(smsList.get(smsIndex));
            }
        } else if (v.getId() == R.id.sms_left_arrow) {
            if (smsByAddress.size() > 0 && selectedAddress != null && smsByAddress.containsKey(selectedAddress)) {
                ArrayList<String> smsList = smsByAddress.get(selectedAddress);
                if (smsIndex + 1 < smsList.size()) {
                    smsIndex++;
                } else {
                    smsIndex = 0;
                }
                ((EditText) getView().findViewById(R.id.sms)).setText(smsList.get(smsIndex));
            }
        }
    }

    /**
     * Inflates the layout, binds this fragment to table T29, creates the floating button and warns
     * if READ_SMS is missing. Then it builds three child pages (main, parsing, settings), each
     * pointing back to this fragment, and attaches them to the pager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog_item_sms_template, group, false);
        setTableName("T29");
        setReloadSuppressed(true);
        setTabsHidden();
        super.fabView = createFab(view, SmsTemplateFragment.this, false);

        if (!AppUtils.hasPermission(getMainActivity(), Manifest.permission.READ_SMS)) {
            showError(getString(R.string.sms_read_permission_required));
        }

        SmsMainFragment mainFragment = new SmsMainFragment();
        mainFragment.setCatalog(SmsTemplateFragment.this);
        mainFragment.setTabsHidden();

        SmsParsingFragment parsingFragment = new SmsParsingFragment();
        parsingFragment.setCatalog(SmsTemplateFragment.this);
        parsingFragment.setTabsHidden();

        SmsSettingsFragment settingsFragment = new SmsSettingsFragment();
        settingsFragment.setParent(SmsTemplateFragment.this);
        settingsFragment.setTabsHidden();

        fragments.clear();
        fragments.clear();
        fragments.add(mainFragment);
        fragments.add(parsingFragment);
        fragments.add(settingsFragment);

        pager = (ViewPager) view.findViewById(R.id.viewpager);
        TabsAdapter tabsAdapter = new TabsAdapter(SmsTemplateFragment.this, getChildFragmentManager(), fragments);
        pager.setAdapter(tabsAdapter);
        // With a limit equal to the page count, all three pages stay created while the pager is
        // shown.
        pager.setOffscreenPageLimit(fragments.size());

        return view;
    }

    /**
     * Orientation stays locked while the fragment is shown and is unlocked when it is hidden,
     * matching onResume and onPause.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        lockOrientation(!hidden);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.sms_template);
    }

    /**
     * Saves the layout manager state and the current rule rows into a bundle kept in the arguments
     * under LSSK. restoreScrollState reads that bundle back and removes it. Nothing is saved
     * before initViews has created the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        lockOrientation(false);
        Bundle lastState = new Bundle();
        if (transactionsList != null) {
            if (transactionsList.getLayoutManager() != null) {
                lastState.putParcelable("LSSK", transactionsList.getLayoutManager().onSaveInstanceState());
            }
            lastState.putSerializable("LSDK", adapter.getItems());
            getArguments().putBundle("LSSK", lastState);
        }
    }

    /**
     * needsReload is read before super.onResume runs. On reload, the stored address text is used
     * when argument B1 is positive; otherwise the sender spinner's key is used. The panel views
     * are then cleared, so initViews waits until all three are set again.
     */
    @Override
    public void onResume() {
        needsReload = isRestoredFlagD();
        super.onResume();
        lockOrientation(true);
        if (needsReload) {
            if (getArguments() != null && getArguments().getLong("B1", 0) > 0) {
                reloadSmsList(getView(), ((EditText) getView().findViewById(R.id.from_unmodified)).getText().toString());
            } else {
                reloadSmsList(getView(), ((SpinnerBox) getView().findViewById(R.id.from)).getEntityKey());
            }
        }
        this.balancePanelView = null;
        this.fromPanelView = null;
        this.parsingPanelView = null;
    }

    /**
     * Tabs are bound here because setupTabs needs the pager that onCreateView created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTabs(view);
    }

}
