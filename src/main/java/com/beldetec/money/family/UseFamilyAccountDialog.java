/*
 * Links this device to an existing family account. The user enters an email and password and picks
 * one of two extra-device slots, keyed "r" and "s". onCreateDialog builds the view through
 * createDialog, which prefills saved credentials and passes the AlertDialog to setupDialog.
 * onDialogButtonsReady takes over the positive button so that submitDevice can validate input and
 * keep the dialog open when it fails. submitDevice signs in with Firebase Auth and writes client
 * info under u/<uid>/<slot>; on success it saves the credentials to default preferences and closes
 * the dialog after a delay.
 */
package com.beldetec.money.family;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TextBox;

import java.util.ArrayList;

public class UseFamilyAccountDialog extends BaseDialogFragment {
    /**
     * Set by bindViews before the dialog is built, and every later lookup of the fields and the
     * error text goes through it, so nothing may read it before createDialog runs.
     */
    protected View rootView;

    private void bindViews(View view) {
        rootView = view;
        // Reads back credentials saved by an earlier successful submitDevice under the same two
        // keys; an empty stored email means nothing was saved, and both fields stay blank.
        String email = BaseActivity.getDefaultPrefs().getString("I50", "");

        if (!"".equals(email)) {
            String pass = BaseActivity.getDefaultPrefs().getString("I51", "");

            ((TextBox) rootView.findViewById(R.id.email)).setDataSilently(email);
            ((TextBox) rootView.findViewById(R.id.password)).setDataSilently(pass);
        }

        SpinnerBox type = ((SpinnerBox) rootView.findViewById(R.id.type));
        // Preselects the first slot, "r", the first entry returned by buildTypeOptions.
        type.populate(buildTypeOptions(), "r");

    }

    /**
     * The arguments bundle is empty; the dialog takes no parameters.
     */
    public static UseFamilyAccountDialog newInstance() {
        UseFamilyAccountDialog frag = new UseFamilyAccountDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The keys "r" and "s" become the child name written under the user's node in submitDevice, so
     * changing them changes where device info is stored.
     */
    private ArrayList<SpinnerBox.EntityItem> buildTypeOptions() {
        ArrayList<SpinnerBox.EntityItem> list = new ArrayList<>();

        list.add(new SpinnerBox.EntityItem("r", getString(R.string.first_extra_device)));
        list.add(new SpinnerBox.EntityItem("s", getString(R.string.second_extra_device)));


        return list;
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button positiveButton, Button negativeButton, Button neutralButton) {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Haptic feedback goes to the dialog's own positive button, and performHaptic only
                // acts when the host is MainActivity.
                performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));

                submitDevice();
            }
        });

    }

    public void performHaptic(View view) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(view);
        }
    }

    public void showError(Task task, String msg) {
        // Any exception message is appended straight after msg, which is why callers end msg with
        // ". ". For example, "Add device failed. " plus an exception message "X" gives "Add device
        // failed. X. Please contact support", shown both through MainActivity and in error_text.
        String text = msg + (task.getException() == null ? "" : task.getException().getMessage()) + ". Please contact support";

        ((MainActivity) getActivity()).showMessage(text);
        ((TextView) rootView.findViewById(R.id.error_text)).setText(text);
    }

    /**
     * The layout is inflated without a parent because setView attaches it to the AlertDialog.
     */
    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.dialog_use_family_account, null);


        // Must run before the builder so that rootView is set for setView and for every later
        // lookup.
        bindViews(dialogView);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.use_family_account))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        performHaptic(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));

                        dialog.dismiss();

                    }
                })
                .setPositiveButton(getString(R.string.proceed_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // handled by the positive button listener set in onDialogButtonsReady
                    }
                }
                )
                .create();

        setupDialog(dialog);

        return dialog;
    }

    /**
     * Runs on each positive-button press. Either validation step returns early with its message in
     * error_text and leaves the dialog open; otherwise two asynchronous calls run in sequence,
     * each guarded against the fragment being detached when its callback arrives.
     */
    protected void submitDevice() {
        final String email = ((TextBox) rootView.findViewById(R.id.email)).getTextValue();
        final String password = ((TextBox) rootView.findViewById(R.id.password)).getTextValue();

        // Rejects an empty or malformed email before any network call.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String message = getString(R.string.wrong_email);

            ((TextView) rootView.findViewById(R.id.error_text)).setText(message);
            return;
        }
        // Only emptiness is checked here; any further password rules are left to the sign-in
        // request.
        if (TextUtils.isEmpty(password)) {
            ((TextView) rootView.findViewById(R.id.error_text)).setText(R.string.empty_password_need_6);
            return;
        }


        ((MainActivity) getActivity()).getAuth().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (getActivity() == null) return; // the dialog was closed while the request ran

                        if (task.isSuccessful()) {
                            // After a successful sign-in, the current user is the account just
                            // authenticated, and its uid names the node written below.
                            FirebaseUser user = ((MainActivity) getActivity()).getAuth().getCurrentUser();

                            // The selected slot key, "r" or "s", picks the child under u/<uid>, so
                            // each of the two extra devices gets its own entry.
                            SpinnerBox type = ((SpinnerBox) rootView.findViewById(R.id.type));

                            ((MainActivity) getActivity()).getDatabaseRoot().child("u").child(user.getUid())
                                    .child(type.getEntityKey())
                                    .setValue((Object) CreateFamilyAccountDialog.buildClientInfo())
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (getActivity() == null) return; // the dialog was closed while the request ran
                                            if (task.isSuccessful()) {

                                                // Credentials are stored only after both the sign-in
                                                // and the database write succeed, so the next time
                                                // the dialog opens it prefills them.
                                                BaseActivity.getDefaultPrefs().edit().putString("I50", email)
                                                        .putString("I51", password).apply();

                                                ((TextView) rootView.findViewById(R.id.error_text)).setText(R.string.done_successfully);

                                                // Keeps the success message visible for 1999 ms
                                                // before closing. dismissAllowingStateLoss lets the
                                                // dismissal go through even if the activity has
                                                // already saved its state by then.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dismissAllowingStateLoss();
                                                    }
                                                }, 1999L);
                                            } else {
                                                // After a failed write, the credentials are not
                                                // saved and the dialog stays open showing the error;
                                                // the sign-out below still runs.
                                                showError(task, "Create DB root failed. ");
                                            }


                                            ((MainActivity) getActivity()).getAuth().signOut();
                                        }
                                    });


                        } else {
                            // A failed sign-in never reaches the database write or the sign-out in
                            // the inner callback.
                            showError(task, "Add device failed. ");
                        }

                    }
                });
    }


    /**
     * Called by the fragment framework; it delegates to createDialog, which returns the configured
     * AlertDialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }
}
