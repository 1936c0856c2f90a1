/*
 * Shows rows of a database table as a selection list inside an AlertDialog, with a custom title
 * holding an add button and a list-style toggle. newInstance packs the title, table, column count,
 * multi-select flag and optional parent id into the arguments, and keeps the callback in a field
 * rather than in the arguments. createDialog inflates the body and passes it to setupView, which
 * builds the SelectionList and wires the new-item box, before the title is attached. Saving a new
 * item links it to the current parent, reloads the list and hides the entry box.
 */
package com.beldetec.money.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.PinLockActivity;
import com.beldetec.money.R;
import com.beldetec.money.purchase.PurchaseFragment;
import com.beldetec.money.selection.SelectionList;

public class SelectionDialog extends BaseDialogFragment {
    public SelectionList.SelectionListener callback;
    public SelectionList selector;
    public View dialogView;

    public static SelectionDialog newInstance(SelectionList.SelectionListener callback,
                                              String title, String tableName, Long parent, boolean multiSelect, int columnCount) {
        SelectionDialog dialog = new SelectionDialog();
        Bundle args = new Bundle();
        args.putString("TL", title);
        args.putString("TB", tableName);
        args.putInt("DI", columnCount);
        args.putBoolean("MF", multiSelect);
        // IP is stored only for a non-null parent. setupView reads it with getLong, which yields 0
        // when the key is absent.
        if (parent != null) {
            args.putLong("IP", parent);
        }
        dialog.setArguments(args);
        dialog.callback = callback;
        return dialog;
    }

    private void setupView(View view) {
        dialogView = view;
        final String tableName = getArguments().getString("TB");

        final SelectBox newItem = (SelectBox) dialogView.findViewById(R.id.new_item);
        newItem.setTableName(tableName);
        newItem.setSaveListener(new SelectBox.SaveListener() {
            @Override
            public void onSave(long id, Long itemId, String newName) {
                // The parent comes from the list's current level. Only a positive id is written
                // into column C19 of the saved row, so items saved at the top level get no parent.
                Long parentId = selector.currentParentId();
                if (parentId != null && parentId > 0) {
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    // The table name is concatenated into the SQL because identifiers cannot be
                    // bound. The parent and item ids are bound as parameters.
                    String sql = "UPDATE " + tableName + " SET C19 =? WHERE id =? ";
                    SQLiteStatement statement = db.compileStatement(sql);
                    statement.bindLong(1, parentId);
                    statement.bindLong(2, itemId);
                    statement.execute();
                }
                selector.reloadItems();
                selector.notifyDataChanged();
                dialogView.findViewById(R.id.new_item_box).setVisibility(View.GONE);
                newItem.clearEntity();

                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                BaseFragment.propagateCount(tableName, db, parentId.longValue(), 1);

                // For table T7, a snackbar offers a category update for the saved item. This casts
                // the activity to MainActivity.
                if ("T7".equals(tableName)) {
                    PurchaseFragment.showCategoryUpdateSnackbar((MainActivity) getActivity(), itemId, null, dialogView);
                }
            }
        });

        // The save listener reads selector only when a save happens, so assigning selector after
        // setting the listener is enough.
        selector = new SelectionList(callback, tableName, dialogView, getActivity(), getArguments().getLong("IP"), this);
    }

    protected View createTitle(String title) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleView = (LinearLayout) inflater.inflate(R.layout.dialog_selection_title, null);
        TextView titleTxt = (TextView) titleView.findViewById(R.id.item_text);
        titleTxt.setText(title);

        final ImageView addBtn = (ImageView) titleView.findViewById(R.id.add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View newItem = dialogView.findViewById(R.id.new_item_box);
                // The add button toggles the new-item box. When opening it, focus moves to the
                // entry and the callback's onReset is called.
                if (newItem.getVisibility() == View.GONE) {
                    newItem.setVisibility(View.VISIBLE);
                    SelectBox newItem_box = (SelectBox) dialogView.findViewById(R.id.new_item);
                    newItem_box.setFocusable(true);
                    newItem_box.setFocusableInTouchMode(true);
                    newItem_box.requestFocus();
                    callback.onReset();
                } else {
                    newItem.setVisibility(View.GONE);
                }
            }
        });

        ImageView listBtnTop = (ImageView) titleView.findViewById(R.id.list_style);
        // The fragment itself is registered as the click listener for the list-style button.
        listBtnTop.setOnClickListener(this);
        return titleView;
    }

    @Override
    protected void onListStyleClicked() {
        performHaptic(dialogView);
        // Cycles the list style 1 -> 2 -> 3 -> 1
        int listStyle = BaseActivity.getDefaultPrefs().getInt("B56", 1);
        int newStyle;
        // A missing B56 value counts as 1, so the first press gives 2. Any stored value other than
        // 2 or 3 also moves to 2.
        if (2 == listStyle) {
            newStyle = 3;
        }else if (3 == listStyle) {
            newStyle = 1;
        }else {newStyle = 2;}
        BaseActivity.getDefaultPrefs().edit().putInt("B56", newStyle).apply();
        selector.applyColumnCount(newStyle);
    }

    public void performHaptic(View heapticView){
        // Haptic feedback happens only when the host is a PinLockActivity; otherwise the call does
        // nothing.
        if (getActivity() instanceof PinLockActivity) {
            PinLockActivity pinLock = (PinLockActivity) getActivity();
            pinLock.hapticFeedback(heapticView);
        }
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setupView runs first so that dialogView is set before the title and the body view are
        // handed to the builder.
        setupView(inflater.inflate(R.layout.dialog_selection, null));

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitle(getArguments().getString("TL")))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .create();

        setupDialog(dialog);
        return dialog;
    }

    public boolean isMultiSelect() {
        // Returns false when the flag was never stored.
        return getArguments().getBoolean("MF", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }
}
