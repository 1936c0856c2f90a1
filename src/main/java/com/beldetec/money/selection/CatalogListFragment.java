package com.beldetec.money.selection;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.ConfirmDialog;
import com.beldetec.money.widget.SelectionDialog;
import com.beldetec.money.widget.recycler.DragStartListener;

/**
 * this abstract fragment handles interaction with one-table list in whole screen<br>
 * <br>
 * records may be nested under parents (column C19), copied with their children and dragged<br>
 */
public abstract class CatalogListFragment extends BaseFragment implements DragStartListener
{

  /**
   * maintains state of the current folder and its item list
   */
  public ItemBrowser controller;

  /**
   * this class handles item rearrange for RecyclerView
   */
  public android.support.v7.widget.helper.ItemTouchHelper touchHelper;

  /**
   * table name in db
   */
  private String tableName;

  /**
   * detail edit fragment class
   */
  private Class<? extends RecordDetailFragment> editorClass;

  
  /**
   * toggles list style
   */
  private void toggleListStyle()
  {
    controller.cycleLayoutMode();
  }

  /**
   * insert copy of a record to current table
   * 
   * @param record
   *          to copy, or null to load it by recordId
   * @param recordId
   *          id of the record to copy
   * @param targetParent
   *          id which has to go to column C19 as parent, or null to keep the copied one
   * @param prefix
   *          for copied record name
   * @return id of the inserted record
   */
  private long insertCopy(Cursor record, Long recordId, Long targetParent, String prefix)
  {
    // With a null record, the row is loaded by recordId. The cursor is closed at the end either
    // way, so callers must not use it after this call.
    if (record == null)
    {
      record = queryRecord(recordId);
    }

    ContentValues values = new ContentValues();
    // Every column except id is copied as a string, so the database assigns the new id.
    for (int i = 0; i < record.getColumnCount(); i++)
    {
      if (!"id".equals(record.getColumnName(i)))
      {
        
          values.put(record.getColumnName(i), record.getString(i));
        
      }
    }
    // A null targetParent keeps the copied C19, so the copy sits next to the original.
    if (targetParent != null)
    {
      values.put("C19", targetParent);
    }
    values.put("C25", System.currentTimeMillis());
    // With the empty prefix used for children, a name gains a leading space, e.g. "" + " " +
    // "Food" gives " Food".
    values.put("C8", prefix + " " + values.get("C8"));
    record.close();
    return HandyApplication.getDatabase().getWritableDatabase().insert(getTableName(), null, values);
  }

  /**
   * call insertCopy for all children of one parent bundled with new parent<br>
   * use recursion to get all subtrees
   * 
   * @param oldParent
   * @param newParent
   */
  private void updateChildren(Long oldParent, long newParent)
  {
    // Each child is copied under newParent, then its own children are copied under the child's new
    // id. Copies never match this query because they carry newParent, not oldParent.
    String select = "C19 = '" + oldParent + "'";
    Cursor children = HandyApplication.getDatabase().getReadableDatabase().query(getTableName(), null, select, null, null, null, null);
    if (children != null)
    {
      // With no children, nothing is copied and the cursor is only closed.
      if (children.getCount() > 0)
      {
        while (children.moveToNext())
        {
          long cid = children.getLong(children.getColumnIndex("id"));
          long newChildId = insertCopy(null, cid, newParent, "");
          updateChildren(cid, newChildId);
        }
      }
      children.close();
    }
  }

