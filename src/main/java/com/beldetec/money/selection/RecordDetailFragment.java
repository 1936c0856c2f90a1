/*
 * Edits one row of the table set through setTableName. applyRecord copies a MoneyRecord's id, date
 * and isSynced into arguments B1, B2 and B3. loadRecord reads them back to fill the form, and save
 * reads them to choose between insert and update. save writes the name field to C8 and a C25
 * timestamp inside one transaction. The protected empty hooks let subclasses add values, react to
 * a load, a new record or a finished save. onResume and onHiddenChanged trigger the load.
 */
package com.beldetec.money.selection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.beldetec.money.BaseEditFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.R;
import com.beldetec.money.util.MoneyRecord;
import com.beldetec.money.widget.ContactBox;
import com.beldetec.money.widget.TextBox;

/**
 * this fragment edits one record of a single table<br>
 * the record name is kept in column C8
 */
public abstract class RecordDetailFragment extends BaseEditFragment
{
  /**
   * save goes on only while this returns true, checked after the name field validates, so an
   * override returning false blocks every save.
   */
  protected  boolean attachHelper()
  {
    return true;
  }
  
  private String tableName;

  public String getTableName()
  {
    return tableName;
  }

  /**
   * The cursor comes back unpositioned, and the caller must move it and close it.
   */
  protected Cursor queryById(long recordId)
  {
    SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
    Cursor cursor = db.query(getTableName(), null, "id = '" + recordId + "'", null, null, null, null);
    return cursor;
  }
  
  /**
   * Runs inside the save transaction after C8 and C25 are put, so values put here can replace
   * them; isNewRecord is true when B1 was 0.
   */
  protected void fillValues(ContentValues values, boolean isNewRecord)
  {
    
  };

  /**
   * override this, called inside the save transaction after insert or update
   */
  protected void onSaved(SQLiteDatabase db, long recordId)
  {
    
  };
  
  protected void onLoaded(View view, Cursor cursor){};  

  /**
   * A null result leaves the arguments untouched; otherwise each absent field removes its key, so
   * nothing from an earlier record carries over, e.g. date 0 removes B2 and save then inserts
   * without a C19 parent.
   */
  @Override
  public void applyRecord(MoneyRecord result)
  {
    if (result != null)
    {
      Bundle args = getArguments();
      if (args == null)
      {
        args = new Bundle();
        setArguments(args);
      }
      if (args.getBundle("B51") != null)
      {
        args.remove("B51");
      }
      if (result.id != null)
      {
        args.putLong("B1", result.id);
      } else
      {
        args.remove("B1");
      }
      if (result.date > 0)
      {
        args.putLong("B2", result.date);
      } else
      {
        args.remove("B2");
      }
      if (result.isSynced != null)
      {
        args.putBoolean("B3", result.isSynced);
      } else
      {
        args.remove("B3");
      }
    }
  }
  
  
  
  /**
   * Called after the transaction has ended, and only when it committed, since a failure is
   * rethrown before this point.
   */
  protected void onSaveFinished(boolean isNew, long rowId, String name)
  {
    
  };

