/*
 * Lists the contents of the current directory for a FileSelectionDialog and handles navigation and
 * selection within it. The constructor wires a RecyclerView, a FileListAdapter that shares the
 * items list, drag support, a path label that navigates up when tapped, and pull-to-refresh.
 * refreshFiles rebuilds the items from disk using the dialog's folder mode and file mask, and
 * refreshList then redraws the rows, so each change of currentPath is followed by both calls. A
 * chosen entry is written into the dialog's FileBox, and the dialog is dismissed.
 */
package com.beldetec.money.widget.file;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.recycler.DragStartListener;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FileListManager implements DragStartListener {

    /**
     * The file list items
     */
    private final ArrayList<FileItem> items = new ArrayList<FileItem>();
    /**
     * The parent dialog
     */
    public final FileSelectionDialog dialog;
    /**
     * The current path
     */
    public String currentPath;
    /**
     * Drag helper
     */
    public final ItemTouchHelper itemTouchHelper;
    /**
     * Item list as recycler view
     */
    private final RecyclerView recyclerView;
    /**
     * RV Adapter
     */
    private final FileListAdapter adapter;

    /**
     * File list manager
     */
    public FileListManager(final View rootView, FileSelectionDialog dialog, String defaultPath) {
        this.dialog = dialog;
        this.currentPath = defaultPath;
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(dialog.getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // Passes this object as both the drag listener and the click handler target.
        adapter = new FileListAdapter(items, this, this);
        recyclerView.setAdapter(adapter);
        ItemTouchCallback callback = new ItemTouchCallback(adapter, true, true);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        TextView current_path = (TextView) rootView.findViewById(R.id.current_path);
        current_path.setText(currentPath);
        current_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.navigateUp();
            }
        });

        // refreshFiles reads dialog.rootView, so the dialog must assign rootView before building
        // this manager.
        refreshFiles();
        refreshList();

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(
                AppUtils.getThemeAttrResourceId(dialog.getActivity(), R.attr.handyImageTintColor),
                AppUtils.getAccentColorResId(dialog.getActivity()),
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after the synchronous reload.
                refreshFiles();
                refreshList();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Reload the file list on the current path
     */
    public void refreshFiles() {
        items.clear();
        File file = new File(currentPath);
        if (file != null) {
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(String.format("%s/%s", dir.getPath(), filename));
                    // In folder mode, only directories are kept. Otherwise, directories are always
                    // kept and a file is kept when its whole name matches the mask. With
                    // ".*\\.csv", "a.csv" and "docs" stay and "a.txt" is dropped.
                    return dialog.isFolderMode() ? file.isDirectory() : !(file.isFile() && !file.getName().matches(dialog.getFileMask()));
                }
            });

            // listFiles returns null when the path is not a readable directory, which leaves the
            // list empty.
            if (files != null) {
                // Arrays.asList wraps the array without copying, so sorting the list sorts files
                // in place.
                Collections.sort(Arrays.asList(files), new Comparator() {
                    public int compareFiles(File f1, File f2) {
                        // folders first
                        if (f1.isDirectory() && f2.isFile())
                            return -1;
                        else if (f1.isFile() && f2.isDirectory())
                            return 1;
                        // Directories come before files. Within each group, entries are ordered by
                        // full path using case-sensitive String comparison.
                        return f1.getPath().compareTo(f2.getPath());
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareFiles((File) lhs, (File) rhs);
                    }
                });
                long index = 0;
                for (File f : files) {
                    // Ids run from 0 in sorted order.
                    items.add(new FileItem(index++, f.getName(), f.getPath(), f.isDirectory()));
                }
            }
        }

        // Shows the switcher's second child when nothing was listed, and the first child
        // otherwise. The checks prevent stepping past either child.
        if (items.size() == 0) {
            ViewSwitcher switcher = (ViewSwitcher) dialog.rootView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 0)
                switcher.showNext();
        } else {
            ViewSwitcher switcher = (ViewSwitcher) dialog.rootView.findViewById(R.id.switcher);
            if (switcher.getDisplayedChild() == 1)
                switcher.showPrevious();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public void selectItem(View view, FileViewHolder holder) {
        ((MainActivity) dialog.getActivity()).hapticFeedback(view);
        // Only directories are chosen here. Tapping a file in folder mode does nothing.
        if (holder.id >= 0 && dialog.isFolderMode()) {
            if (holder.isDirectory) {
                dialog.fileBox.setFilePath(holder.path);
                dialog.dismiss();
            }
        }
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void onItemClick(View view, FileViewHolder holder) {
        ((MainActivity) dialog.getActivity()).hapticFeedback(view);
        // is a directory
        if (holder.isDirectory) {
            // navigate
            currentPath = holder.path;
            ((TextView) dialog.rootView.findViewById(R.id.current_path)).setText(currentPath);
            // Rebuilds the items for the new path, then redraws the rows.
            refreshFiles();
            refreshList();
        } else {
            // return selected file
            dialog.fileBox.setFilePath(holder.path);
            dialog.dismiss();
        }
    }
}
