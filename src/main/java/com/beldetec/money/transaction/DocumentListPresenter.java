/*
 * Drives the document list screen. The constructor wires the RecyclerView, its adapter and touch
 * helper, the sliding details panel and its pager, and reload() refills the shared item list from
 * a database query. Each query row becomes an item, and a date separator is inserted whenever a
 * row's day differs from the previous row's. The presenter and the adapter share one list
 * instance, so the adapter must be notified after reload, which deleteItem does through
 * refreshIfVisible. The recycle-bin flag changes the query filter, the adapter's menus and the
 * visible panel and clean-up controls.
 */
package com.beldetec.money.transaction;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import com.beldetec.money.R;
import com.beldetec.money.migration.RecycleBinCleaner;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.SlidingUpPanel;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class for list fragment
 */
public class DocumentListPresenter {

    /**
     * The same instance is handed to the adapter; reload clears and refills it in place.
     */
    private final ArrayList<Transaction> items = new ArrayList<>();
    private final SlidingUpPanel slidingPanel;
    private final RecyclerView recyclerView;
    /**
     * Built once from the S11 preference with the current locale and used for the separator
     * titles.
     */
    private final SimpleDateFormat dateFormat;
    private final String title;
    private final DocumentListAdapter adapter;
    public final TransactionListFragment screen;
    private ArrayList<ImageView> pageDots;
    /**
     * The adapter reads this flag through listHelper, and reload reads it too; a change shows only
     * after the next reload.
     */
    private boolean inRecycleBin = false;

