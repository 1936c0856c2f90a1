/*
 * Builds the journal's document list: each reload queries the app database, groups rows under date
 * headers and totals completed rows per currency for each header's summary line. The constructor
 * wires the RecyclerView, swipe helper, sliding details panel and its pager, while loadItems
 * refills the shared items list in place and then adjusts the empty-view switcher, the panel and
 * the recycle-bin controls. The recycleBinShown flag, flipped by toggleRecycleBin, picks which
 * rows the next loadItems fetches, so a toggle must be followed by a reload. Clicks from row
 * holders come back here through onItemClick and onItemLongClick.
 */
package com.beldetec.money.journal;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.transaction.DocumentRowReader;
import com.beldetec.money.transaction.TransactionDirection;
import com.beldetec.money.migration.RecycleBinCleaner;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.SlidingUpPanel;
import com.beldetec.money.widget.colorpicker.ColorPickerBox;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DocumentListPresenter {

    public final RecyclerView recyclerView;
    private final SlidingUpPanel slidingPanel;
    private final String expenseColor;
    private final String incomeColor;
    private final String transferColor;
    private final SimpleDateFormat dateFormat;
    public final JournalAdapter adapter;
    /**
     * Created only when the details pager has more than one page, so it stays null for zero or one
     * page and is read only by the page-change listener registered in that same branch.
     */
    private ArrayList<ImageView> detailIcons;

    public final JournalListFragment fragment;
    /**
     * This single final list instance is handed to the adapter and is cleared and refilled by
     * loadItems, so the adapter sees new rows without being replaced.
     */
    private final ArrayList<DocumentRow> items = new ArrayList<DocumentRow>();
    /**
     * Starts false, so the first load shows regular documents; it selects the query clause and the
     * panel and recycle-bin controls on the next loadItems.
     */
    private boolean recycleBinShown = false;
    /**
     * Left null until shouldUseColors first reads the preference, then cached for the life of this
     * presenter.
     */
    private Boolean useColors;


    public DocumentListPresenter(JournalListFragment fragment, View rootView) {

        this.fragment = fragment;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        slidingPanel = (SlidingUpPanel) rootView.findViewById(R.id.sliding_layout);

        // load the colors used in the summaries
        expenseColor = ColorPickerBox.toHex(AppUtils.getAttributeColor(fragment.getMainActivity(), R.attr.handyExpenseColor));
        incomeColor = ColorPickerBox.toHex(AppUtils.getAttributeColor(fragment.getMainActivity(), R.attr.handyIncomeColor));
        transferColor = ColorPickerBox.toHex(AppUtils.getAttributeColor(fragment.getMainActivity(), R.attr.handyTransferColor));

        // configure the date format
        final SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        final String defaultDate = "dd/MM/yyyy";
        final String dateFormatString = prefs.getString("S11", defaultDate);
        // Used only to render the date text of header rows; the pattern comes from the stored
        // preference and falls back to dd/MM/yyyy when none is set.
        dateFormat = new SimpleDateFormat(dateFormatString, AppUtils.getLocale());

        // set the items layout
        final LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // improve recycler performance
        recyclerView.setHasFixedSize(true);

        // if the user has selected, to show a separator between each item, then do that
        boolean hideSeparators = prefs.getBoolean("B48", false);
        if ( ! hideSeparators) {
            fragment.hideScrollBar(recyclerView);
        }

        // create the adapter
        adapter = new JournalAdapter(items, fragment, fragment);

        // set up the adapter and a touch helper to manage action callbacks
        recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter, true, true);
        fragment.swipeHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        fragment.swipeHelper.attachToRecyclerView(recyclerView);

        // set the sliding panel listeners
        slidingPanel.setPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // not used
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // The details arrow reflects the panel state: an up arrow while collapsed invites
                // opening, a down arrow while expanded invites closing.
                ImageView imageView = (ImageView) slidingPanel.findViewById(R.id.show_details);
                imageView.setImageResource(R.drawable.show_details_up);
            }

            @Override
            public void onPanelExpanded(View panel) {
                ImageView imageView = (ImageView) slidingPanel.findViewById(R.id.show_details);
                imageView.setImageResource(R.drawable.show_details_down);
            }

            @Override
            public void onPanelAnchored(View panel) {
                // not used
            }

        });

        // initialize the pager adapter for the paged details panel
        final int pageCount = fragment.getSectionCount();

        /**
         * Any and all pages design related must be edited in the PagerAdapter class below
         */

        if (pageCount > 0) {

            ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);
            pager.setAdapter(new DetailsPagerAdapter(this, pageCount));
            // A limit above the page count keeps every details page alive, so swiping never
            // destroys and re-inflates a page.
            pager.setOffscreenPageLimit(pageCount + 1);

            if (pageCount > 1) { // if only 1 page, we have no need for the navigation pane buttons

                // show the page indicator dots
                detailIcons = AppUtils.createPageDots(this.fragment.getActivity(), slidingPanel, pageCount);
                AppUtils.updatePageDots(this.fragment.getActivity(), detailIcons, 0, pageCount);
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        AppUtils.updatePageDots(DocumentListPresenter.this.fragment.getActivity(), detailIcons, position, pageCount);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                View moveRightView = rootView.findViewById(R.id.move_right);
                moveRightView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The arrow's grandparent is searched for the pager, so this depends on
                        // the button sitting two levels below a group that contains the viewpager.
                        ViewGroup parent = (ViewGroup) view.getParent().getParent();
                        ViewPager vp = (ViewPager) parent.findViewById(R.id.viewpager);
                        int currentPage = vp.getCurrentItem();

                        // Moving right past the last page wraps around; with pageCount 3 and page
                        // 2 showing, 2 + 1 >= 3 selects page 0.
                        if (currentPage + 1 >= pageCount) {
                            vp.setCurrentItem(0);
                        } else {
                            vp.setCurrentItem(currentPage + 1);
                        }

                    }

                });

                View moveLeftView = rootView.findViewById(R.id.move_left);
                moveLeftView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        ViewGroup parent = (ViewGroup) view.getParent().getParent();
                        ViewPager vp = (ViewPager) parent.findViewById(R.id.viewpager);
                        int currentPage = vp.getCurrentItem();

                        // Moving left from the first page wraps to the last; with pageCount 3 and
                        // page 0 showing, page 2 is selected.
                        if (currentPage - 1 < 0) {
                            vp.setCurrentItem(pageCount - 1);
                        } else {
                            vp.setCurrentItem(currentPage - 1);
                        }

                    }

                });

            } else {
                // With exactly one page there is nothing to navigate, so the toolbar holding the
                // arrows and dots is hidden.
                View detailsToolbar = rootView.findViewById(R.id.details_toolbar);
                detailsToolbar.setVisibility(View.GONE);
            }

        } else {
            // With no sections the whole sliding details area is removed from the layout.
            View slidingContainer = rootView.findViewById(R.id.sliding_container);
            slidingContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one clause per summary type as label, colon, then comma-separated amount and currency
     * pairs ending in a period; for label Income and {EUR: 10, USD: 5} it yields "Income: 10 EUR,
     * 5 USD. " with amounts passed through formatMoneyAmount.
     */
    private String formatSummary(String accountName, ArrayMap<String, BigDecimal> summaryMap, String color) {

        String coloredAccountName = "";

        // An empty map produces an empty string, so a type with no completed rows on that day adds
        // nothing to the header.
        if (summaryMap.size() > 0) {

            coloredAccountName = accountName + ": ";

            for (int i = 0; i < summaryMap.size(); i++) {

                if (i > 0) {
                    coloredAccountName += ", ";
                }

                // A null color yields the plain formatted amount; otherwise the amount is wrapped
                // by AppUtils.colorize while the currency code stays uncolored.
                coloredAccountName += (color == null) ? com.beldetec.money.util.MoneyFormat.formatMoneyAmount(summaryMap.valueAt(i)) : AppUtils.colorize(color, com.beldetec.money.util.MoneyFormat.formatMoneyAmount(summaryMap.valueAt(i)));
                coloredAccountName += " " + summaryMap.keyAt(i);

            }

            coloredAccountName += ". ";

        }

        return coloredAccountName;

    }

    /**
     * Reads the preference once and caches it, so a later change to that preference is not seen by
     * this presenter.
     */
    private boolean shouldUseColors() {

        if ( useColors == null ) {
            useColors = BaseActivity.getDefaultPrefs().getBoolean("B39", false);
        }

        return useColors;

    }

    /**
     * Rebuilds items from the database: one header per run of rows sharing a day index, each
     * followed by its document rows, with summaries written onto a header when the next header
     * starts or the cursor ends.
     */
    public void loadItems() {

        // Clearing first means a null or empty cursor leaves an empty list, which then switches to
        // the empty view below.
        items.clear();

        fragment.isTrashLearned();

        // check if to show regular documents or those in the trash
        String recycleBinClause = recycleBinShown
                                ? " a.C24 == '1' " // show trash
                                : " (a.C24 != '1' OR a.C24 IS NULL) "; // show documents

        // build the filter query
        String query = fragment.buildQuery(recycleBinClause);

        // run the query for the list
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query, new String[0]);

        // Both a null cursor and a zero-count cursor skip row building entirely.
        if (cursor != null) {

            try {

                if (cursor.getCount() > 0) {

                    ArrayMap<String, BigDecimal> incomeMap = new ArrayMap<String, BigDecimal>();
                    ArrayMap<String, BigDecimal> expenseMap = new ArrayMap<String, BigDecimal>();
                    ArrayMap<String, BigDecimal> transferMap = new ArrayMap<String, BigDecimal>();
                    ArrayMap<String, BigDecimal> exchangeMap = new ArrayMap<String, BigDecimal>();

                    MainActivity activity = fragment.getMainActivity();

                    DocumentRowReader reader = new DocumentRowReader(activity, cursor);

                    // Starting at 0 means a first row whose day index is 0 opens no header, so its
                    // item carries an empty header name and its totals are not cleared until a
                    // header exists.
                    long previousDate = 0;
                    DocumentRow currentHeader = null;

                    while (cursor.moveToNext()) {

                        reader.reset();
                        long startDate = reader.getLong("C96");
                        int completed = reader.getInt("L22");
                        long documentId = reader.getLong("id");
                        String documentType = reader.getString("L31");
                        String accountName = reader.getString("M5");
                        String accountIcon = reader.getString("M9");
                        long referenceNumber = reader.getLong("L36");
                        String currencyId = reader.getString("C47");
                        String paidStatus = reader.getString("C74");
                        int detailsIcon = fragment.getItemIconRes(reader);

                        // if this is a transfer, show the correct icon
                        if (reader.isDraft() && "T18".equals(documentType)) {
                            // check which category was selected to display the correct icon
                            long sourceCategoryId = fragment.getArguments().getLong("B14", 0);
                            // When no category argument is passed the value is 0, and the icon
                            // from getItemIconRes is kept.
                            if (sourceCategoryId > 0) {
                                long participantCategoryId = reader.getLong("C80");
                                if (sourceCategoryId == participantCategoryId) {
                                    detailsIcon = R.drawable.doc_indicator_transfer_income;
                                } else {
                                    detailsIcon = R.drawable.doc_indicator_transfer_expense;
                                }
                            }
                        }

                        // 0 is used for an empty or unknown icon key, -1 for the NO_PIC key, and
                        // otherwise the lookup's image resource.
                        int deviceIcon;
                        if (accountIcon == null || "".equals(accountIcon)) {
                            deviceIcon = 0;
                        } else if (DateLookup.NO_PIC.getKey().equals(accountIcon)) {
                            // no icon for this account
                            deviceIcon = -1;
                        } else {
                            DateLookup lookup = DateLookup.fromKey(accountIcon);
                            deviceIcon = lookup != null ? lookup.getImageResource() : 0;
                        }

                        // Headers follow consecutive runs of equal day index in cursor order, so
                        // the same day appearing in two separated runs gets two headers.
                        long diff = AppUtils.getDayIndex(startDate);

                        // Summaries must be flushed into the previous header before currentHeader
                        // is replaced, otherwise that day's totals would be added to the new day.
                        if (previousDate != diff) {

                            previousDate = diff;

                            // save the previous summary before moving to new date
                            appendSummaries(incomeMap, expenseMap, transferMap, exchangeMap, currentHeader);

                            // The header name is the row's start date in the configured pattern,
                            // and each following item copies it.
                            String stringDate = dateFormat.format(new Date(startDate));
                            // Header ids are offset from the first document's id; a header opened
                            // by document 57 gets id 2000000057.
                            currentHeader = new DocumentRow(2000000000L + documentId, stringDate);
                            items.add(currentHeader);

                        }

                        // build the item description
                        String description = fragment.getItemTitle(reader);

                        // add the content line
                        DocumentRow item = new DocumentRow(documentId, documentType, detailsIcon, description, fragment.getItemSubtitle(reader), accountName, deviceIcon, referenceNumber, startDate, reader.getLong("C75"), reader.getLong("C46"), reader.getLong("C80"), reader.getLong("L1"), currentHeader == null ? "" : currentHeader.name, reader.isDraft());

                        // Every row is listed, but only rows with completed equal to 1 count
                        // toward the header's totals.
                        items.add(item);

                        if (completed == 1) {

                            fragment.renderItem(reader);

                            // The checks run in order, so a row whose paid status counts as
                            // incoming or outgoing is totalled there even if its type is T18 or
                            // T19.
                            if (TransactionDirection.isIncoming(paidStatus)) {

                                // Totals are kept per currency id, so mixed currencies on one day
                                // appear as separate pairs; two incoming rows of 10 and 5 in EUR
                                // give EUR 15.
                                if (incomeMap.containsKey(currencyId)) {
                                    incomeMap.put(currencyId, reader.getAmount().add(incomeMap.get(currencyId)));
                                } else {
                                    incomeMap.put(currencyId, reader.getAmount());
                                }

                            } else if (TransactionDirection.isOutgoing(paidStatus)) {

                                if (expenseMap.containsKey(currencyId)) {
                                    expenseMap.put(currencyId, reader.getAmount().add(expenseMap.get(currencyId)));
                                } else {
                                    expenseMap.put(currencyId, reader.getAmount());
                                }

                            } else if ("T18".equals(documentType)) {

                                if (transferMap.containsKey(currencyId)) {
                                    transferMap.put(currencyId, reader.getAmount().add(transferMap.get(currencyId)));
                                } else {
                                    transferMap.put(currencyId, reader.getAmount());
                                }

                            } else if ("T19".equals(documentType)) {

                                if (exchangeMap.containsKey(currencyId)) {
                                    exchangeMap.put(currencyId, reader.getAmount().add(exchangeMap.get(currencyId)));
                                } else {
                                    exchangeMap.put(currencyId, reader.getAmount());
                                }

                            }

                        }

                    }

                    // The last day never meets a following date change, so its summary is written
                    // here after the loop.
                    appendSummaries(incomeMap, expenseMap, transferMap, exchangeMap, currentHeader);
                }

            } finally {

                // Closing in finally releases the cursor even if reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }

			}

		}

        // Child 0 of the switcher is the list and child 1 the empty view; each branch flips only
        // when the wrong child is showing, because showNext and showPrevious would toggle from the
        // right one too.
        if (items.size() == 0) {
            ViewSwitcher viewSwitcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
            if (viewSwitcher.getDisplayedChild() == 0) { // currently showing the list view?
                viewSwitcher.showNext();
            }
        } else {
            ViewSwitcher viewSwitcher = (ViewSwitcher) fragment.getView().findViewById(R.id.switcher);
            if (viewSwitcher.getDisplayedChild() == 1) { // currently showing the empty view?
                viewSwitcher.showPrevious();
            }
        }

        // The details panel is shown only for regular documents and is hidden while the recycle
        // bin is listed.
        if ( ! recycleBinShown ) {

            fragment.getView().findViewById(R.id.sliding_container).setVisibility(View.VISIBLE);

            // setup post delayed so the UI will be ready before setting up the panel
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The posted task can run after the fragment has been detached or while the UI
                    // is locked, so it does nothing in those cases.
                    if (fragment.isAdded() && fragment.getActivity() != null && !fragment.getMainActivity().isUiLocked()) {

                        fragment.setupPanel(slidingPanel);

                        fragment.isTrashLearned();

                    }

                }

            }, 0);

        } else {

            fragment.getView().findViewById(R.id.sliding_container).setVisibility(View.GONE);

        }


        // check if the currently displayed list is for recycle bin or not and show relevant stuff in the UI
        Button cleanRecycleBin = (Button) fragment.getView().findViewById(R.id.clean_recycle_bin);
        TextView recycleBinTxt = (TextView) fragment.getView().findViewById(R.id.recycle_bin_txt);
        // The recycle-bin note and clean button appear only in recycle-bin mode; the button's
        // click runs the cleanup and then asks the fragment to refresh the list.
        if (recycleBinShown) {
            recycleBinTxt.setVisibility(View.VISIBLE);
            cleanRecycleBin.setVisibility(View.VISIBLE);
            cleanRecycleBin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.getMainActivity().hapticFeedback(v);
                    RecycleBinCleaner.runCleanup(null, fragment.getMainActivity());
                    fragment.refreshList(true, false);
                }
            });
        } else {
            recycleBinTxt.setVisibility(View.GONE);
            cleanRecycleBin.setVisibility(View.GONE);
            // Removing the listener when the button is hidden keeps a stale cleanup action from
            // being left attached.
            cleanRecycleBin.setOnClickListener(null);
        }
    }

	/**
	 * Updates the status of the document when the recycle bin is showing or when launchEditor
	 * returns true, then always rebuilds and redraws the list.
	 */
	public void updateItem(long itemId, String title) {

		if ( recycleBinShown || BaseFragment.launchEditor(fragment.getMainActivity(), itemId, title) ) {
			BaseFragment.updateStatus(itemId, title, recycleBinShown);
		}

		// The list is rebuilt before the adapter is notified so the redraw reads the new rows.
		loadItems(); // regenerate the list items

		refreshAdapter(true);

	}

    /**
     * Writes the four per-currency totals into the header as its description, in income, expense,
     * transfer, exchange order, then empties the maps for the next day.
     */
    public void appendSummaries(ArrayMap<String, BigDecimal> incomeMap, ArrayMap<String, BigDecimal> expenseMap, ArrayMap<String, BigDecimal> transferMap, ArrayMap<String, BigDecimal> exchangeMap, DocumentRow currentHeader) {

        // With no header yet, nothing is written and the maps are not cleared, so their totals
        // carry into the next header that gets flushed.
        if (currentHeader != null) {
            currentHeader.description = formatSummary(fragment.getString(R.string.income), incomeMap, shouldUseColors() ? incomeColor : null)
                    + formatSummary(fragment.getString(R.string.expense), expenseMap, shouldUseColors() ? expenseColor : null)
                    + formatSummary(fragment.getString(R.string.transfer_tab), transferMap, shouldUseColors() ? transferColor : null)
                    + formatSummary(fragment.getString(R.string.exchange_tab), exchangeMap, shouldUseColors() ? transferColor : null);

            incomeMap.clear();
            expenseMap.clear();
            transferMap.clear();
            exchangeMap.clear();
        }

    }

    /**
     * Opens the editor only for a positive document id, so holders with an id of 0 or below ignore
     * long presses.
     */
    public void onItemLongClick(View v, DocumentViewHolder holder) {

        if ( holder.documentId > 0 ){
            fragment.openDocumentEditor(holder.documentId, holder.title, false);
        }

    }

    /**
     * Notifies the adapter only when the fragment exists and reports itself ready; the scrollToEnd
     * argument is not read here.
     */
    public void refreshAdapter(boolean scrollToEnd) {
        if (fragment != null && fragment.isFragmentReady()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the last adapter position, and only while the fragment reports the guide as
     * enabled.
     */
    public void scrollToEnd() {
        if (fragment.isGuideEnabled()) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Unlike the long-press path, this opens the editor without checking the document id.
     */
    public void onItemClick(View v, DocumentViewHolder holder) {
        fragment.onViewTouched(v);
        fragment.openDocumentEditor(holder.documentId, holder.title, false);
    }

    /**
     * Supplies up to eight static details layouts, one per position; the pages carry no data
     * binding of their own.
     */
    private class DetailsPagerAdapter extends PagerAdapter {

        private final int pageCount;
        private final DocumentListPresenter presenter;

        public DetailsPagerAdapter(DocumentListPresenter presenter, int pageCount) {
            this.pageCount = pageCount;
            this.presenter = presenter;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view as the page key, so a page matches its key
            // by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = LayoutInflater.from(this.presenter.fragment.getContext());
            View view = null;

            // Positions 0 to 7 each inflate their own layout; the count given at construction
            // decides how many of them the pager requests.
            if (position == 0) {
                view = inflater.inflate(R.layout.document_list_details, container, false);
            } else if (position == 1) {
                view = inflater.inflate(R.layout.document_list_details_2, container, false);
            } else if (position == 2) {
                view = inflater.inflate(R.layout.document_list_details_3, container, false);
            } else if (position == 3) {
                view = inflater.inflate(R.layout.document_list_details_4, container, false);
            } else if (position == 4) {
                view = inflater.inflate(R.layout.document_list_details_5, container, false);
            } else if (position == 5) {
                view = inflater.inflate(R.layout.document_list_details_6, container, false);
            } else if (position == 6) {
                view = inflater.inflate(R.layout.document_list_details_7, container, false);
            } else if (position == 7) {
                view = inflater.inflate(R.layout.document_list_details_8, container, false);
            }

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view added by instantiateItem, using the same view object as key.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles; the dots and arrows are the only navigation.
            return null;
        }

    }

    /**
     * Only flips the flag; callers must reload with loadItems for the list and controls to change.
     */
    public void toggleRecycleBin() {
        recycleBinShown = !recycleBinShown;
    }

    public boolean isRecycleBinShown() {
        return recycleBinShown;
    }

    public int getItemCount() {
        return items.size();
    }
}
