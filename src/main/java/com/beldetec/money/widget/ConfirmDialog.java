package com.beldetec.money.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.R;

/**
 * Yes/no confirmation dialog. Title and message travel in the arguments Bundle, and the two
 * listeners are held in fields, so a dialog recreated by the system is not shown again.
 */
public class ConfirmDialog extends BaseDialogFragment {
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * These Bundle keys must match the ones read in buildDialog. The listeners are stored exactly
     * as given.
     */
    public static ConfirmDialog newInstance(
            final String titleOfDialog, String message, final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message of dialog", message);
        args.putString("title of a dialog", titleOfDialog);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (positiveListener == null) {
            // The listeners are not kept when the system recreates the fragment, so yes could no
            // longer run the confirmed action; the fragment goes without showing a dialog.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The yes button gets positiveListener and the no button gets negativeListener.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(arguments.getString("message of dialog"))
                .setTitle(arguments.getString("title of a dialog"))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.yes), positiveListener)
                .setNegativeButton(getString(R.string.no), negativeListener).create();
        setupDialog(dialog);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }
}
