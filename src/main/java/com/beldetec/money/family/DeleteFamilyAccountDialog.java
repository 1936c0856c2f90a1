/*
 * Deletes the family login. The entered email and password first sign in through the activity's
 * auth helper, and the user that sign-in makes current is then deleted. Fields are prefilled from
 * the saved I50 and I51 values. On success the preference keys I50 to I54 are removed and the
 * dialog closes after a short delay. On failure the exception message is shown in the error text
 * and the dialog stays open. The positive button runs deleteAccount, and every step finds its
 * views through contentView.
 */
package com.beldetec.money.family;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.TextBox;

public class DeleteFamilyAccountDialog extends BaseDialogFragment{
    /**
     * Inflated layout root. It is set in fillSavedCredentials before the builder uses it, and all
     * later view lookups go through it.
     */
    protected View contentView;

    /**
     * Fills email and password only when I50 holds a value. Otherwise both boxes keep their
     * inflated defaults.
     */
    private void fillSavedCredentials(View rootView){
        contentView = rootView;
        String email=BaseActivity.getDefaultPrefs().getString("I50","");
        if (!"".equals(email)) {
            String password=BaseActivity.getDefaultPrefs().getString("I51","");
            ((TextBox)contentView.findViewById(R.id.email)).setDataSilently(email);
            ((TextBox)contentView.findViewById(R.id.password)).setDataSilently(password);
        }
    }

    /**
     * The arguments bundle stays empty, and nothing here reads it.
     */
    public static DeleteFamilyAccountDialog newInstance() {
        DeleteFamilyAccountDialog dialog = new DeleteFamilyAccountDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button positiveButton, Button negativeButton, Button neutralButton){
        // This View click listener replaces the AlertDialog's dismissing handler, so the dialog
        // stays open after a failed check and while requests run.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveHapticFeedback(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE));
                deleteAccount();
            }
        });
    }

    public void giveHapticFeedback(View view){
        if(getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).hapticFeedback(view);
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState){
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets contentView, which setView below depends on. This layout has a single password box
        // and no confirmation box.
        fillSavedCredentials(inflater.inflate(R.layout.dialog_family_account_1_password, null));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_family_account))
                .setView(contentView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_, int which) {
                        giveHapticFeedback(((AlertDialog)dialog_).getButton(AlertDialog.BUTTON_NEGATIVE));
                        dialog_.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.proceed_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_, int which) {
                        //handled in onDialogButtonsReady
                    }
                }).create();
        setupDialog(dialog);
        return dialog;
    }

    /**
     * Checks run in order and stop at the first failure: feature lock, email format, then
     * non-empty password. Only then do the two asynchronous steps begin.
     */
    protected void deleteAccount(){
        if(((MainActivity)getActivity()).isFeatureLocked()){
            ((MainActivity)getActivity()).showPaidFeatureDialog();
            return;
        }
        final String email=((TextBox)contentView.findViewById(R.id.email)).getTextValue();
        final String password=((TextBox)contentView.findViewById(R.id.password)).getTextValue();
        if(TextUtils.isEmpty(email)||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            ((TextView)contentView.findViewById(R.id.error_text)).setText(R.string.wrong_email);
            return;
        }
        if(TextUtils.isEmpty(password)){
            ((TextView)contentView.findViewById(R.id.error_text)).setText(R.string.empty_password_need_6);
            return;
        }
        ((MainActivity)getActivity()).getAuthHelper().signInWithEmailAndPassword(email,password)
            .addOnCompleteListener(getActivity(), new OnCompleteListener<com.google.firebase.auth.AuthResult>(){
                @Override
                public void onComplete(@NonNull Task<com.google.firebase.auth.AuthResult> task) {
                    if (getActivity() == null) return; // the dialog was closed while the request ran
                    // The sign-in both checks the password and gives a fresh login, which Firebase
                    // asks for before deleting a user. The delete acts on whichever user this
                    // sign-in made current.
                    if (task.isSuccessful()) {
                        ((TextView)contentView.findViewById(R.id.error_text)).setText("...");
                        ((MainActivity)getActivity()).getAuthHelper().getCurrentUser()
                                .delete()
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // On failure only the exception message is shown, or empty
                                        // text if there is none. The saved preferences are kept.
                                        if(task.isSuccessful()){
                                            ((TextView)contentView.findViewById(R.id.error_text)).setText(R.string.done_successfully);
                                            // Clears I50 to I54 in one edit, including I53 and
                                            // I54, which this dialog never writes.
                                            BaseActivity.getDefaultPrefs().edit()
                                                    .remove("I50")
                                                    .remove("I51")
                                                    .remove("I52")
                                                    .remove("I53")
                                                    .remove("I54")
                                                    .apply();
                                            // The success text stays visible for 1999 ms before
                                            // the dialog closes, with state loss allowed.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {dismissAllowingStateLoss();}
                                            }, 1999);
                                        }else{
                                            ((TextView)contentView.findViewById(R.id.error_text)).setText((task.getException()==null?"":task.getException().getMessage()));
                                        }
                                    }
                                });
                    }else{
                        ((MainActivity)getActivity()).showMessage("Authentication failed. "
                                +(task.getException()==null?"":task.getException().getMessage()));
                        ((TextView)contentView.findViewById(R.id.error_text)).setText((task.getException()==null?"":task.getException().getMessage()));
                    }
                }
            });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

}
