/*
 * Collects an email and two password entries, checks them, and registers a new email/password user
 * through the activity's auth helper, then writes a record under u/<uid> through the activity's
 * database reference. The fields are prefilled from preferences: the saved family credentials
 * under I50 and I51, or else only the email under S4. Control runs from onCreateDialog through
 * createDialog, which inflates the layout into contentView, to submit, which the positive button
 * runs. Every later step, including the asynchronous callbacks, reads its fields and error text
 * from contentView. Once the record is written, the credentials are saved, the user is signed out,
 * and the dialog closes after a short delay.
 */
package com.beldetec.money.family;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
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
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.sales.AppConstants;
import com.beldetec.money.billing.BillingHelper;
import com.beldetec.money.billing.BillingInventory;
import com.beldetec.money.billing.OwnedPurchase;
import com.beldetec.money.widget.TextBox;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CreateFamilyAccountDialog extends BaseDialogFragment{
    /**
     * Root of the inflated layout. It must be set before the dialog is built, because setView,
     * submit, showError and the callbacks all read it.
     */
    protected View contentView;

    /**
     * Stores rootView and fills the fields without notifying listeners. When the feature is
     * locked, the paid-feature dialog is shown but filling still goes on. The billing query runs
     * only in that locked case, because && stops at a false first test.
     */
    private void fillSavedCredentials(View rootView){
        contentView = rootView;
        //require platinum subscription
        if(((MainActivity)getActivity()).isFeatureLocked() && hasPlatinumSubscription() == false) {
            ((MainActivity) getActivity()).showPaidFeatureDialog();
        }
        String email=BaseActivity.getDefaultPrefs().getString("I50","");
        if (!"".equals(email)) {
            String password=BaseActivity.getDefaultPrefs().getString("I51","");
            ((TextBox)contentView.findViewById(R.id.email)).setDataSilently(email);
            ((TextBox)contentView.findViewById(R.id.password)).setDataSilently(password);
            ((TextBox)contentView.findViewById(R.id.password2)).setDataSilently(password);
        }else{
            // Fallback used only when I50 is empty: just the email is filled, and both password
            // boxes stay blank.
            email=BaseActivity.getDefaultPrefs().getString("S4","");
            if (!"".equals(email)) {
                ((TextBox) contentView.findViewById(R.id.email)).setDataSilently(email);
            }
        }
    }

    /**
     * The arguments bundle is left empty, and nothing here reads it. All starting values come from
     * preferences.
     */
    public static CreateFamilyAccountDialog newInstance() {
        CreateFamilyAccountDialog dialog = new CreateFamilyAccountDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds country_language_sdk_GMToffset_device, with "?" for both locale parts if there is no
     * default locale. The offset is the raw zone offset in whole hours, truncated by int division
     * and ignoring daylight saving. en-US on API 28 at -18000000 ms gives "US_en_28_GMT-5_" plus
     * the device name. A +5:30 zone (19800000 ms) gives GMT5.
     */
    public static String buildClientInfo(){
        String loc=Locale.getDefault()==null?"?":Locale.getDefault().getLanguage();
        String loc2=Locale.getDefault()==null?"?":Locale.getDefault().getCountry();
        return loc2+"_"+loc
                +"_" +Build.VERSION.SDK_INT
                +"_GMT" +((long)(TimeZone.getDefault().getRawOffset()/(60*60*1000)))
                +"_"+HandyApplication.getDeviceName();
    }

    /*true if a non-subscription purchase of platinum level or higher is owned*/
    private boolean hasPlatinumSubscription(){
        // Any owned item at or above this level counts, so higher tiers also pass.
        int requiredLevel=AppConstants.PLATINUM.getLevel();
        boolean hasPurchased=false;
        BillingHelper mBillingHelper = new BillingHelper((MainActivity)getActivity(),
                "YOUR_LICENSE_PUBLIC_KEY");
        BillingInventory mInventory=new BillingInventory();
        try {
            // Only a result of 0 scans the purchases. Any other result, or a thrown exception,
            // leaves the answer false. Exceptions are logged rather than passed to the caller.
            if (mBillingHelper.queryInventory(mInventory) == 0) {// BILLING_RESPONSE_RESULT_OK=0
                for (OwnedPurchase purchase : mInventory.getPurchases()){
                    AppConstants purchased = AppConstants.fromSku(purchase.getSku());
                    if (!purchased.getType().equals("subs")) {
                        if(purchased.getLevel()>=requiredLevel){
                            hasPurchased=true;
                            break;
                        }
                    }
                }
            }
        }catch(Exception e){
            BaseActivity.logErrorToDatabase(HandyApplication.getAppContext(), e, "CREATE FAMILY ACCOUNT");
        }
        return hasPurchased;
    }

    /**
     * Giving the button its own View click listener replaces the AlertDialog handler that
     * dismisses on every click. A failed check in submit therefore keeps the dialog open with its
     * error shown.
     */
    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button positiveButton, Button negativeButton, Button neutralButton){
        positiveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                giveHapticFeedback(((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE));
                submit();
            }
        });
    }

    public void giveHapticFeedback(View view){
        if(getActivity() instanceof MainActivity)
            ((MainActivity)getActivity()).hapticFeedback(view);
    }

    /**
     * Reports the failure both as an activity message and in the dialog's error text. Tag
     * "Authentication failed. " with exception message "bad" gives "Authentication failed. bad.
     * Please contact support". With no exception, the middle part is empty.
     */
    public void showError(Task task, String tag){
        String errorDescr=tag
                +(task.getException()==null?"":task.getException().getMessage())
                +". Please contact support";
        ((MainActivity)getActivity()).showMessage(errorDescr);
        ((TextView)contentView.findViewById(R.id.error_text)).setText(errorDescr);
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before the builder, since setView reads the contentView this call sets.
        fillSavedCredentials(inflater.inflate(R.layout.dialog_family_account, null));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.create_family_account))
                .setView(contentView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_, int which) {
                        giveHapticFeedback(((AlertDialog)dialog_).getButton(AlertDialog.BUTTON_NEGATIVE));
                        dialog_.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.proceed_btn), new DialogInterface.OnClickListener() {
                    // The empty listener only makes the builder create the button; its click
                    // behavior is set in onDialogButtonsReady.
                    public void onClick(DialogInterface dialog_, int which) {
                        //handled in onDialogButtonsReady
                    }
                }).create();
        setupDialog(dialog);
        return dialog;
    }

    /**
     * Checks run in order and stop at the first failure, each writing its own message: feature
     * lock, email format, non-empty password, matching passwords, then platinum. Only after all of
     * them pass does the chain start: create the user, write the record, save credentials, sign
     * out.
     */
    protected void submit() {
        if (((MainActivity) getActivity()).isFeatureLocked()) {
            ((MainActivity) getActivity()).showPaidFeatureDialog();
            return;
        }
        final String email = ((TextBox) contentView.findViewById(R.id.email)).getTextValue();
        final String password = ((TextBox) contentView.findViewById(R.id.password)).getTextValue();
        final String password2 = ((TextBox) contentView.findViewById(R.id.password2)).getTextValue();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ((TextView) contentView.findViewById(R.id.error_text)).setText(R.string.wrong_email);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ((TextView) contentView.findViewById(R.id.error_text)).setText(R.string.empty_password_need_6);
            return;
        }
        if (!password.equals(password2)) {
            ((TextView) contentView.findViewById(R.id.error_text)).setText(R.string.password_mismatch);
            return;
        }
        if(((MainActivity)getActivity()).isFeatureLocked()) {
            //require platinum subscription
            if(hasPlatinumSubscription()==false){
                ((MainActivity) getActivity()).showPaidFeatureDialog();
                return;
            }
        }
        ((MainActivity) getActivity()).getAuthHelper().createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(getActivity(), new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<com.google.firebase.auth.AuthResult> task) {
                    if (getActivity() == null) return; // the dialog was closed while the request ran
                    if (task.isSuccessful()) {
                        ((TextView)contentView.findViewById(R.id.error_text)).setText("...");
                        com.google.firebase.auth.FirebaseUser mUser = ((MainActivity)getActivity()).getAuthHelper().getCurrentUser();
                        ((TextView)contentView.findViewById(R.id.error_text)).setText("");
                        // updateChildren writes only these keys under u/<uid>: e is the email, b
                        // is 0, c is the current epoch milliseconds, and p is buildClientInfo's
                        // string.
                        Map<String, Object> map=new HashMap<>();
                        map.put("e",email);
                        map.put("b",0);
                        map.put("c",System.currentTimeMillis());
                        map.put("p",buildClientInfo());
                        ((MainActivity)getActivity()).getDbRef()
                                .child("u").child(mUser.getUid()).updateChildren(map)
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (getActivity() == null) return; // the dialog was closed while the request ran
                                        if(task.isSuccessful()){
                                            // Saved only after the database write succeeds, so a
                                            // failed write leaves I50 to I52 unchanged.
                                            BaseActivity.getDefaultPrefs().edit()
                                                .putString("I50", email)
                                                .putString("I51", password)
                                                .putBoolean("I52", true)
                                                .apply();
                                            //sign out and dismiss
                                            ((MainActivity)getActivity()).getAuthHelper().signOut();
                                            ((TextView)contentView.findViewById(R.id.error_text)).setText(R.string.done_successfully);
                                            // Waits 1999 ms so the success text is visible, then
                                            // dismisses with state loss allowed, since state may
                                            // already be saved by then.
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {dismissAllowingStateLoss();}
                                            }, 1999);
                                        }else{
                                            showError(task, "Create DB root failed. ");
                                        }
                                    }
                                });
                    }else{
                        showError(task, "Authentication failed. ");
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
