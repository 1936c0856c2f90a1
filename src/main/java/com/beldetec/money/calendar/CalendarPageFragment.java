/*
 * Shows one calendar page: a day grid with a sliding panel that holds the item list. Callers hand
 * over the layout, grid adapter, grid listeners and list adapter through the setters before the
 * view is built; onCreateView inflates the layout once and wires these into the views. After that
 * only updateItemAdapter changes what the views show, since the other setters just store fields.
 * Later onCreateView calls detach the same root from its old parent and return it, keeping grid
 * and list state. The panel methods report on and collapse the sliding panel, and do nothing
 * before the view exists.
 */
package com.beldetec.money.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldetec.money.R;
import com.beldetec.money.widget.SlidingUpPanel;

public class CalendarPageFragment  extends Fragment {
    /**
     * 0 means unset; onCreateView then falls back to calendar_grid_fragment.
     */
    private int layoutRes = 0;
    private GridView gridView;
    private RelativeLayout root;
    private ListView itemList;
    private AdapterView.OnItemClickListener gridClickListener;
    private AdapterView.OnItemLongClickListener gridLongClickListener;
    private CalendarAdapter gridAdapter;
    private SlidingUpPanel slidingPanel;
    private CalendarListAdapter itemAdapter;

    /**
     * Does nothing without an item adapter, leaving the list empty.
     */
    private void setupItemList() {
        if (itemAdapter != null) {
            itemList.setAdapter(itemAdapter);
            // The item is read from the itemAdapter field when the press happens, so a later
            // updateItemAdapter changes which list is used; the press is reported as handled even
            // without a positive eventId.
            itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final CalendarItem item = itemAdapter.getItems().get(position);
                    if (item != null && item.eventId > 0) {
                        final Uri uri = ContentUris.withAppendedId(
                                CalendarContract.Events.CONTENT_URI, item.eventId);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(uri);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.beginTime);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.endTime);
                        startActivity(intent);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Each part is applied only if it was set, so unset ones leave the grid as the layout made it.
     */
    private void setupGridView() {
        if (gridAdapter != null) {
            gridView.setAdapter(gridAdapter);
        }
        if (gridClickListener != null) {
            gridView.setOnItemClickListener(gridClickListener);
        }
        if (gridLongClickListener != null) {
            gridView.setOnItemLongClickListener(gridLongClickListener);
        }
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setGridClickListener(AdapterView.OnItemClickListener gridClickListener) {
        this.gridClickListener = gridClickListener;
    }

    public void setGridLongClickListener(AdapterView.OnItemLongClickListener gridLongClickListener) {
        this.gridLongClickListener = gridLongClickListener;
    }

    public void setGridAdapter(CalendarAdapter gridAdapter) {
        this.gridAdapter = gridAdapter;
    }

    public void setItemAdapter(CalendarListAdapter itemAdapter) {
        this.itemAdapter = itemAdapter;
    }

    public boolean isPanelExpanded() {
        // False before onCreateView, while slidingPanel is still null.
        return slidingPanel != null && slidingPanel.isExpanded();
    }

    public void collapsePanel() {
        if (isPanelExpanded()) {
            slidingPanel.collapse();
        }
    }

    /**
     * Unlike setItemAdapter, also swaps the adapter on an existing list; the long-press listener
     * needs no rewiring because it reads itemAdapter at press time.
     */
    public void updateItemAdapter(CalendarListAdapter adapter) {
        this.itemAdapter = adapter;
        if (itemList != null) {
            itemList.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        if (layoutRes == 0) {
            layoutRes = R.layout.calendar_grid_fragment;
        }
        // The views are built only on the first call; the fields keep them after the view is
        // destroyed, so later calls reuse them.
        if (gridView == null || itemList == null) {
            root = (RelativeLayout) inflater.inflate(layoutRes,
                    container, false);
            gridView = (GridView) root.findViewById(R.id.calendar_gridview);
            itemList = (ListView) root.findViewById(R.id.items);
            slidingPanel = (SlidingUpPanel) root.findViewById(R.id.sliding_layout);
            slidingPanel.setEnableDragViewTouchEvents(true);
            slidingPanel.setAttachToBottomOfFirstChild(true);

            // Wiring runs only after the views are found, since both setups use gridView and
            // itemList.
            setupGridView();
            setupItemList();

        } else {
            // The view was already created, so we detach it and return it
            ViewGroup parent = (ViewGroup) root.getParent();
            // A view can have only one parent, so it must leave the old one before the container
            // attaches it again.
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }
}
