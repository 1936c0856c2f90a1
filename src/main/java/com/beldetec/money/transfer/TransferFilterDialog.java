/*
 * Edits the transfer list's date-range, currency and account filters. newInstance links the dialog
 * to the list fragment and saves a first copy of that fragment's arguments under B51; buildDialog
 * inflates the layout, and bindFilters copies the stored values into the widgets. OK writes the
 * widget values back through saveFilters and reloads the list, and Cancel only refreshes the
 * toolbar filter icon. The clean action passes the arguments to restoreFilterState, clears the
 * fragment's value and rebinds.
 */
package com.beldetec.money.transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;

/**
 * Filter dialog for a transfer list. It reads and writes the filter keys directly in the list
 * fragment's arguments bundle, which is where that fragment's getTypeTitle looks for them.
 */
public class TransferFilterDialog extends BaseDialogFragment {
	protected View rootView;
	protected TransferListFragment transferFragment;
	
	public static TransferFilterDialog newInstance(TransferListFragment fragment) {
		TransferFilterDialog fragmentDialog = new TransferFilterDialog();
		fragmentDialog.setArguments(new Bundle());
        // The fragment is held in this field and as the target fragment, not in the dialog's own
        // arguments, so buildDialog restores it from the target and checks it for null.
        fragmentDialog.transferFragment = fragment;
        fragmentDialog.setTargetFragment(fragment, 0);
        // The copy is taken only when no B51 key exists yet, so reopening the dialog keeps the
        // first copy. It is cloned before the key is added, so it does not contain itself, and
        // Bundle.clone makes a shallow copy.
        if (!fragmentDialog.transferFragment.getArguments().containsKey("B51")) {
        	fragmentDialog.transferFragment.getArguments().putBundle("B51", (Bundle) fragmentDialog.transferFragment.getArguments().clone());
        }
		return fragmentDialog;
	}
	
	private void initView(View view) {
		rootView = view;
        bindFilters();
	}
	
	/**
	 * Only values above zero are applied, so missing or zero keys leave each widget as inflated.
	 * An id stored without a name is restored with the name "ERROR".
	 */
	private void bindFilters() {
		Bundle savedFilter = transferFragment.getArguments();
		
		long fromTime = savedFilter.getLong("B5", 0);
		if (fromTime > 0) {
			((DateTimeBox) rootView.findViewById(R.id.from_date)).setTimeAndRefresh(fromTime);
        }
		
		long toTime = savedFilter.getLong("B6", 0);
		if (toTime > 0) {
			((DateTimeBox) rootView.findViewById(R.id.to_date)).setTimeAndRefresh(toTime);
        }
		
        long currencyId = savedFilter.getLong("B8", 0);
        if (currencyId > 0) {
        	((SelectBox) rootView.findViewById(R.id.currency)).restoreEntity(currencyId, savedFilter.getString("B9", "ERROR"));
        }
        
        long accountId = savedFilter.getLong("B14", 0);
        if (accountId > 0) {
        	((SelectBox) rootView.findViewById(R.id.account)).restoreEntity(accountId, savedFilter.getString("B15", "ERROR"));
        }
	}
	
	public void vibrateOnClick(View button) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).hapticFeedback(button);
		}
	}
	
	@Override
	protected void onCleanFilterClicked() {
		vibrateOnClick(rootView);
		// The arguments are restored first, so bindFilters afterwards reads the restored values
		// rather than the edited ones.
		restoreFilterState(transferFragment.getArguments());
		transferFragment.clearValue(rootView);
		bindFilters();
	}

	public AppCompatDialog buildDialog(Bundle savedInstanceState) {
		if (transferFragment == null && getTargetFragment() instanceof TransferListFragment) {
			transferFragment = (TransferListFragment) getTargetFragment();
		}
		if (transferFragment == null) {
			return null;
		}
		
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_transfer_list_filter, null);
        
        initView(view);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        		.setCustomTitle(createTitleView(getString(R.string.filter), true, false))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					// Cancel saves nothing; it only syncs the filter icon with the arguments as
					// they stand.
					public void onClick(DialogInterface dialog, int which) {
						vibrateOnClick(((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
						updateFilterIcon(transferFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), transferFragment.getArguments());
						dialog.dismiss();
					}
				})
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    // An AlertDialog dismisses itself after a positive-button click, so no dismiss
                    // call is needed here.
                    public void onClick(DialogInterface dialog, int which) {
                    	vibrateOnClick(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
                        saveFilters();
                        updateFilterIcon(transferFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), transferFragment.getArguments());
                    }
                }).create();
        setupDialog(dialog);
        return dialog;
	}
	
	/**
	 * An empty from-date is stored as 0, while an empty to-date takes getTimeOrCurrentEndDate.
	 * When preference I70 is on, both dates are also stored in I71 and I72, and there an empty
	 * to-date is stored as 0.
	 */
	protected void saveFilters() {
		Bundle filterToSave = transferFragment.getArguments();
		
		filterToSave.putLong("B5", ((DateTimeBox) rootView.findViewById(R.id.from_date)).getTimeOrZero());
    	filterToSave.putLong("B6", ((DateTimeBox) rootView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
    	
    	if (BaseActivity.getDefaultPrefs().getBoolean("I70", false)) {
    		BaseActivity.getDefaultPrefs().edit().putLong("I71", ((DateTimeBox) rootView.findViewById(R.id.from_date)).getTimeOrZero())
    			.putLong("I72", ((DateTimeBox) rootView.findViewById(R.id.to_date)).getTimeOrZero()).apply();
    	}
    	
    	// Currency and account are each written as an id-and-name pair or have both keys removed,
    	// so this path never leaves half a pair.
    	SelectBox currencyBox = (SelectBox) rootView.findViewById(R.id.currency);
		if (currencyBox.hasValidEntity()) {
			filterToSave.putLong("B8", currencyBox.getEntityId());
			filterToSave.putString("B9", currencyBox.getEntityName());
		} else {
			filterToSave.remove("B8");
			filterToSave.remove("B9");
		}
		
		SelectBox accountBox = (SelectBox) rootView.findViewById(R.id.account);
        if (accountBox.hasValidEntity()) {
        	filterToSave.putLong("B14", accountBox.getEntityId());
        	filterToSave.putString("B15", accountBox.getEntityName());
        } else {
        	filterToSave.remove("B14");
        	filterToSave.remove("B15");
        }
    	
    	// The list reloads only after all keys are written, then refreshes if it is visible.
    	transferFragment.listHelper.reload();
    	transferFragment.listHelper.refreshIfVisible(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialog(savedInstanceState);
	}
}
