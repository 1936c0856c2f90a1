/*
 * Serves as a base for dialogs that share a title bar, button styling and a saved-filter check.
 * createTitleView inflates the title and can show the clean-filter and list-style icons, whose
 * clicks reach onClick and then the onCleanFilterClicked and onListStyleClicked hooks. setupDialog
 * resizes the alert buttons when the dialog is shown and passes them to onDialogButtonsReady. A
 * filter Bundle keeps a copy of its earlier values under B51; restoreFilterState copies those
 * back, and hasFilterChanged compares against them to pick the menu icon.
 */
package com.beldetec.money;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.util.AppUtils;

public abstract class BaseDialogFragment extends android.support.v7.app.AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Both icons use this fragment as their click listener, so a subclass that overrides onClick
     * must still call super for them to reach the hooks.
     */
    protected View createTitleView(String title, boolean cleanFilter, boolean listStyle) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.dialog_title, null);
        TextView textTitle = (TextView) titleLayout.findViewById(R.id.item_text);
        textTitle.setText(title);
        if (cleanFilter) {
            ImageView closeBtn = (ImageView) titleLayout.findViewById(R.id.clean_filter);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(this);
        }
        if (listStyle) {
            ImageView closeBtn = (ImageView) titleLayout.findViewById(R.id.list_style);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(this);
        }
        return titleLayout;
    }


    protected void onDialogButtonsReady(DialogInterface dialog, Button positive, Button negative, Button neutral) {
    }

    protected void onListStyleClicked() {
    }

    protected void restoreFilterState(Bundle filterState) {
        // restores the filter state from its backup copy kept under B51
        Bundle backup = filterState.getBundle("B51");
        if (backup != null) {
            // clear() also drops the B51 entry, so it is put back after the copy to keep later
            // restores and comparisons working.
            filterState.clear();
            filterState.putAll(backup);
            filterState.putBundle("B51", backup);
        }
    }

    /**
     * Must be called before the dialog is shown for the listener to run, and the cast inside
     * assumes an AlertDialog. Buttons that were not defined come back null and are skipped; all
     * three then go to onDialogButtonsReady after sizing. When S6 is false, window animations are
     * set to 0, meaning none.
     */
    protected void setupDialog(android.support.v7.app.AppCompatDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                android.support.v7.app.AlertDialog alertDialog = (android.support.v7.app.AlertDialog) dialog;
                Button buttonAccept = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button buttonDelete = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                float textSize = AppUtils.getDetailsTextSize(getActivity());

                if (buttonAccept != null) {
                    buttonAccept.setTextSize(textSize);
                }
                if (buttonCancel != null) {
                    buttonCancel.setTextSize(textSize);
                }
                if (buttonDelete != null) {
                    buttonDelete.setTextSize(textSize);
                }
                onDialogButtonsReady(dialog, buttonAccept, buttonCancel, buttonDelete);
            }
        });
        if (!BaseActivity.getDefaultPrefs().getBoolean("S6", true) && dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(0);
        }
    }

    protected void updateFilterIcon(MenuItem filter, Bundle filterState) {
        if (filter != null) {
            if (hasFilterChanged(filterState)) {
                filter.setIcon(R.drawable.menu_filter_changed);
            } else {
                filter.setIcon(R.drawable.menu_filter);
            }
        }
    }
    protected void onCleanFilterClicked() {
    }

    /**
     * Only keys in filterState are compared with the B51 copy, and B51 itself is skipped; a value
     * that was added, set to null or changed counts as a change. Example: type=1 against a backup
     * type=2 gives true, equal values give false, and a bundle with no B51 entry always gives
     * false.
     */
    protected boolean hasFilterChanged(Bundle filterState) {
        Bundle backup = filterState.getBundle("B51");
        if (backup != null) {
            for (String key : filterState.keySet()) {
                if ("B51".equals(key)) {
                    continue;
                }
                if (filterState.get(key) != null && backup.get(key) != null && !filterState.get(key).equals(backup.get(key))) {
                    return true;
                }
                if (filterState.get(key) != null && backup.get(key) == null) {
                    return true;
                }
                if (filterState.get(key) == null && backup.get(key) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clean_filter) {
            onCleanFilterClicked();
        } else if (v.getId() == R.id.list_style) {
            onListStyleClicked();
        }
    }
}