  /**
   * move record under another parent
   * 
   * @param targetParentId
   * @param recordId
   */
  private void moveRecord(Long targetParentId, Long recordId)
  {
    Cursor srcParent = HandyApplication.getDatabase().getReadableDatabase().query(getTableName(), null, "id = '" + recordId + "' ", null, null, null, null);
    // If the record is not found, it is moved with a count of 1 and no old parent to adjust.
    long oldParent = 0;
    int myChildCount = 1;
    // increment is here to include self as one more children for counter
    if (srcParent != null)
    {
      if (srcParent.getCount() > 0)
      {
        srcParent.moveToFirst();
        // A C20 of 3 gives 4: the record plus its counted children move together.
        myChildCount = srcParent.getInt(srcParent.getColumnIndex("C20"))+1;
        oldParent = srcParent.getLong(srcParent.getColumnIndex("C19"));
      }
      srcParent.close();
    }

    StringBuilder move = new StringBuilder();
    move.append("UPDATE ").append(getTableName());
    move.append(" SET ").append("C19");
    // A target of 0 or less writes NULL, which puts the record at top level.
    if (targetParentId > 0)
    {
      move.append(" = '").append(targetParentId).append("' ");
    } else
    {
      move.append(" = NULL ");
    }
    move.append(" WHERE ").append("id").append(" = '").append(recordId).append("' ");
    HandyApplication.getDatabase().getWritableDatabase().execSQL(move.toString());
    // The target is flagged in C17 and its count raised before the old parent's count is lowered.
    if (targetParentId > 0)
    {
      String sql;

      sql = "UPDATE " + getTableName() + " SET C17 = '1'  WHERE id = '" + targetParentId + "' ";
      HandyApplication.getDatabase().getWritableDatabase().execSQL(sql);
      propagateCount(getTableName(), HandyApplication.getDatabase().getWritableDatabase(), targetParentId, myChildCount);
    }
    if (oldParent > 0)
    {
      propagateCount(getTableName(), HandyApplication.getDatabase().getWritableDatabase(), oldParent, -myChildCount);
      // The old parent is queried again after propagateCount, so C17 is reset only when the
      // lowered C20 reads 0.
      Cursor oldParentCursor = HandyApplication.getDatabase().getReadableDatabase().query(getTableName(), null, "id = '" + oldParent + "' ", null, null, null, null);
      if (oldParentCursor != null)
      {
        if (oldParentCursor.getCount() > 0)
        {
          oldParentCursor.moveToFirst();
          if (oldParentCursor.getInt(oldParentCursor.getColumnIndex("C20")) == 0)
          {
            String sql;

            sql = "UPDATE " + getTableName() + " SET C17 = '0'  WHERE id = '" + oldParent + "' ";
            HandyApplication.getDatabase().getWritableDatabase().execSQL(sql);
          }
        }
        oldParentCursor.close();
      }
    }
  }

  /**
   * ==========================================================================<br>
   * <br>
   * creates the list controller for the given view<br>
   * <br>
   * ==========================================================================
   */
  private void initController(View view)
  {
    controller =new ItemBrowser(this,tableName,view);
  }

  /**
   * this one inserts one copy of given record with copy of it's children under same position<br>
   * 
   * @param recordId
   *          to duplicate
   */
  private void duplicateRecord(final Long recordId)

  {
    // queryRecord leaves the cursor on the first row. C20 and C19 are read here because insertCopy
    // closes the cursor.
    Cursor idCur = queryRecord(recordId);
    int myChildCount = idCur.getInt(idCur.getColumnIndex("C20"));
    long my_parent_id = idCur.getLong(idCur.getColumnIndex("C19"));
    // A null target parent keeps the same C19, so the copy lands beside the original.
    long newId = insertCopy(idCur, recordId, null, getString(R.string.copy_of));
    updateChildren(recordId, newId);
    // The parent's count rises by the copy plus its counted children, e.g. a C20 of 2 adds 3. This
    // runs after the subtree has been copied.
    propagateCount(getTableName(), HandyApplication.getDatabase().getWritableDatabase(), my_parent_id, myChildCount + 1);
    refresh(getView(), false);
  }

  private Cursor queryRecord(final Long recordId)
  {
    Cursor idCur = HandyApplication.getDatabase().getReadableDatabase().query(getTableName(), null, "id = '" + recordId + "'", null, null, null, null);
    // On a fresh cursor, moveToNext lands on the first row.
    idCur.moveToNext();
    return idCur;
  }
  
  
  public String getTableName()
  {
    return tableName;
  }

