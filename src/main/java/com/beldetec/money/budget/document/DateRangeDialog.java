/*
 * Asks for a from/to date pair and hands it to a BudgetDocumentFragment. newInstance puts the
 * initial range in arguments P1 and P2 and keeps the listener in a field and as target fragment.
 * createDialog recovers the listener from the target when the field is empty, inflates the layout,
 * fills both DateTimeBox fields from P1 and P2, and on OK passes the chosen range to
 * applyPeriodSums; Cancel only dismisses.
 */
package com.beldetec.money.budget.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.DateTimeBox;

public class DateRangeDialog extends BaseDialogFragment {

    /**
     * Holds the inflated layout so the OK handler can read the date boxes after the dialog is
     * built.
     */
    protected View dialogView;
    /**
     * Empty on a fragment the system recreates, since only arguments survive; createDialog then
     * reads it back from the target fragment.
     */
    protected BudgetDocumentFragment listener;

    /**
     * The listener is kept in this field and as the target fragment, not in the arguments.
     * createDialog returns null when neither is available.
     */
    public static DateRangeDialog newInstance(BudgetDocumentFragment listener, long min, long max) {
        DateRangeDialog f = new DateRangeDialog();

        Bundle args = new Bundle();
        args.putLong("P1", min);
        args.putLong("P2", max);

        f.setArguments(args);
        f.listener = listener;
        f.setTargetFragment(listener, 0);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    /**
     * dialogView is set here before the dialog is built, because the builder's setView and the OK
     * handler both use that field.
     */
    private void bindDateBoxes(View v) {
        dialogView = v;
        Bundle args = getArguments();

        ((DateTimeBox) v.findViewById(R.id.from_date)).setTimeAndRefresh(args.getLong("P1"));
        ((DateTimeBox) v.findViewById(R.id.to_date)).setTimeAndRefresh(args.getLong("P2"));
    }

    /**
     * Feedback happens only when the host is MainActivity; any other activity gets none.
     */
    public void performHaptic(View v) {
        Activity a = getActivity();
        if (a instanceof MainActivity) {
            ((MainActivity) a).hapticFeedback(v);
        }
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // Field first, target fragment second; with neither, no dialog is built and null is
        // returned.
        if (listener == null && getTargetFragment() instanceof BudgetDocumentFragment) {
            listener = (BudgetDocumentFragment) getTargetFragment();
        }
        if (listener == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_budget_filling, null);

        bindDateBoxes(v);

        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_msg))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performHaptic(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
                        // The from box uses getTimeOrCurrentTime and the to box
                        // getTimeOrCurrentEndDate; the AlertDialog button closes the dialog itself
                        // after this handler.
                        listener.applyPeriodSums(((DateTimeBox) dialogView.findViewById(R.id.from_date)).getTimeOrCurrentTime(),
                                ((DateTimeBox) dialogView.findViewById(R.id.to_date)).getTimeOrCurrentEndDate());
                    }
                }).create();

        setupDialog(alertDialog);

        return alertDialog;
    }
}