  @Override
  protected void save(boolean updateViews, boolean closeFragment)
  {
    hideKeyboard();
    EditText intext = (EditText) getView().findViewById(R.id.name);
    boolean ok = true;
    if (intext instanceof TextBox)
    {
      ok = ((TextBox) intext).validate();
    } else if (intext instanceof ContactBox)
    {
      ok = ((ContactBox) intext).validate();
    }
    ok = ok && attachHelper();
    if (ok)
    {
      // Missing arguments or a missing B1 give 0, which makes the save an insert.
      long rowId = getArguments() == null ? 0 : getArguments().getLong("B1");
      long parentId = getArguments() == null ? 0 : getArguments().getLong("B2");
      boolean isNew = false;  
      SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
      db.beginTransaction();
      try
      {
        ContentValues values = new ContentValues();
        values.put("C8", intext.getText().toString());
        values.put("C25", System.currentTimeMillis());
        isNew = rowId == 0;
        fillValues(values, isNew);
        if (isNew)
        {
          // A parent of 0 leaves C19 unset on the new row.
          if (parentId != 0)
          {
            values.put("C19", parentId);
          }
          values.put("C17", Boolean.FALSE);
          rowId = db.insert(getTableName(), null, values);
          // propagateCount gets the same open transaction, so if it throws the insert is rolled
          // back as well.
          propagateCount(getTableName(),db, parentId, 1);
        } else
        {
          db.update(getTableName(), values, " id = ? ", new String[] { String.valueOf(rowId) });
        }
        onSaved(db, rowId);
        db.setTransactionSuccessful();
      } catch (Exception e)
      {
        showError("ERROR: " + e.getMessage());
        throw new RuntimeException(e);
      } finally
      {
        db.endTransaction();
      }
      // onSaveFinished receives the name re-read from the field after the transaction.
      onSaveFinished(isNew, rowId, intext.getText().toString());
      getMainActivity().resetBackStack();
    }
  }

  public void loadRecord(View view)
  {
    // A load runs only while reloadPending is true, and it clears the flag. Nothing in this method sets
    // it back.
    if (!reloadPending){
      return;
    }
    reloadPending = false;

    /**
     * ==========================================================================<br>
     * <br>
     * it triggers all values from db to form<br>
     * <br>
     * ==========================================================================
     */
    Bundle arg = getArguments();
    boolean newRow=true;
    if (arg!=null)
    {
      
      long rowId = arg.getLong("B1", 0);
      if (rowId != 0)
      {
        Cursor tmpobj = queryById(rowId);
        if (!tmpobj.moveToFirst())
        {
          // A row that is gone leaves an empty form, saved as a new record.
          tmpobj.close();
          arg.remove("B1");
        }
        else
        {
          EditText inp=(EditText) getView().findViewById(R.id.name);
          if (inp instanceof ContactBox)
          {
            ((ContactBox)inp).setTextSilently(tmpobj.getString(tmpobj.getColumnIndex("C8")));
          }
          else
          {
            inp.setText(tmpobj.getString(tmpobj.getColumnIndex("C8")));
          }
          newRow=false;
          onLoaded(view,tmpobj);
          tmpobj.close();
          // With B3 true, B1 is dropped after the form is filled, so the next save inserts a new
          // row holding the loaded values instead of updating this one.
          if (arg.getBoolean("B3", false))
          {
            arg.remove("B1");
          }
        }
      }
      
    }
    // newRow stays true when there are no arguments, B1 is 0, or the row was not found, and then
    // the form is cleared.
    if (newRow){
      clearValue(view);
      onNewRecord(view);
    }
  };
  
  protected void onNewRecord(View v){};


  /**
   * When true, onResume skips loading; onHiddenChanged does not check it.
   */
  private boolean reloadSuppressed=false;
  
  public void setReloadSuppressed(boolean reloadSuppressed)
  {
    this.reloadSuppressed = reloadSuppressed;
  }

  protected void setTableName(String tableName)
  {
    this.tableName = tableName;
  }
  
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    super.onHiddenChanged(hidden);
    if (!hidden){
      loadRecord(getView());
    }
  }
  
  /**
   * ==========================================================================<br>
   * <br>
   * reloads the record when the fragment resumes<br>
   * <br>
   * ==========================================================================
   */
  @Override
  public void onResume()
  {
    // Both restored flags are captured before super.onResume runs, and loading happens only when
    // neither was set.
    boolean isRestored=this.isRestoredFlag();
    boolean isRestoredD=this.isRestoredFlagD();
    super.onResume();
    if (reloadSuppressed){
      return;
    }
    if (!isRestored&&!isRestoredD)
    {
      loadRecord(getView());
    }
  }
}