  /**
   * registers view listener for pull down refresh<br>
   * 
   * @param view
   * @param editorClass
   * @return the given view
   */
  protected View initList(final View view,Class<? extends RecordDetailFragment> editorClass)
  {
    setHasOptionsMenu(true);
    this.editorClass=editorClass;
    initController(view);
    final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
    swipeRefreshLayout.setColorSchemeResources(AppUtils.getThemeAttrResourceId(getActivity(), R.attr.handyImageTintColor), AppUtils.getAccentColorResId(getActivity()), android.R.color.holo_orange_light, android.R.color.holo_red_light);

    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        refresh(view, true);
        // The refresh runs synchronously, so the spinner is turned off as soon as it returns.
        swipeRefreshLayout.setRefreshing(false);
      }
    });
    return view;
  }

  
  /**
   * children classes may supply here extra text for the record, null for none<br>
   * 
   * @param ctx
   * @param item
   * @return
   */
  public String describeTitle(Context ctx, Cursor item)
  {
    return null;
  }

  
  public String adjustLabel(String label, Cursor item)
  {
    return label;
  }

  /**
   * used to supply query with adjustable where part<br>
   * 
   * @param whereString
   * @param sortDirection
   * @return open query with where part and sortable
   */
  public String buildQuery(String whereString, String sortDirection)
  {
    // whereString and sortDirection are inserted as given. The table is aliased x so they can
    // refer to its columns through x.
    return "SELECT * FROM " + getTableName() + " x WHERE " + whereString + " ORDER BY " + sortDirection;
  }

  
  /**
   * While the recycle bin is shown, Add does nothing. Otherwise the current folder id goes in
   * date, which the editor stores as B2 and uses as the new record's parent.
   */
  protected void isTrashLearned()
  {
    if (!controller.isShowRecycleBin())
    {
      MoneyRecord cb = new MoneyRecord();
      cb.date = controller.getCurrentFolderId();
      getMainActivity().replaceFragmentWithListener(editorClass, true, cb);
    }
  }

  
  /**
   * Setting isSynced makes the editor set B3, which drops B1 after the first load.
   * openRecordInPlace leaves isSynced unset.
   */
  public void openRecord(long recordId)
  {
    if (editorClass != null)
    {
      setRetainFlag(true);
      MoneyRecord cb = new MoneyRecord();
      cb.date = controller.getCurrentFolderId();
      cb.id = recordId;
      cb.isSynced = true;
      getMainActivity().replaceFragmentWithListener(editorClass, true, cb);
    }
  }

  
  public void openRecordInPlace(long recordId, View clicked)
  {
    if (editorClass != null)
    {
      setRetainFlag(true);
      MoneyRecord cb = new MoneyRecord();
      cb.date = controller.getCurrentFolderId();
      cb.id = recordId;
      getMainActivity().openFragmentWithTransitions(editorClass, true, cb, false, null);
    }
  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder)
  {
    touchHelper.startDrag(viewHolder);
  }
  
  public  void prepareMenu(Menu menu){
    
  }


  /**
   * Items are reloaded before the adapter is refreshed, so the adapter sees fresh data.
   */
  public void refresh(View view, boolean ensureLoad)
  {
    controller.reloadItems();
    controller.refreshAdapter(ensureLoad);
  }

  // ============== actions handling region
  
  public boolean onCustomAction(int actionId,long id,String name){
    return false;
  }
  
  
  /**
   * return false if you want item invisible<br>
   * @param item
   * @return
   */
  public boolean isRowVisible(Cursor item){
    return true;
  }

  /**
   * children classes may supply here a subtitle for the record, null for none<br>
   * @param ctx
   * @param item
   * @return
   */
  public String describeSubtitle(Context ctx, Cursor item){
    return null;
  }
  
  
  /**
   * The mode is toggled and the list refreshed as soon as showTrashConfirm() returns.
   */
  public void onTrash()
  {
    showTrashConfirm();
    controller.toggleRecycleBinMode();
    refresh(getView(), true);
  }
  
  
  /**
   * documentId is passed as date, not id. The editor therefore opens a new record with documentId
   * as its parent.
   */
  public void openRecordById(long documentId)
  {
    if (editorClass != null)
    {
      setRetainFlag(true);
      MoneyRecord cb = new MoneyRecord();
      cb.date = documentId;
      getMainActivity().replaceFragmentWithListener(editorClass, true, cb);
    }
  }

 
  public void confirmDeepCopy(final Long recordId)
  {
    ConfirmDialog.newInstance(getString(R.string.confirm_msg), getString(R.string.deep_copy_notification), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface i, int j)
      {
        getMainActivity().hapticFeedback(((android.support.v7.app.AlertDialog) i).getButton(DialogInterface.BUTTON_POSITIVE));
        duplicateRecord(recordId);
      }
    }, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface i, int j)
      {
        getMainActivity().hapticFeedback(((android.support.v7.app.AlertDialog) i).getButton(DialogInterface.BUTTON_NEGATIVE));
        i.dismiss();
      }
    }).show(getMainActivity().getSupportFragmentManager(), getClass().getName());
  }

  /**
   * allows to choose parent and move record to it<br>
   * 
   * @param recordId
   *          - to exclude from selection list as target parent
   */
  public void chooseParent(final Long recordId)
  {
    SelectionList.SelectionListener cb = new SelectionList.SelectionListener()
    {
      @Override
      public void onSelected(SelectionDialog items, Long id, String name, String description)
      {
        // Null, negative ids and the record itself are rejected, and the dialog stays open. An id
        // of 0 moves the record to top level.
        if (id != null && id >= 0 && !id.equals(recordId))
        {
          items.dismiss();
          moveRecord(id, recordId);
          refresh(CatalogListFragment.this.getView(), false);
        }
      }

      @Override
      public void onReset()
      {

      }

    };
    SelectionDialog.newInstance(cb, getAppName(),getTableName(), recordId, true, 0).show(getMainActivity().getSupportFragmentManager(), getClass().getName());
  }

  /**
   * move item to parent and refresh<br>
   * 
   * @param recordId
   */
  public void moveToParent(final Long recordId)

  {
    moveRecord(controller.getParentFolderId(), recordId);
    refresh(getView(), false);
  }

 
  public void onSelect(Long id)
  {
    controller.toggleItemState(id);
  }

  public void setTableName(String t)
  {
    tableName=t;    
  }
  
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * allows to define menu in children by inheriting this override<br>
   * 
   * @return
   */
  protected int getMenuResId()
  {
    return R.menu.catalog_list;
  };

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // While a promo is active, the existing menu is left untouched.
    if (getMainActivity().isPromoActive()){
      return;
    }
    // Clearing first keeps items from being added twice when the menu is rebuilt.
    menu.clear();
    inflater.inflate(getMenuResId(), menu);
    MenuItem trash = menu.findItem(R.id.trash);
    if (trash != null)
    {
      setTrashMenuTitle(trash,  controller.isShowRecycleBin());
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    if (!hidden&&isAdded()&&getMainActivity()!=null)
    {
      refresh(getView(), false);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    performHaptic(null);
    if (item.getItemId() == R.id.refresh)
    {
      refresh(getView(), true);
       
      return true;
    }
    if (item.getItemId() == R.id.list_style)
    {
      toggleListStyle();
      return true;
    }
    if (item.getItemId() == R.id.add)
    {
      isTrashLearned();
      
      return true;
    }

    if (item.getItemId() == R.id.trash)
    {
      onTrash();
      // The title is set after onTrash toggled the mode, so it reflects the new state.
      setTrashMenuTitle(item,  controller.isShowRecycleBin());
      return true;
    }
    return super.onOptionsItemSelected(item);

  }

  /**
   * ==========================================================================<br>
   * <br>
   * reloads the list when the fragment resumes<br>
   * <br>
   * ==========================================================================
   */
  @Override
  public void onResume()
  {
    super.onResume();
    // The retain flag is set on every resume. The list is refreshed only when the fragment is
    // attached and visible and the activity is not finishing.
    setRetainFlag(true);
    if (isAdded()&&getActivity() != null && !getMainActivity().isFinishingOrDestroyed() && !isHidden())
    {
      refresh(getView(), false);
    }
  }

}
