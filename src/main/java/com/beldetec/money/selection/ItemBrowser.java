/*
 * Shows the rows of one database table as a tree of folders in a RecyclerView, keeping the path of
 * opened folders in folderStack with the current folder on top. reloadItems reads the top of that
 * stack, queries the rows whose C19 matches it and refills the items list that the CatalogAdapter
 * was built on, then notifyDataSetChanged redraws it. moveItem, toggleItemState and the private
 * deleteItem each change C19 and the folder counters C17/C20 in one transaction, then reload and
 * notify. onItemClick pushes or pops folders, and the layout mode and sort order come from shared
 * preferences.
 */
package com.beldetec.money.selection;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.Countable;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.migration.RecycleBinCleaner;
import com.beldetec.money.roster.lookup.DateLookup;
import com.beldetec.money.catalog.account.AccountGroup;
import com.beldetec.money.category.CategoryIcon;
import com.beldetec.money.widget.recycler.ItemTouchCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;

/** Renders the catalog list of a CatalogListFragment in a RecyclerView and keeps the stack of opened folders.*/
public class ItemBrowser {

    public final RecyclerView recyclerView;
    /**
     * Rows of the current folder in display order. The adapter holds this same list, so it is
     * cleared and refilled in place, never replaced.
     */
    final ArrayList<RecordInfo> items = new ArrayList<>();
    private final CatalogListFragment host;
    private final CatalogAdapter adapter;
    private final String tableName;
    /**
     * Opened folders, current one on top; the constructor pushes a default entry as the base, and
     * entries with id 0 are skipped when counts are updated or the path title is built.
     */
    public final ArrayDeque<RecordInfo> folderStack = new ArrayDeque<>();
    /**
     * When true, reloadItems lists only rows with C24 = '1'; otherwise those rows are hidden.
     */
    private boolean showRecycleBin = false;

