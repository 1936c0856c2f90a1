/*
 * Shows the notification list in an alert dialog whose custom title has a clear-all button.
 * buildDialog inflates the content, gives it to a NotificationPanel that fills the list, and wires
 * the cancel button. Both clear-all and cancel ask MainActivity to update its notification badge
 * before the dialog closes. Haptic feedback goes through the host activity only when it is a
 * MainActivity.
 */
package com.beldetec.money.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;

public class NotificationDialog extends BaseDialogFragment {

    /**
     * Set by initContent during buildDialog and null before the dialog is first built. The panel
     * receives the same view.
     */
    public View contentView;
    public NotificationPanel adapter;

    private void initContent(View content) {
        contentView = content;
        adapter = new NotificationPanel(contentView, this);
    }

    /**
     * Attaches an empty arguments bundle to the new dialog.
     */
    public static NotificationDialog newInstance() {
        NotificationDialog fragment = new NotificationDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The clear-all icon deletes every row of table T28 in one statement, without asking for
     * confirmation. It then updates the badge and closes the dialog. The badge call casts the
     * activity to MainActivity directly.
     */
    protected View createTitleView(String title) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.dialog_notification_title, null);
        TextView titleTextView = (TextView) titleLayout.findViewById(R.id.item_text);
        titleTextView.setText(title);

        ImageView cleanAll = (ImageView) titleLayout.findViewById(R.id.clean_all);
        cleanAll.setVisibility(View.VISIBLE);
        cleanAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performHaptic(v);
                String sqlCmd = "DELETE FROM " + "T28";
                HandyApplication.getDatabase().getWritableDatabase().execSQL(sqlCmd);
                ((MainActivity) getActivity()).updateNotificationBadge();
                dismiss();
            }
        });
        return titleLayout;
    }

    /**
     * Does nothing when the dialog is hosted by any other activity.
     */
    public void performHaptic(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    /**
     * initContent must run before the builder reads contentView, because setView uses that field.
     */
    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.dialog_notification, null);
        initContent(content);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(createTitleView(getString(R.string.notifications)))
                .setView(contentView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The negative button is looked up from the dialog so the feedback comes
                        // from the pressed view.
                        performHaptic(((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                        // update badge
                        ((MainActivity) getActivity()).updateNotificationBadge();
                        dialog.dismiss();
                    }
                }).create();
        setupDialog(alertDialog);
        return alertDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }
}
