/*
 * Dialog fragment for editing the filter of a FinanceTrendCard. It fills six SelectBox fields from
 * stored id and name preference pairs; on save it writes them back and tells the card's host that
 * the card changed. createDialog inflates the view and bindFields fills it and stores rootView.
 * saveFilters later reads that view, so saving depends on createDialog having run first.
 */
package com.beldetec.money.dashboard.cards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.SelectBox;

import java.util.Map;

public class FilterDialog extends BaseDialogFragment {
	/**
	 * Set only by newInstance and not stored in the arguments Bundle. When it is null,
	 * createDialog returns no dialog.
	 */
	protected FinanceTrendCard owner;
	protected View rootView;

	public static FilterDialog newInstance(FinanceTrendCard owner) {
		FilterDialog dialog = new FilterDialog();
		Bundle bundle = new Bundle();
		dialog.setArguments(bundle);
		dialog.owner = owner;
		return dialog;
	}

	/**
	 * Each box is restored from a Long id key and a String name key, for example K57 and K58 for
	 * currency. The casts assume those types, and a missing key passes null.
	 */
	private void bindFields(View dialogView) {
		rootView = dialogView;

		Map<String, ?> map = owner.host.getMainActivity().getAllAppPrefs();
		SelectBox accountBox = (SelectBox) rootView.findViewById(R.id.account);
		SelectBox currencyBox = (SelectBox) rootView.findViewById(R.id.currency);
		SelectBox categoryBox = (SelectBox) rootView.findViewById(R.id.category);
		SelectBox projectBox = (SelectBox) rootView.findViewById(R.id.project);
		SelectBox partyBox = (SelectBox) rootView.findViewById(R.id.party);
		SelectBox personBox = (SelectBox) rootView.findViewById(R.id.person);

		currencyBox.restoreEntity((Long)map.get("K57"), (String)map.get("K58"));
		accountBox.restoreEntity((Long)map.get("K59"), (String)map.get("K60"));
		categoryBox.restoreEntity((Long)map.get("K61"), (String)map.get("K62"));
		projectBox.restoreEntity((Long)map.get("K63"), (String)map.get("K64"));
		partyBox.restoreEntity((Long)map.get("K65"), (String)map.get("K66"));
		personBox.restoreEntity((Long)map.get("K67"), (String)map.get("K68"));
	}

	public void onViewClicked(View view) {
		// Haptic feedback is given only when the hosting activity is a MainActivity.
		if (getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).hapticFeedback(view);
		}
	}

	/**
	 * Inflates and binds the filter layout before building the dialog, so rootView is already set
	 * when the positive button calls saveFilters.
	 */
	public AppCompatDialog createDialog(Bundle savedInstanceState) {
		if (owner == null) {
			return null;
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_finance_trend_filter, null);
		bindFields(v);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.filter))
				.setView(v)
				.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onViewClicked(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
						// Cancel only dismisses the dialog; the stored filters stay unchanged.
						dialog.dismiss();
					}
				})
				.setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onViewClicked(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
						// Saving runs before markChanged, so the preferences already hold the new
						// values when the host is told.
						saveFilters();

						owner.host.markChanged(owner);
					}
				}).create();

		setupDialog(dialog);
		return dialog;
	}

	/**
	 * Writes each box's id, or zero when nothing is chosen, together with its name, under the same
	 * key pairs that bindFields reads. commit writes them synchronously.
	 */
	protected void saveFilters() {
		SelectBox currencyBox = (SelectBox) rootView.findViewById(R.id.currency);
		SelectBox accountBox = (SelectBox) rootView.findViewById(R.id.account);
		SelectBox categoryBox = (SelectBox) rootView.findViewById(R.id.category);
		SelectBox projectBox = (SelectBox) rootView.findViewById(R.id.project);
		SelectBox partyBox = (SelectBox) rootView.findViewById(R.id.party);
		SelectBox personBox = (SelectBox) rootView.findViewById(R.id.person);

		owner.host.getMainActivity().getAppPrefs()
				.edit()
				.putLong("K63", projectBox.getEntityIdOrZero()).putString("K64", projectBox.getEntityName())
				.putLong("K59", accountBox.getEntityIdOrZero()).putString("K60", accountBox.getEntityName())
				.putLong("K57", currencyBox.getEntityIdOrZero()).putString("K58", currencyBox.getEntityName())
				.putLong("K61", categoryBox.getEntityIdOrZero()).putString("K62", categoryBox.getEntityName())
				.putLong("K65", partyBox.getEntityIdOrZero()).putString("K66", partyBox.getEntityName())
				.putLong("K67", personBox.getEntityIdOrZero()).putString("K68", personBox.getEntityName())
				.commit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialog(savedInstanceState);
	}
}
