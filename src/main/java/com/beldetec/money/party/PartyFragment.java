/*
 * Edits one party record from table T8 across three pager pages (data, contacts, settlements) and
 * lists that party's transactions and deals under a colored balance row. onCreateView builds the
 * pages, and each page reports its root view through setTabView. Only once all three views are
 * known does setupViews wire the name box, load the record, build the adapter over the shared rows
 * list and lay out the field grids. loadBalanceRow clears rows, refills them through
 * loadTransactions and then adds the balance row. onPause stores scroll state and rows in the
 * arguments for setupViews to restore, and pageIndex carries the selected tab across navigation to
 * a linked record.
 */
package com.beldetec.money.party;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.util.Linkify;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beldetec.money.ActivityHost;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.transaction.TransactionKind;
import com.beldetec.money.deal.DealFragment;
import com.beldetec.money.document.list.TransactionFragment;
import com.beldetec.money.selection.RecordDetailFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.CalculatorBox;
import com.beldetec.money.widget.CallBox;
import com.beldetec.money.widget.ContactBox;
import com.beldetec.money.widget.EmailBox;
import com.beldetec.money.widget.LocationBox;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TabsAdapter;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class PartyFragment extends RecordDetailFragment
        implements View.OnClickListener, ContactBox.ContactPickListener, ContactBox.EntityClearListener, DragStartListener {

    /**
     * Built in setupViews over the rows list, so changes to rows appear after
     * notifyDataSetChanged.
     */
    private PartySettlementAdapter adapter;
    /**
     * Root views of the pages, filled by setTabView; setupViews does nothing until all three are
     * non-null.
     */
    private View contactsTabView;
    private View transactionTabView;
    private View settlementTabView;
    /**
     * Pages in tab order: data at index 0, contacts at 1, settlements at 2.
     */
    private final ArrayList<ActivityHost> tabFragments = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Shared list: loadBalanceRow clears it, loadTransactions appends to it and the adapter reads
     * from it.
     */
    private final ArrayList<PartyRow> rows = new ArrayList<>();
    private RecyclerView itemList;
    /**
     * Created in setupViews; onStartDrag needs it to exist first.
     */
    public ItemTouchHelper itemTouchHelper;
    /**
     * Linked contact id. When it is null or blank, the contact menu view is hidden and openContact
     * does nothing; onEntityCleared sets it to an empty string.
     */
    private String contactId;
    /**
     * Page restored by setupTabs; onItemLongClick saves it before opening a linked record, so the
     * same page comes back afterwards.
     */
    private int pageIndex = 0;


    /**
     * Field boxes laid out by setupSmartGrid on the data page under key B77.
     */
    private Integer[] mainFieldIds = new Integer[]{R.id.name_smart_box,  R.id.type_smart_box,  R.id.color_smart_box, R.id.comment_smart_box,
            R.id.track_balance_smart_box,  R.id.skip_on_sync_smart_box, R.id.manual_sorting_smart_box};

    /**
     * Field boxes laid out by setupSmartGrid on the contacts page under key B78.
     */
    private Integer[] contactFieldIds = new Integer[]{R.id.mobile_smart_box,  R.id.phone_smart_box,  R.id.work_phone_smart_box,
            R.id.email_smart_box, R.id.address_smart_box};


    /**
     * Receives visibility changes from the pages' setUserVisibleHint, which always pass true for
     * parentVisible.
     */
    public void onTabVisibilityChanged(boolean parentVisible, boolean selfVisible){
    }


    /**
     * Rebuilds rows from scratch for the party id in argument B1: it clears the list, appends
     * transactions and deals, then adds one balance row. With no arguments or an id of 0 it
     * returns right after clearing, so rows stay empty and the adapter is not notified.
     */
    private void loadBalanceRow() {
        rows.clear();
        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        long partyId = arguments.getLong("B1", 0L);
        if (partyId == 0L) {
            return;
        }

        final String colorRise = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyIncomeColor));
        final String colorFall = ColorPickerBox.toHex(AppUtils.getThemeColor(getMainActivity(), R.attr.handyExpenseColor));

        // Must come after rows.clear(), since loadTransactions only appends.
        loadTransactions(partyId, colorFall, colorRise);


        //load current balance map
        String result = "";
        final ArrayMap<String, BigDecimal> balanceMap = getBalanceMap(System.currentTimeMillis(), partyId);
        if (balanceMap != null && !balanceMap.isEmpty()) {
            // One line per currency key: negative values use the expense color, while zero and
            // positive values use the income color, and each line ends with <br/>. For example,
            // {USD: -5, EUR: 10} gives the USD line in expense color, then the EUR line in income
            // color.
            for (Map.Entry<String, BigDecimal> next : balanceMap.entrySet()) {
                result += BigDecimal.ZERO.compareTo(next.getValue()) > 0 ?
                        AppUtils.colorizeHtml(colorFall,
                                MoneyFormat.formatMoneyAmount(next.getValue()) + " " + next.getKey()) :
                        AppUtils.colorizeHtml(colorRise,
                                MoneyFormat.formatMoneyAmount(next.getValue()) + " " + next.getKey());

                result += "<br/>";
            }
        } else {
            // With no balances, a plain zero amount with the account key is shown instead.
            result += "0.00" + " " + getAccountKey(getMainActivity());
        }


        // Placement matches the transaction order. With the guide on, rows run oldest first and
        // the balance goes last; otherwise rows run newest first and the balance goes on top. Its
        // null row type makes onItemLongClick ignore it.
        if (isGuideEnabled()){
            final PartyRow row =
                    new PartyRow(0L, 0L, null, null, getString(R.string.balance_lbl), result);

            rows.add(row);
        } else {
            rows.add(0, new PartyRow(0L, 0L, null, null, getString(R.string.balance_lbl), result));
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    protected int getMenuResId() {
        return R.menu.contact_and_save;
    }

    @Override
    protected boolean attachHelper() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Re-links the activity's tab bar to this pager whenever the fragment is shown again.
        if (!hidden && isAdded() && getMainActivity() != null) {
            final View rootView = getView();
            setupTabs(rootView);
        }
    }

    private void updateContactVisibility(){
        // Looked up in the activity, so it may be absent. INVISIBLE keeps the view's layout space,
        // unlike GONE.
        final View contact = getMainActivity().findViewById(R.id.contact);
        if (contact != null){
            if (contactId != null && !"".equals(contactId.trim())){
                contact.setVisibility(View.VISIBLE);
            } else {
                contact.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void openContact(){
        if (contactId != null && !"".equals(contactId.trim())){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // contactId holds the contact id from onContactPicked, appended as a path segment to
            // the contacts URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(contactId));
            intent.setData(uri);
            getMainActivity().startActivity(intent);
        }
    }

    private void setupTabs(final View view) {
        final TabLayout tabLayout = (TabLayout) getMainActivity().findViewById(R.id.tabs);
        // GONE becomes VISIBLE, while INVISIBLE is left as it is.
        if (tabLayout.getVisibility() != View.INVISIBLE) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        // Drops any listener left from an earlier pager before linking this one.
        tabLayout.setOnTabSelectedListener(null);
        // The page is set before setupWithViewPager, so the tab bar takes pageIndex as its
        // selected tab.
        viewPager.setCurrentItem(pageIndex);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(AppUtils.getThemeColor(getMainActivity(), R.attr.handyTabIndicatorColor));
    }

    /**
     * Runs on every setTabView call but returns until all three page views are known. After that,
     * each further call rebuilds the adapter, reloads rows and attaches a new ItemTouchHelper.
     */
    public void setupViews() {
        if (contactsTabView == null ||
                transactionTabView == null ||
                    settlementTabView == null) {
            return;
        }

        // Resets to the first page; setupTabs is where pageIndex is applied.
        viewPager.setCurrentItem(0);
        final ContactBox contactBox = (ContactBox) getView().findViewById(R.id.name);
        contactBox.setCallback(this);
        contactBox.setLongClickListener(this);

        updateContactVisibility();

        loadRecord(getView());


        itemList = (RecyclerView) getView().findViewById(R.id.item_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        itemList.setLayoutManager(linearLayoutManager);
        itemList.setHasFixedSize(true);

        adapter = new PartySettlementAdapter(rows, this);
        itemList.setAdapter(adapter);

        // The adapter must exist before this call, because loadBalanceRow calls
        // notifyDataSetChanged on it.
        loadBalanceRow();

        // Drag handling uses the same adapter; onStartDrag relies on this helper.
        ItemTouchCallback callback = new ItemTouchCallback(adapter, true);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(itemList);


        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(getActivity()),
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull to refresh reruns the full reload, which runs synchronously here, so the spinner
        // can stop right after.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBalanceRow();
                swipeRefresh.setRefreshing(false);
            }
        });

        //restore the list state saved in onPause
        if (getArguments().get("LSSK") != null){
            // The saved bundle holds the layout manager state under LSSK and the rows list under
            // LSDK, both written by onPause.
            final Bundle listBundleState = getArguments().getBundle("LSSK");
            final Parcelable parcelableSettlementRecyclerState = listBundleState.getParcelable("LSSK");
            itemList.getLayoutManager().onRestoreInstanceState(parcelableSettlementRecyclerState);
            // The saved rows are passed to addItems only when loadBalanceRow left rows empty.
            if (rows.isEmpty()) {
                adapter.addItems((ArrayList<PartyRow>)getArguments().
                        getBundle("LSSK").
                        getSerializable("LSDK"));
            }
            // Removed after use so the saved state is applied only once.
            getArguments().remove("LSSK");
        }

        // setTabView stores the data page view in settlementTabView, so the main fields are laid
        // out there.
        setupSmartGrid(settlementTabView, "B77", mainFieldIds);
        setupSmartGrid(contactsTabView, "B78", contactFieldIds);

        final boolean manualSortEnabled =
                PinLockActivity.
                        getDefaultPrefs().
                        getBoolean("I13", false);
        // Preference I13 only turns the box on; when it is false, the box keeps its layout
        // visibility.
        if (manualSortEnabled){
            settlementTabView.findViewById(R.id.manual_sorting_smart_box).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Appends and never clears, so callers clear rows first. The date pattern comes from
     * preference S11 with yyyy cut to yy, so dd/MM/yyyy becomes dd/MM/yy.
     */
    public void loadTransactions(long accountId, String color_fall, String color_rise) {
        final String hint =
                BaseActivity.
                        getDefaultPrefs().
                        getString("S11", "dd/MM/yyyy");
        final Locale locale = AppUtils.getCurrentLocale();
        SimpleDateFormat dateFormat = new SimpleDateFormat(hint.replace("yyyy", "yy"), locale);
        // Comment text comes from T14 for transactions and from T9 for deals, and the due date C99
        // is 0 for transactions. Rows match C83 to the given id, come newest first by L4 and are
        // capped at 777.
        final String query =
                "SELECT a.* ," +
                        "v.C8 AS C47, " +
                        "CASE WHEN a.L8 = '" + TransactionKind.TRANSACTION.getCode() + "' THEN u.L23 ELSE k.L23 END AS L23, " +
                        "CASE WHEN a.L8 = '" + TransactionKind.TRANSACTION.getCode() + "' THEN 0 " +
                        " ELSE k.C99 END AS C99 " +
                        "FROM T21 a " +
                        " LEFT JOIN T14 u ON a.L7 = u.id AND a.L8 = '" + TransactionKind.TRANSACTION.getCode() + "' " +
                        " LEFT JOIN T9 k ON a.L7 = k.id AND a.L8 = '" + TransactionKind.DEAL.getCode() + "' " +
                        " LEFT JOIN T4 v ON a.C46 = v.id" +
                        " WHERE a.C83 == '" + accountId + "' "+
                        " ORDER BY a.L4 DESC LIMIT 777 ";

        final Cursor cursor =
                HandyApplication.
                        getDatabase().
                            getReadableDatabase().
                                rawQuery(query, new String[]{});
        if (cursor != null){
            if (cursor.getCount() > 0){
                while (cursor.moveToNext()){
                    final long dateInMillis = cursor.getLong(cursor.getColumnIndex("L4"));
                    final String direction = cursor.getString(cursor.getColumnIndex("C74"));
                    final long recordId = cursor.getLong(cursor.getColumnIndex("id"));
                    final long due_date = cursor.getLong(cursor.getColumnIndex("C99"));
                    final String comment = cursor.getString(cursor.getColumnIndex("L23"));
                    final long amount = cursor.getLong(cursor.getColumnIndex("L10"));
                    final String currency = cursor.getString(cursor.getColumnIndex("C47"));
                    final long relatedId = cursor.getLong(cursor.getColumnIndex("L7"));
                    final String relatedType = cursor.getString(cursor.getColumnIndex("L8"));

                    // A due-date prefix is added only for I_BORROW and I_LEND rows with a positive
                    // due date, giving "<date>. " ahead of the comment; all other rows get an
                    // empty prefix.
                    final String label = (due_date > 0L && (
                            (TransactionDirection.I_BORROW.getCode().equals(direction)) ||
                                    (TransactionDirection.I_LEND.getCode().equals(direction)))
                    ) ? dateFormat.format(new Date(due_date)) + ". " : "";
                    //main text
                    final String mainText = label + comment;

                    final String lblText =
                            dateFormat.format(new Date(dateInMillis)) +
                                    ", " + getString(TransactionDirection.getLabelResForCode(direction));

                    // L10 is in cents. Incoming directions use the rise color and all other
                    // directions the fall color.
                    final String amountText = TransactionDirection.isIncoming(direction) ?
                            AppUtils.colorizeHtml(color_rise,
                                    MoneyFormat.formatCents(amount) + " " + currency) :
                            AppUtils.colorizeHtml(color_fall,
                                    MoneyFormat.formatCents(amount) + " " + currency);

                    final PartyRow row =
                            new PartyRow(recordId, relatedId, relatedType, mainText, lblText, amountText);
                    // With the guide on, each row goes to the front, which turns the newest-first
                    // query into oldest-first; otherwise query order is kept.
                    if (isGuideEnabled()) {
                        rows.add(0, row);
                    } else {
                        rows.add(row);
                    }
                }

            }
            cursor.close();
        }
    }

    /**
     * Spinner options are every DebtType except ANY, keyed by code with their string label.
     */
    public ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        final ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        for (DebtType type : DebtType.values()) {
            //skip the ANY type
            if (DebtType.ANY.equals(type)) {
                continue;
            }
            result.add(new SpinnerBox.EntityItem(type.getCode(), getString(type.getLabelRes())));
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog_item_party, container, false);

        // T8 is the party table, the same one PartyListFragment lists.
        setTableName("T8");

        setReloadSuppressed(true);

        //hide tabs on this fragment
        setTabsHidden();

        //fab
        fabView = createFab(view, this, false);


        // Each page gets this fragment as its parent so it can report its root view through
        // setTabView.
        final PartyDataFragment dataFragment = new PartyDataFragment();
        dataFragment.setPartyFragment(this);
        dataFragment.setTabsHidden();
        final PartyContactsFragment contactsFragment = new PartyContactsFragment();
        contactsFragment.setPartyFragment(this);
        contactsFragment.setTabsHidden();
        final PartySettlementFragment settlementsFragment = new PartySettlementFragment();
        settlementsFragment.setPartyFragment(this);
        settlementsFragment.setTabsHidden();
        // Cleared first so that a recreated view does not add a second set of pages.
        tabFragments.clear();
        tabFragments.add(dataFragment);
        tabFragments.add(contactsFragment);
        tabFragments.add(settlementsFragment);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // setupViews waits for all three pages, so all three are kept alive
        viewPager.setOffscreenPageLimit(tabFragments.size());

        final TabsAdapter tabsAdapter = new TabsAdapter(this, getChildFragmentManager(), tabFragments);
        viewPager.setAdapter(tabsAdapter);

        return view;
    }

    @Override
    protected void onLoaded(View view, Cursor dbCursor) {
        final int isSkipOnSync = dbCursor.getInt(dbCursor.getColumnIndex("C18"));
        ((CheckBox) view.findViewById(R.id.skip_on_sync)).setChecked(isSkipOnSync == 1);

        /* C67 */
        ((EmailBox) view.findViewById(R.id.email)).
                setText(dbCursor.getString(dbCursor.getColumnIndex("C67")));
        /* C70 */
        ((LocationBox) view.findViewById(R.id.address)).
                setText(dbCursor.getString(dbCursor.getColumnIndex("C70")));
        /* C71 */
        ((CallBox) view.findViewById(R.id.mobile)).
                setText(dbCursor.getString(dbCursor.getColumnIndex("C71")));
        /* C72 */
        ((CallBox) view.findViewById(R.id.phone)).
                setText(dbCursor.getString(dbCursor.getColumnIndex("C72")));
        /* C73 */
        ((CallBox) view.findViewById(R.id.work_phone)).
                setText(dbCursor.getString(dbCursor.getColumnIndex("C73")));

        final EditText commentEditText = (EditText) view.findViewById(R.id.comment);
        commentEditText.setText(dbCursor.getString(dbCursor.getColumnIndex("L23")));

        //linkify the comment
        Linkify.addLinks(commentEditText, Linkify.ALL);

        // Read before updateContactVisibility below, so the menu view matches the loaded record.
        contactId = dbCursor.getString(dbCursor.getColumnIndex("C16"));

        int benefitInt = dbCursor.getInt(dbCursor.getColumnIndex("L25"));
        ((CheckBox) view.findViewById(R.id.track_balance)).
                setChecked(benefitInt == 1);

        // The stored type code picks the spinner's selection among the buildTypeOptions entries.
        final String dType = dbCursor.getString(dbCursor.getColumnIndex("L20"));
        ((SpinnerBox) view.findViewById(R.id.type)).populate(buildTypeOptions(),
                dType);
        ((ColorPickerBox)getView().findViewById(R.id.color_id)).
                setValueAndRefresh(dbCursor.getString(dbCursor.getColumnIndex("C7")));

        updateContactVisibility();

        final String manualSortValue = dbCursor.getString(dbCursor.getColumnIndex("L47"));
        ((CalculatorBox)view.findViewById(R.id.manual_sorting)).setText(manualSortValue);
    }


    /**
     * New records start with no preselected type and a random color.
     */
    @Override
    protected void onNewRecord(View view) {
        ((SpinnerBox) view.findViewById(R.id.type)).populate(buildTypeOptions(), null);
        ((ColorPickerBox)view.findViewById(R.id.color_id))
                .setValueAndRefresh(AppUtils.randomColorHex());
    }

    /**
     * The third parameter is the root view of whichever page calls. The contacts flag is checked
     * first and wins; otherwise the second flag selects settlementTabView, and if both are false
     * the view goes to transactionTabView. PartyDataFragment passes (false, true) and
     * PartySettlementFragment passes (false, false).
     */
    public void setTabView(boolean isContacts, boolean isTransactions, View contactsTabView){
        if (isContacts){
            this.contactsTabView = contactsTabView;
        } else if (isTransactions){
            this.settlementTabView = contactsTabView;
        } else {
            this.transactionTabView = contactsTabView;
        }

        setupViews();
    }

    /**
     * Acts only on rows with both an id and a type. TRANSACTION rows open TransactionFragment and
     * DEAL rows open DealFragment; any other type does nothing beyond saving pageIndex.
     */
    public void onItemLongClick(View view, PartyViewHolder holder) {
        if (holder.rowId != null && holder.rowType != null){
            final MoneyRecord res = new MoneyRecord();
            res.id = holder.rowId;
            //remember page index
            this.pageIndex = viewPager.getCurrentItem();
            if (TransactionKind.TRANSACTION.getCode().equals(holder.rowType)) {
                getMainActivity().replaceFragmentWithListener(TransactionFragment.class, true, res);
            } else if (TransactionKind.DEAL.getCode().equals(holder.rowType)) {
                getMainActivity().replaceFragmentWithListener(DealFragment.class, true, res);
            }
        }
    }

    @Override
    public void onClick(View view) {
        onViewTouched(view);

        // Only the floating action button triggers a save.
        if (view.equals(fabView)){
            save(true, false);
        }
    }

    /**
     * Writes the same columns that onLoaded reads. Checkboxes become 1 or 0, and C16 may be an
     * empty string after the contact is cleared.
     */
    @Override
    protected void fillValues(ContentValues values, boolean isNewObject) {
        values.put("C67", ((EmailBox)getView().findViewById(R.id.email)).getTextValue());
        values.put("C70", ((LocationBox)getView().findViewById(R.id.address)).getTextValue());
        values.put("C71", ((CallBox)getView().findViewById(R.id.mobile)).getTextValue());
        values.put("C72", ((CallBox)getView().findViewById(R.id.phone)).getTextValue());
        values.put("C73", ((CallBox)getView().findViewById(R.id.work_phone)).getTextValue());
        values.put("L23", ((EditText)getView().findViewById(R.id.comment)).getText().toString());
        values.put("L20", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        values.put("C16", contactId);
        values.put("C18", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        values.put("L25", ((CheckBox) getView().findViewById(R.id.track_balance)).isChecked() ? 1 : 0);
        values.put("C7", ((ColorPickerBox)getView().findViewById(R.id.color_id)).getTextValue());
        values.put("L47", ((CalculatorBox)getView().findViewById(R.id.manual_sorting)).getDigitalValue());
    }

    @Override
    public void onEntityCleared(long id) {
        // Set to an empty string rather than null, so fillValues stores an empty C16.
        contactId = "";

        updateContactVisibility();
    }

    /**
     * Null contact fields become empty strings, so each box is overwritten instead of keeping an
     * old value.
     */
    @Override
    public void onContactPicked(long personId, String contactId, String name,
                                String mobilePhone, String phone, String workPhone, String email, String address) {
        hideKeyboard();

        this.contactId = contactId;

        ((CallBox) getView().findViewById(R.id.mobile)).setText(mobilePhone == null ? "" : mobilePhone);
        ((CallBox) getView().findViewById(R.id.phone)).setText(phone == null ? "" : phone);
        ((CallBox) getView().findViewById(R.id.work_phone)).setText(workPhone == null ? "" : workPhone);
        ((EmailBox) getView().findViewById(R.id.email)).setText(email == null ? "" : email);
        ((LocationBox) getView().findViewById(R.id.address)).setText(address == null ? "" : address);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The contact item is consumed even when no contact is linked, so nothing further handles
        // it.
        if (itemId == R.id.contact){
            //if contact defined
            if (contactId != null && !"".equals(contactId.trim())){
                performHaptic((View)null);
                openContact();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Requires setupViews to have run; before that, itemTouchHelper is null.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Saves the list scroll state and the current rows into the arguments for setupViews to
     * restore; the fragment must have arguments.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (itemList != null) {
            final Parcelable parcelableSettlementRecyclerState;
            final Bundle listBundleState = new Bundle();
            if (itemList.getLayoutManager() != null) {
                parcelableSettlementRecyclerState = itemList.getLayoutManager().onSaveInstanceState();
                listBundleState.putParcelable("LSSK", parcelableSettlementRecyclerState);
            }
            // Rows are saved even when the layout manager state is missing.
            listBundleState.putSerializable("LSDK", adapter.getItems());

            getArguments().putBundle("LSSK", listBundleState);
        }
    }

    /**
     * Re-links the activity's tab bar each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        final View rootView = getView();
        setupTabs(rootView);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.party);
    }

}
