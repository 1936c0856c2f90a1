/*
 * Lets the user edit the exchange list's filter in a dialog and writes the choices straight into
 * the list fragment's argument Bundle, which that fragment reads when it builds its query.
 * newInstance links the dialog to the list fragment and snapshots its arguments once. createDialog
 * inflates the form, and bindView fills it from the arguments through restoreFilterState. OK calls
 * saveFilterState, which copies the widgets back into the same keys and reloads the list; Cancel
 * only refreshes the toolbar filter icon. Every step uses dialogView, so no save or restore method
 * can run before createDialog has bound it.
 */
package com.beldetec.money.document.exchange;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;

public class ExchangeFilterDialog extends BaseDialogFragment {

  /**
   * Set by bindView and read by every restore and save step.
   */
  protected View dialogView;
  protected ExchangeListFragment exchangeFragment;

  public static ExchangeFilterDialog newInstance(ExchangeListFragment exchangeListFragment) {
    ExchangeFilterDialog fragment = new ExchangeFilterDialog();
    fragment.setArguments(new Bundle());
    fragment.exchangeFragment = exchangeListFragment;
    // The target fragment lets createDialog find the list fragment again when this dialog is
    // recreated and the field set above is gone.
    fragment.setTargetFragment(exchangeListFragment, 0);
    // keeps a copy of the initial filter arguments
    if (!fragment.exchangeFragment.getArguments().containsKey("B51")) {
      // The snapshot is only taken when "B51" is absent, so later openings keep the first copy
      // instead of overwriting it with values that are already filtered.
      Bundle documentFilterClone = (Bundle) fragment.exchangeFragment.getArguments().clone();
      fragment.exchangeFragment.getArguments().putBundle("B51", documentFilterClone);
    }
    return fragment;
  }

  private void bindView(View view) {
    dialogView = view;
    restoreFilterState();
  }

  /**
   * Copies the saved filter from the list fragment's arguments into the form. A field is restored
   * only when its key holds a value above 0, so a missing key or a stored 0 leaves the widget as
   * inflated. A saved id whose name key is absent shows the literal "ERROR".
   */
  private void restoreFilterState() {

    Bundle args = exchangeFragment.getArguments();

    long startDate = args.getLong("B5", 0L);
    if (startDate > 0L) {
      DateTimeBox fromDate = (DateTimeBox) dialogView.findViewById(R.id.from_date);
      fromDate.setTimeAndRefresh(startDate);
    }

    long endDate = args.getLong("B6", 0L);
    if (endDate > 0L) {
      DateTimeBox toDate = (DateTimeBox) dialogView.findViewById(R.id.to_date);
      toDate.setTimeAndRefresh(endDate);
    }

    // saveFilterState writes the id under "B8" and its name under "B9" together, and does the same
    // for "B14" and "B15" below.
    long cashRegisterKey = args.getLong("B8", 0L);
    if (cashRegisterKey > 0L) {
      SelectBox currencyBox = (SelectBox) dialogView.findViewById(R.id.currency);
      String cashRegisterName = args.getString("B9", "ERROR");
      currencyBox.restoreEntity(cashRegisterKey, cashRegisterName);
    }

    long balanceAccKey = args.getLong("B14", 0L);
    if (balanceAccKey > 0L) {
      SelectBox accountBox = (SelectBox) dialogView.findViewById(R.id.account);
      String balanceAccName = args.getString("B15", "ERROR");
      accountBox.restoreEntity(balanceAccKey, balanceAccName);
    }

  }

  /**
   * Does nothing unless the hosting activity is a MainActivity.
   */
  public void hapticFeedback(View view) {
    if(getActivity() instanceof MainActivity) {
      ((MainActivity)getActivity()).hapticFeedback(view);
    }
  }

  @Override
  protected void onCleanFilterClicked(){
    hapticFeedback(dialogView);
    // The inherited overload gets the fragment's arguments first, then the list fragment clears
    // its values. The form is refilled last, so it shows whatever the arguments hold after
    // clearing.
    restoreFilterState(exchangeFragment.getArguments());
    exchangeFragment.clearValue(dialogView);
    restoreFilterState();
  }

  public AppCompatDialog createDialog(Bundle bundle) {
    // This field is set in newInstance and restored from the target fragment after recreation.
    // Without either it stays null, and no dialog is built.
    if (exchangeFragment == null && getTargetFragment() instanceof ExchangeListFragment) {
      exchangeFragment = (ExchangeListFragment) getTargetFragment();
    }
    if (exchangeFragment == null) {
      return null;
    }

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.dialog_exchange_list_filter, null);

    // Binding before the builder runs means the form already shows the saved filter when the
    // dialog appears.
    bindView(view);

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
            .setCustomTitle(createTitleView(getString(R.string.filter), true, false))
            .setView(view)
            .setNegativeButton(getString(R.string.cancel_btn), (dialog, which) -> {
              hapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE));
              // Cancel leaves the arguments untouched, so the icon is refreshed from the filter
              // already in force.
              updateFilterIcon(exchangeFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), exchangeFragment.getArguments());
              dialog.dismiss();
            })
            .setPositiveButton(getString(R.string.ok_btn), (dialog, which) -> {
              hapticFeedback(((android.support.v7.app.AlertDialog)dialog).getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE));
              // The arguments are saved before the icon update, so the icon reflects the new
              // filter.
              saveFilterState();
              updateFilterIcon(exchangeFragment.getMainActivity().getToolbar().getMenu().findItem(R.id.filter), exchangeFragment.getArguments());
            });

    android.support.v7.app.AlertDialog alertDialog = builder.create();
    setupDialog(alertDialog);

    return alertDialog;
  }

  /**
   * Copies the form into the list fragment's arguments and reloads the list. When empty, the start
   * date falls back to 0 and the end date to the widget's current end date. getTypeTitle in the
   * list fragment reads these same keys for its date bounds. When the "I70" preference is on, both
   * dates are also kept in the default preferences, each stored through getTimeOrZero.
   */
  protected void saveFilterState() {

    Bundle bckp = exchangeFragment.getArguments();
    long startDate = ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero();
    bckp.putLong("B5", startDate);
    long endDate = ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate();
    bckp.putLong("B6", endDate);

    boolean remember = BaseActivity.getDefaultPrefs().getBoolean("I70", false);
    if (remember) {
      BaseActivity.getDefaultPrefs().edit()
              .putLong("I71", ((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrZero())
              .putLong("I72", ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrZero())
              .apply();
    }

    SelectBox currencyBox = (SelectBox) dialogView.findViewById(R.id.currency);
    // A selection without a valid entity clears the pair instead of leaving an earlier id behind.
    if (currencyBox.hasValidEntity()) {
      bckp.putLong("B8", currencyBox.getEntityId());
      bckp.putString("B9", currencyBox.getEntityName());
    } else {
      // Removing both keys makes getTypeTitle read 0, which skips this condition entirely.
      bckp.remove("B8");
      bckp.remove("B9");
    }

    SelectBox accountBox = (SelectBox) dialogView.findViewById(R.id.account);
    if (accountBox.hasValidEntity()) {
      bckp.putLong("B14", accountBox.getEntityId());
      bckp.putString("B15", accountBox.getEntityName());
    } else {
      bckp.remove("B14");
      bckp.remove("B15");
    }

    // Runs only after every key is written, so a query built from these arguments during the
    // reload sees the whole new filter.
    exchangeFragment.listHelper.reload();
    exchangeFragment.listHelper.refreshIfVisible(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Can return null when no list fragment is available, as createDialog shows.
    return createDialog(savedInstanceState);
  }

}
