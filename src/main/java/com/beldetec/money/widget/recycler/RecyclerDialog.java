/*
 * Builds an alert dialog whose only content is a grid of icons and hands the grid, this fragment
 * and items to IconPicker. A cancel button is added, and BaseDialogFragment's setupDialog finishes
 * the dialog before it is returned.
 */
package com.beldetec.money.widget.recycler;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.R;
import com.beldetec.money.util.IconItem;
import com.beldetec.money.util.IconPicker;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.IconBox;

import java.util.ArrayList;

/**
 * Dialog with a grid of icons for an IconBox. IconPicker fills the grid, reports the chosen icon
 * to the host box and closes the dialog. The opener sets host and items before showing it.
 */
public class RecyclerDialog extends BaseDialogFragment {

    public IconBox host;
    public ArrayList<IconItem> items = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        // Columns are at least 56 dp wide, as many as fit, and stretched to fill the width.
        grid.setColumnWidth(AppUtils.dpToPx(56));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        new IconPicker(this, grid, items);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(grid)
                .setNegativeButton(getString(R.string.cancel_btn), null)
                .create();
        setupDialog(dialog);
        return dialog;
    }
}