    public ItemBrowser(CatalogListFragment host, String tableName, View mRoot){
        this.host = host;
        this.tableName = tableName;
        this.recyclerView = mRoot.findViewById(R.id.item_list);
        SharedPreferences settings = BaseActivity.getDefaultPrefs();
        recyclerView.setHasFixedSize(true);
        // The stored mode (default 1) picks list or grid before the adapter is attached.
        setLayoutMode(settings.getInt("S89", 1));
        // Seeds the stack so peek() in reloadItems and getCurrentFolderId has an entry before any
        // folder is opened.
        folderStack.push(new RecordInfo());
        // The scroll bar stays hidden unless preference B48 is set.
        if (!settings.getBoolean("B48", false)){
            this.host.hideScrollBar(recyclerView);
        }

        this.adapter = new CatalogAdapter(items, this.host, this.host);

        recyclerView.setAdapter(adapter);


        ItemTouchCallback mySwipeHelper = new ItemTouchCallback(adapter, true);
        // The helper is kept in the host's touchHelper field as well as attached here.
        this.host.touchHelper = new ItemTouchHelper(mySwipeHelper);
        this.host.touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Builds the ORDER BY list: higher C17 (the folder flag read in reloadItems) first, x.C8 last,
     * and for T29 x.L27 DESC and x.L12 in between. With I13 set and a table other than T29, M30 is
     * added, before C17 when I38 is set and right after it otherwise. Example: with I13 off, T29
     * gives "x.C17 DESC, x.L27 DESC, x.L12,  x.C8".
     */
    public static String sortClause(String tableName) {
        String c11Sort = "";
        if("T29".equals(tableName)){
            c11Sort =  "x.L27 DESC, x.L12, ";
        }
        if(PinLockActivity.getDefaultPrefs().getBoolean("I13",false) && !"T29".equals(tableName)){
            if(PinLockActivity.getDefaultPrefs().getBoolean("I38",false)){
                return "M30, x.C17 DESC, "+ c11Sort + " x.C8";
            }else{
                return "x.C17 DESC, M30, "+ c11Sort+ " x.C8";
            }
        }else{
            return "x.C17 DESC, "+ c11Sort + " x.C8";
        }
    }

    /**
     * 2 and 3 give a grid with that many columns; any other value, 1 included, gives a vertical
     * list.
     */
    private void setLayoutMode(int tableName) {
        if(2 == tableName){
            recyclerView.setLayoutManager(new GridLayoutManager(host.getActivity(), 2));
        }else if(3 == tableName){
            recyclerView.setLayoutManager(new GridLayoutManager(host.getActivity(), 3));
        }else{
            LinearLayoutManager llm = new LinearLayoutManager(host.getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
        }
    }

    /** Moves a record from the current folder to the parent of the current folder.*/
    private void deleteItem(long id){
        // Pops only to look at the parent and pushes the folder back on both paths, so the stack
        // ends unchanged.
        RecordInfo item = folderStack.pop();
        RecordInfo oldParent = folderStack.peek();
        if(oldParent == null){
            folderStack.push(item);
            return;// apparently something is wrong with the selection
        }
        folderStack.push(item);
        SQLiteDatabase conn = HandyApplication.getDatabase().getWritableDatabase();
        conn.beginTransaction();
        String movSQL = "UPDATE "+tableName+" SET C19 =? WHERE id = ? ";
        SQLiteStatement sq = conn.compileStatement(movSQL);
        // A parent id of 0 is written as NULL, which reloadItems matches as top level.
        if(oldParent.id == 0){
            sq.bindNull(1);
        }else{
            sq.bindLong(1, oldParent.id);
        }
        sq.bindLong(2, id);
        sq.execute();
        // and now - update the value of the origin ..
        int newCount = item.sortOrder;
        Integer deleteInc = 0;
        for(RecordInfo ai:items){
            if (ai.id == id){
                deleteInc = ai.sortOrder;
                newCount -= deleteInc;
                break;
            }
        }
        newCount--;// the moved element itself leaves this folder
        Integer newStatus = (newCount == 0 ?0:1);
        movSQL = "UPDATE " + tableName+" SET C17 =?,C20 =? WHERE id = ? ";
        sq = conn.compileStatement(movSQL);
        sq.bindLong(1, newStatus);
        sq.bindLong(2, newCount);
        sq.bindLong(3, item.id);
        sq.execute();
        // update the currently shown item count
        item.sortOrder = newCount;
        conn.setTransactionSuccessful();
        conn.endTransaction();
        // Reload comes before the notify so the adapter draws the new rows.
        reloadItems();
        refreshAdapter(true);
    }

    /**
     * Steps the stored mode 1 → 2 → 3 → 1, with any value other than 2 or 3 going to 2, saves it
     * under S89 and applies it at once.
     */
    public void cycleLayoutMode() {
        SharedPreferences settings = BaseActivity.getDefaultPrefs();
        int layoutMode2 = settings.getInt("S89", 1);
        int layoutMode = 3;
        if(2 != layoutMode2){
            if(3 == layoutMode2){
                layoutMode = 1;
            }else{
                layoutMode = 2;
            }
        }
        BaseActivity.getDefaultPrefs().edit().putInt("S89", layoutMode).apply();
        setLayoutMode(layoutMode);
    }

    /**
     * The record's own count and deleted flag are read from items, so it is expected in the
     * current folder; if it is absent both stay 0/false and C24 is set to 1.
     */
    public void toggleItemState(long cIdOn) {
        boolean wasDeleted = false;
        int cntOn = 0;
        for (RecordInfo ia : items){
            if(cIdOn == ia.id){
                cntOn = ia.sortOrder;
                wasDeleted = ia.locked;
                break;
            }
        }

        long timeNow = System.currentTimeMillis();
        SQLiteDatabase conn = HandyApplication.getDatabase().getWritableDatabase();
        conn.beginTransaction();
        String movSQL = "UPDATE "+tableName+" SET C24 =?,C25 =?,C19 =? WHERE id = ? ";
        SQLiteStatement sq = conn.compileStatement(movSQL);
        // Writes 0 for a row that was marked deleted and 1 otherwise, moving it into or out of the
        // recycle bin.
        sq.bindLong(1, wasDeleted ? 0:1);
        sq.bindLong(2, timeNow);
        // Clearing C19 places the record at the top level, wherever it was.
        sq.bindNull(3);
        sq.bindLong(4, cIdOn);
        sq.execute();

        // And now, let's update the counts of all folders on the current path,
        // as the changed element and its own children leave them
        for (RecordInfo item: folderStack){
            if(item.id != 0){
                // Example: a path folder with count 8 and a record with count 2 gives 8 - 1 - 2 =
                // 5; at 0 the folder's C17 flag becomes 0.
                int newCount = item.sortOrder - 1 - cntOn;
                Integer newStatus = (newCount == 0 ?0:1);
                movSQL = "UPDATE "+tableName+" SET C17 =?,C20 =? WHERE id = ? ";
                sq = conn.compileStatement(movSQL);
                sq.bindLong(1, newStatus);
                sq.bindLong(2, newCount);
                sq.bindLong(3, item.id);
                sq.execute();
                // Stack entries keep the new count because deleteItem and later calls read
                // sortOrder from them.
                item.sortOrder = newCount;
            }
        }
        conn.setTransactionSuccessful();
        conn.endTransaction();
        reloadItems();
        refreshAdapter(true);

    }

    /**
     * Puts record id into folder nextFolderId; a target of 0 is handled by deleteItem, which moves
     * the record to the parent of the current folder.
     */
    public void moveItem(long id, long nextFolderId) {
        if(nextFolderId == 0){// moving to the parent folder
            deleteItem(id);
            return;
        }

        SQLiteDatabase conn = HandyApplication.getDatabase().getWritableDatabase();
        conn.beginTransaction();
        String movSQL = "UPDATE "+tableName+" SET C19 =? WHERE id = ? ";
        SQLiteStatement sq = conn.compileStatement(movSQL);
        sq.bindLong(1, nextFolderId);
        sq.bindLong(2, id);
        sq.execute();
        // and now - update the value of the destination ..
        int oldCount = 0;
        int newCount = 0;
        RecordInfo destFolder = null;
        for(RecordInfo ai:items){
            if (ai.id == nextFolderId){
                oldCount += ai.sortOrder;
                destFolder = ai;
            }
            if (ai.id == id){
                newCount += ai.sortOrder;
            }
        }
        newCount++;// the current element moves here.
        newCount += oldCount;
        // The target holds at least the moved record, so its folder flag is set to 1.
        Integer newStatus = 1;
        movSQL = "UPDATE " + tableName+" SET C17 =?,C20 =? WHERE id = ? ";
        sq = conn.compileStatement(movSQL);
        sq.bindLong(1, newStatus);
        sq.bindLong(2, newCount);
        sq.bindLong(3, nextFolderId);
        sq.execute();
        // update the currently shown item count
        if(destFolder!=null){
            destFolder.sortOrder = newCount;
        }
        conn.setTransactionSuccessful();
        conn.endTransaction();
        reloadItems();
        refreshAdapter(true);
    }


    /** Handles a long click on a record.*/
    public void openItem(View view, ItemViewHolder holder) {
        // The '...' up row has id 0, so only ids above 0 are opened.
        if(holder.itemId > 0){
            host.openRecordInPlace(holder.itemId, view);
        }
    }

    public void refreshAdapter(boolean force) {
        if(host == null){
            return;
        }
        if(host.isFragmentReady()){
            // Redraws every row, since the items list may have been rebuilt entirely.
            adapter.notifyDataSetChanged();
        }
    }

    /** Re-Loads items for this area */
    public void reloadItems() {
        long currentFolderId = folderStack.peek().id;
        String superFolder = "";
        // The deque iterates from the top, so each outer folder is put in front. Example: stack
        // base, A, B gives "A -> B".
        for (RecordInfo item : folderStack){
            if(item.id > 0){
                if(!"".equals(superFolder)){
                    superFolder = " -> "+superFolder;
                }
                superFolder = item.name + superFolder;
            }
        }
        items.clear();

        String selector;
        if (currentFolderId != 0) {// drill down selection clause
            selector = "x.C19 = '" + currentFolderId + "'";
            // Inside a folder an up row with id 0, the '...' label and the folder flag comes
            // first, with the path text passed along; clicking it goes to the close branch of
            // onItemClick.
            items.add(new RecordInfo(0, R.drawable.catalog_folder_up, "...", true, false,0, true, superFolder, -1, 0, null));
        }else{
            // Top-level rows may store the parent as NULL, '0' or empty text; all three match.
            selector = " (x.C19 IS NULL OR x.C19 = '0' OR x.C19 = '' )";
        }
        if(showRecycleBin){
            selector += " AND x.C24 == '1' ";
        }else{
            selector += " AND (x.C24 != '1' OR x.C24 IS NULL) ";
        }
        String sort = sortClause(tableName);
        // The host turns the WHERE selector and ORDER BY list into the full query.
        final String sqlFull = host.buildQuery(selector, sort);

        SQLiteDatabase conn = HandyApplication.getDatabase().getReadableDatabase();
        Cursor sc = conn.rawQuery(sqlFull, new String[]{});
        if(sc != null){
            try{
                if (sc.getCount() > 0) {
                    while (sc.moveToNext()) {
                        final int c17isFolder = sc.getInt(sc.getColumnIndex("C17"));
                        final int c24isDeleted = sc.getInt(sc.getColumnIndex("C24"));
                        final long cId = sc.getLong(sc.getColumnIndex("id"));
                        final String cValue = sc.getString(sc.getColumnIndex("C8"));
                        final int itemCount = sc.getInt(sc.getColumnIndex("C20"));
                        final String pV = sc.getString(sc.getColumnIndex("M9"));
                        final long passedCatalogID = sc.getLong(sc.getColumnIndex("L36"));
                        // L47 and L43 exist only in some tables, so their column index is checked
                        // before reading.
                        final String details = (sc.getColumnIndex("L47") > -1) ? sc.getString(sc.getColumnIndex("L47")) : null;
                        int picNos = 0;
                        // An empty M9 leaves picNos at 0, the NO_PIC code gives -1, any other code
                        // gives the lookup's icon, or 0 when fromCode returns null.
                        if(pV!= null&& !"".equals(pV)){
                            if(!DateLookup.NO_PIC.getCode().equals(pV)){
                                DateLookup picLookup = DateLookup.fromCode(pV);
                                if(picLookup != null){
                                    picNos = picLookup.getIcon();
                                }
                            }else{
                                picNos  = -1;
                            }
                        }
                        int icon= R.drawable.catalog_element;
                        if(c17isFolder == 1){
                            icon = (c24isDeleted == 1 ?R.drawable.catalog_folder_del: R.drawable.catalog_folder);
                        }else{
                            icon = (c24isDeleted == 1 ?R.drawable.catalog_element_del:R.drawable.catalog_element);
                        }
                        // if it is a table with an L43 column - honor the L43 over the standard icon;
                        if(sc.getColumnIndex("L43") > -1){
                            String iconCode = sc.getString(sc.getColumnIndex("L43"));
                            // Codes equal to AccountKind keep the default icon; the decoding enum
                            // depends on the table (T2, T6, T26), and other tables keep the
                            // default too.
                            if(iconCode != null && !"".equals(iconCode) && !CategoryIcon.AccountKind.getCode().equals(iconCode)){
                                Countable ic = null;
                                if("T2".equals(tableName)){
                                    ic = AccountGroup.fromCode(iconCode);
                                }else if("T6".equals(tableName)){
                                    ic = CategoryIcon.fromCode(iconCode);
                                }else if("T26".equals(tableName)){
                                    ic = DateLookup.fromCode(iconCode);
                                }
                                // Only an enabled entry replaces the icon, using its getCount()
                                // value as the drawable.
                                if(ic!= null && ic.isEnabled()){
                                    icon = ic.getCount();
                                }
                            }
                        }
                        // Label, visibility and title come from the host, which reads further
                        // columns from the same cursor row.
                        items.add(new RecordInfo(cId,
                                icon,
                                host.adjustLabel(cValue, sc),
                                c17isFolder == 1,
                                c24isDeleted == 1, itemCount, host.isRowVisible(sc),
                                host.describeTitle(host.getMainActivity(), sc), picNos, passedCatalogID, details));
                    }

                }
            }finally{
                if(sc!=null){
                    sc.close();
                }
            }
        }

        // An empty list shows the switcher's second child, otherwise the first; the checks stop
        // showNext/showPrevious stepping past. Inside a folder the up row keeps the list
        // non-empty.
        if(items.size() == 0){
            ViewSwitcher sw = host.getView().findViewById(R.id.switcher);
            if(sw.getDisplayedChild() == 0){
                sw.showNext();
            }
        }else{
            ViewSwitcher sw = host.getView().findViewById(R.id.switcher);
            if(sw.getDisplayedChild() == 1){
                sw.showPrevious();
            }
        }

        Button cleanRecycleBin = host.getView().findViewById(R.id.clean_recycle_bin);
        TextView recycleBinTxt = host.getView().findViewById(R.id.recycle_bin_txt);

        if(showRecycleBin){
            recycleBinTxt.setVisibility(View.VISIBLE);
            cleanRecycleBin.setVisibility(View.VISIBLE);
            // The listener is set on each reload and removed when the bin is hidden; after cleanup
            // the host refreshes the list.
            cleanRecycleBin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.getMainActivity().hapticFeedback(v);
                    RecycleBinCleaner.runCleanup(host.getTableName(), host.getMainActivity());
                    host.refresh((View)null, false);
                }
            });
        }else{
            recycleBinTxt.setVisibility(View.GONE);
            cleanRecycleBin.setVisibility(View.GONE);
            cleanRecycleBin.setOnClickListener(null);
        }

    }

    public void onItemClick(View view, ItemViewHolder itemViewHolder) {
        host.onViewTouched(view);
        if(Boolean.TRUE.equals(itemViewHolder.isFolder)){
            RecordInfo prevFolder = null;
            // A non-zero id opens that folder by pushing its row from items; id 0 is the up row,
            // which pops the current folder, then pops and re-pushes the parent so it becomes
            // current.
            if(itemViewHolder.itemId!=0){
                // then it is a regular open
                for(RecordInfo ai:this.items){
                    if(ai.id ==  itemViewHolder.itemId){
                        prevFolder = ai;
                        break;
                    }
                }
            }else{
                // it is a close
                folderStack.pop();
                prevFolder = folderStack.pop();
            }
            folderStack.push(prevFolder);
            items.clear();
            reloadItems();
            refreshAdapter(true);
        }else{
            // Non-folder rows are handed to the host to open.
            host.openRecordInPlace(itemViewHolder.itemId, view);
        }
    }

    public long getCurrentFolderId() {
        return folderStack.peek().id;
    }

    /**
     * Pops to peek at the entry below the current folder and restores it; needs at least two
     * entries on the stack.
     */
    public long getParentFolderId(){
        RecordInfo currentRecord = this.folderStack.pop();
        RecordInfo parentRecord = folderStack.peek();
        this.folderStack.push(currentRecord);
        return parentRecord.id;
    }

    public void toggleRecycleBinMode(){
        // Only flips the flag; the list changes on the next reloadItems.
        showRecycleBin = ! showRecycleBin;
    }

    public boolean isShowRecycleBin(){
        return showRecycleBin;
    }

}
