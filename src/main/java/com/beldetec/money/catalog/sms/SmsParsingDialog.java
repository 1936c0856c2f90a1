/*
 * Shows the dialog that starts importing SMS messages from a chosen start date. createDialog()
 * inflates the layout and pre-fills the date box with the start of the day ten days before now. It
 * builds an AlertDialog whose two buttons both give haptic feedback: Cancel dismisses, Proceed
 * calls onProceed(). onProceed() reads the date back from the stored contentView and passes it to
 * SmsImporter.importFromActivity. If the activity reports blocked access, it shows the upgrade
 * prompt instead.
 */
package com.beldetec.money.catalog.sms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.widget.DateTimeBox;

/**
 * Sms messages import parsing dialog for configuring option
 */
public class SmsParsingDialog extends BaseDialogFragment {

    /**
     * Set in bindView() and read in onProceed(), so onProceed() depends on createDialog() having
     * run first.
     */
    protected View contentView;


    private void bindView(View contentView) {
        this.contentView = contentView;
        DateTimeBox box = (DateTimeBox) contentView.findViewById(R.id.from_date);
        // Opened at any hour today, the box starts at midnight of the day ten days earlier.
        long from = AppUtils.startOfDay(AppUtils.addDays(System.currentTimeMillis(), -10));
        box.setTimeAndRefresh(from);
    }

    public static SmsParsingDialog newInstance() {
        SmsParsingDialog dialog = new SmsParsingDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    public void onButtonClick(View button) {
        // Feedback only when hosted by MainActivity; any other host gets a silent click.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(button);
        }
    }

    public AppCompatDialog createDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dialog_sms_parsing, null);
        bindView(v);

        // @formatter:off
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.sms_parsing))
                .setView(contentView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final AlertDialog alertDialog = (AlertDialog) dialog;
                        final Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        onButtonClick(button);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.proceed_btn), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final AlertDialog alertDialog = (AlertDialog) dialog;
                        final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        onButtonClick(button);
                        // No explicit dismiss, unlike Cancel; AlertDialog closes itself after a
                        // button click by default.
                        onProceed();
                    }
                })
                .create();
        // @formatter:on
        setupDialog(dialog);
        return dialog;
    }

    protected void onProceed() {
        // Casts the host to MainActivity without the instanceof check used in onButtonClick, so
        // this dialog must be shown from MainActivity.
        if (((MainActivity) getActivity()).isAccessBlocked()) {
            ((MainActivity) getActivity()).showUpgradePrompt();
        } else {
            DateTimeBox box = (DateTimeBox) contentView.findViewById(R.id.from_date);
            new SmsImporter().importFromActivity((MainActivity) getActivity(), box.getTimeOrZero());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

}
