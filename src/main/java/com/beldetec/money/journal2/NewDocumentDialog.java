/*
 * Offers buttons for the kinds of document that can be created from the journal list; a tap
 * dismisses the dialog and asks the JournalListFragment to open a new document with a fixed type
 * code. createDialog recovers the journal from the target fragment when the field is empty,
 * inflates the layout and wires every button to this dialog's onClick. Two of the buttons are
 * hidden when their preferences are turned off.
 */
package com.beldetec.money.journal2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.journal.list.JournalListFragment;

public class NewDocumentDialog extends DialogFragment implements View.OnClickListener {

    protected View root;
    protected JournalListFragment journal;

    public static NewDocumentDialog newInstance(final JournalListFragment journalListFragment) {
        final NewDocumentDialog fragment = new NewDocumentDialog();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        // The journal is kept in a field and as the target fragment, not in the arguments, so an
        // instance recreated by the system restores it from the target. createDialog returns null
        // when neither is available.
        fragment.journal = journalListFragment;
        fragment.setTargetFragment(journalListFragment, 0);
        return fragment;
    }

    private void bindViews(final View rootView) {
        root = rootView;

        // All five buttons share one listener, this dialog, and onClick tells them apart by view
        // id.
        root.findViewById(R.id.transaction).setOnClickListener(this);
        root.findViewById(R.id.transfer).setOnClickListener(this);
        root.findViewById(R.id.exchange).setOnClickListener(this);

        root.findViewById(R.id.deal).setOnClickListener(this);
        root.findViewById(R.id.purchase).setOnClickListener(this);

        final SharedPreferences prefs = BaseActivity.getDefaultPrefs();
        // Preferences "S32" and "S33" default to true, so purchase and deal show unless they are
        // turned off; the check runs each time the dialog is created.
        if (!prefs.getBoolean("S32", true)) {
            root.findViewById(R.id.purchase).setVisibility(View.GONE);
        }
        if (!BaseActivity.getDefaultPrefs().getBoolean("S33", true)) {
            root.findViewById(R.id.deal).setVisibility(View.GONE);
        }
    }

    public AppCompatDialog createDialog(final Bundle savedInstanceState) {

        // The field is null after the system recreates the dialog, so the journal is recovered
        // from the target fragment.
        if (journal == null && getTargetFragment() instanceof JournalListFragment) {
            journal = (JournalListFragment) getTargetFragment();
        }
        if (journal == null) {
            return null;
        }

        final LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Null parent because the AlertDialog provides the container through setView.
        final View layout = inflater.inflate(R.layout.dialog_journal_list_new_doc_menu, null);
        bindViews(layout);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.create_title))
                .setView(root)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));

                        dialog.dismiss();
                    }
                }).create();

        return dialog;
    }

    public void performHaptic(final View view) {
        // Gives haptic feedback only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    @Override
    public void onClick(final View v) {

        performHaptic(v);

        if (v.getId() == R.id.transaction) {
            // Each branch dismisses the dialog first and then passes its own fixed type code to
            // openNewDocument.
            dismiss();

            journal.openNewDocument("T14");

        } else if (v.getId() == R.id.transfer) {
            dismiss();

            journal.openNewDocument("T18");

        } else if (v.getId() == R.id.exchange) {
            dismiss();

            journal.openNewDocument("T19");

        } else if (v.getId() == R.id.deal) {
            dismiss();

            journal.openNewDocument("T9");

        } else if (v.getId() == R.id.purchase) {
            dismiss();

            journal.openNewDocument("T10");

        } else {
            // A click from any other view only closes the dialog.
            dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }
}