    public DocumentListPresenter(final TransactionListFragment fragment, final String title, View layout) {
        this.screen = fragment;
        this.title = title;
        recyclerView = layout.findViewById(R.id.item_list);
        slidingPanel = layout.findViewById(R.id.sliding_layout);
        SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        // Falls back to dd/MM/yyyy when S11 is unset; a pattern that SimpleDateFormat cannot parse
        // throws IllegalArgumentException here.
        String dateFormatString = prefs.getString("S11", "dd/MM/yyyy");
        dateFormat = new SimpleDateFormat(dateFormatString, AppUtils.getCurrentLocale());
        LinearLayoutManager llm = new LinearLayoutManager(fragment.getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // B48 defaults to false, so the scroll bar is hidden unless that preference is set.
        if (!prefs.getBoolean("B48", false)) {
            screen.hideScrollBar(recyclerView);
        }
        // The fragment serves both as the drag listener and as the host.
        adapter = new DocumentListAdapter(items, screen, screen);
        recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter, true, true);
        // Stored on the fragment's adapter field so the fragment can reach the touch helper.
        screen.adapter = new ItemTouchHelper(callback);
        screen.adapter.attachToRecyclerView(recyclerView);
        // Only expand and collapse matter here: they switch the arrow image between up and down.
        slidingPanel.setPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {
            @Override
            public void onPanelExpanded(View panel) {
                ((ImageView) slidingPanel.findViewById(R.id.show_details))
                        .setImageResource(R.drawable.show_details_up);
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View arg0) {
                ((ImageView) slidingPanel.findViewById(R.id.show_details))
                        .setImageResource(R.drawable.show_details_down);
            }

            @Override
            public void onPanelAnchored(View panel) {
            }
        });
        // The page count decides the panel: 0 hides the whole sliding container, 1 shows one page
        // without the toolbar, and more than 1 adds page dots and wrap-around arrows.
        int count = screen.getSectionCount();
        if (count > 0) {
            final ViewPager viewPager = layout.findViewById(R.id.viewpager);
            viewPager.setAdapter(new DetailsPagerAdapter(this, count));
            // A limit equal to the page count keeps every details page inflated once it has been
            // created.
            viewPager.setOffscreenPageLimit(count);
            if (count > 1) {
                pageDots = AppUtils.createPageDots(screen.getActivity(), slidingPanel, count);
                AppUtils.updatePageDots(screen.getActivity(), pageDots, 0, count);
                final int pageCount = count;
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int pos) {
                        AppUtils.updatePageDots(screen.getActivity(), pageDots, pos, pageCount);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
                layout.findViewById(R.id.move_right).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pager is found from the arrow's grandparent, so the arrow must sit
                        // two levels below a view that contains the pager.
                        ViewPager pager = (ViewPager) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.viewpager);
                        int cur = pager.getCurrentItem() + 1;
                        // Wraps forward: with pageCount 3, moving right from page 2 gives 3, which
                        // resets to 0.
                        if (cur >= pageCount) {
                            cur = 0;
                        }
                        pager.setCurrentItem(cur);
                    }
                });
                layout.findViewById(R.id.move_left).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewPager pager = (ViewPager) ((ViewGroup) v.getParent().getParent()).findViewById(R.id.viewpager);
                        int cur = pager.getCurrentItem() - 1;
                        // Wraps backward: from page 0 the value -1 becomes pageCount - 1.
                        if (cur < 0) {
                            cur = pageCount - 1;
                        }
                        pager.setCurrentItem(cur);
                    }
                });
            } else {
                layout.findViewById(R.id.details_toolbar).setVisibility(View.GONE);
            }
        } else {
            layout.findViewById(R.id.sliding_container).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the database for the current mode, then updates the empty-state
     * switcher, the details panel and the recycle bin controls. It does not notify the adapter
     * itself.
     */
    public void reload() {
        items.clear();
        screen.isTrashLearned();
        // A C24 value of '1' marks recycle-bin rows. Outside the bin, NULL must be listed
        // separately because a plain != comparison with NULL is never true in SQL.
        String filter = " x.C24 == '1' ";
        if (!inRecycleBin) {
            filter = " (x.C24 != '1' OR x.C24 IS NULL) ";
        }
        // The fragment builds the whole SQL statement around this filter.
        String sql = screen.getTypeTitle(filter);

        Cursor c = null;
        try {
            SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
            c = db.rawQuery(sql, new String[0]);
            if ((c != null) && (c.getCount() > 0)) {
                // One reader serves all rows; the reset at the top of each loop clears its per-row
                // caches so the previous row's values are not reused.
                DocumentRowReader reader = new DocumentRowReader(screen.getMainActivity(), c);
                long lastCategoryId = 0;
                boolean isDraft;
                long id, categoryId, otherStoreId;
                int catIcon, markerIcon;
                String topic, icon, descr, iconCode;
                Transaction lastSeparator = null;
                while (c.moveToNext()) {
                    reader.reset();
                    long dt = reader.getLong("C96");
                    id = reader.getLong("id");
                    icon = reader.getString("M9");
                    otherStoreId = reader.getLong("L36");
                    // Marker icon: a null or empty code gives 0, the NO_PIC code gives -1, and any
                    // other code gives its icon, or 0 if the code is unknown.
                    if ((icon != null) && !"".equals(icon)) {
                        if (!DateLookup.NO_PIC.getCode().equals(icon)) {
                            DateLookup marker = DateLookup.fromCode(icon);
                            markerIcon = marker != null ? marker.getIconRes() : 0;
                        } else {
                            markerIcon = -1;
                        }
                    } else {
                        markerIcon = 0;
                    }
                    // M5 is optional in the query; without that column the icon code stays null.
                    iconCode = reader.getColumnIndex("M5") > -1 ? reader.getString("M5") : null;
                    catIcon = screen.getItemIconRes(reader);
                    // Day key for grouping. Only consecutive rows are compared, so the rows of one
                    // day form a single group only if the query returns them together. Because
                    // lastCategoryId starts at 0, the first row always opens a group unless its
                    // day key is 0.
                    categoryId = AppUtils.startOfDay(dt);
                    if (lastCategoryId != categoryId) {
                        lastCategoryId = categoryId;
                        //separator
                        lastSeparator = new Transaction(2000000000L + id, dateFormat.format(new Date(screen.adjustTimestamp(reader, dt))));
                        items.add(lastSeparator);
                    }
                    topic = screen.getItemTitle(reader);
                    descr = screen.getItemSubtitle(reader);
                    isDraft = reader.isDraft();
                    // Each item carries the title of the current separator, or an empty string if
                    // no separator exists yet.
                    Transaction vh = new Transaction(id, catIcon, topic, descr, iconCode, markerIcon, otherStoreId, lastSeparator != null ? lastSeparator.title : "", isDraft);
                    items.add(vh);
                    // Drafts are also passed to the fragment while the reader still points at
                    // their row.
                    if (isDraft) {
                        screen.renderItem(reader);
                    }
                }
            }
        } finally {
            // The cursor is closed even when the query or reading a row fails.
            if (c != null) {
                c.close();
            }
        }
        // Child 1 of the switcher is shown for an empty list and child 0 otherwise; the checks
        // stop repeated reloads from flipping past the intended child.
        if (items.size() == 0) {
            ViewSwitcher vs = (ViewSwitcher) screen.getView().findViewById(R.id.switcher);
            if (vs.getDisplayedChild() == 0) {
                vs.showNext();
            }
        } else {
            ViewSwitcher vs = (ViewSwitcher) screen.getView().findViewById(R.id.switcher);
            if (vs.getDisplayedChild() == 1) {
                vs.showPrevious();
            }
        }
        if (!inRecycleBin) {
            screen.getView().findViewById(R.id.sliding_container).setVisibility(View.VISIBLE);
            // Posting with zero delay runs the panel set-up after the current message on this
            // thread's looper. By then the fragment may be detached, hence the checks inside.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screen.isAdded() && screen.getActivity() != null && !screen.getMainActivity().isFinishingOrDestroyed()) {
                        //refresh details after load
                        screen.setupPanel(slidingPanel);
                        screen.isTrashLearned();
                    }
                }
            }, 0);
        } else {
            screen.getView().findViewById(R.id.sliding_container).setVisibility(View.GONE);
        }
        Button cleanRecycleBin = (Button) screen.getView().findViewById(R.id.clean_recycle_bin);
        TextView recycleBinText = (TextView) screen.getView().findViewById(R.id.recycle_bin_txt);
        // In the bin, the clean-up button empties the bin for this type and then refreshes the
        // list. Outside the bin, the button is hidden and its listener is cleared.
        if (inRecycleBin) {
            recycleBinText.setVisibility(View.VISIBLE);
            cleanRecycleBin.setVisibility(View.VISIBLE);
            // clear recycle bin button
            cleanRecycleBin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // vibrate
                    screen.getMainActivity().hapticFeedback(v);

                    RecycleBinCleaner.runCleanup(screen.getTypeCode(), screen.getMainActivity());
                    screen.refreshList(true, false);
                }
            });
        } else {
            recycleBinText.setVisibility(View.GONE);
            cleanRecycleBin.setVisibility(View.GONE);
            cleanRecycleBin.setOnClickListener(null);
        }
    }

    /**
     * Delete or restore document item
     */
    public void deleteItem(long idToRemove) {
        // delete or restore transaction
        boolean hasTransaction = inRecycleBin || screen.openEntry(idToRemove);
        // In the bin every id is updated. Outside it, openEntry runs first and only a true result
        // leads to the update, since || short-circuits. The list is then rebuilt and the adapter
        // notified.
        if (hasTransaction) {
            BaseFragment.updateStatus(idToRemove, screen.getTypeCode(), inRecycleBin);
        }
        reload();
        refreshIfVisible(true);
    }

    public void onItemLongClick(final View view, final ItemViewHolder holder) {
        // Only positive ids open the list for that item, so rows with id 0 are ignored.
        if (holder.itemId > 0) {
            screen.showListForId(holder.itemId);
        }
    }

    public void refreshIfVisible(boolean force) {
        // The adapter is notified only once the fragment reports it is ready.
        if ((screen != null) && screen.isFragmentReady()) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToEnd() {
        if (screen.isGuideEnabled()) {
            // scroll to the bottom
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    public void onItemClick(final View view, final ItemViewHolder holder) {
        // Gives touch feedback first, then opens the filtered list for the item id that was stored
        // on the holder at bind time.
        screen.onViewTouched(view);
        screen.showListFiltered(holder.itemId);
    }

    public void toggleRecycleBin() {
        // Takes effect on the next reload, which switches the filter and the controls.
        inRecycleBin = !inRecycleBin;
    }

    public boolean isInRecycleBin() {
        return inRecycleBin;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflates one fixed layout for each page position from 0 to 5. Pages are added to and removed
     * from the container directly, so each page object is its own view.
     */
    private class DetailsPagerAdapter extends PagerAdapter {

        private final int pageCount;
        private final DocumentListPresenter presenter;

        public DetailsPagerAdapter(DocumentListPresenter adapter, int count) {
            this.pageCount = count;
            this.presenter = adapter;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            LayoutInflater inflater = LayoutInflater.from(presenter.screen.getContext());
            if (position == 0) {
                layout = inflater.inflate(R.layout.document_list_details, container, false);
            } else if (position == 1) {
                layout = inflater.inflate(R.layout.document_list_details_2, container, false);
            } else if (position == 2) {
                layout = inflater.inflate(R.layout.document_list_details_3, container, false);
            } else if (position == 3) {
                layout = inflater.inflate(R.layout.document_list_details_4, container, false);
            } else if (position == 4) {
                layout = inflater.inflate(R.layout.document_list_details_5, container, false);
            } else if (position == 5) {
                layout = inflater.inflate(R.layout.document_list_details_6, container, false);
            } else {
                layout = null;
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Holds because instantiateItem returns the inflated view itself as the page key.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
