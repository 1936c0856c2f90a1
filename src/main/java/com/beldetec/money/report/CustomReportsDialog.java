/*
 * Dialog fragment listing the saved reports for one report kind. newInstance stores the kind's key
 * under "IC". When the dialog is created, the layout is inflated, kept in the public rootView, and
 * handed to a CustomReportsController that reads the key and fills the list. onStart, which runs
 * after onCreateDialog, then sizes the list area to a share of the visible window height.
 */
package com.beldetec.money.report;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;

public class CustomReportsDialog extends BaseDialogFragment {

    public View rootView;
    public CustomReportsController controller;

    public static CustomReportsDialog newInstance(SavedReportKind reportType) {
        final CustomReportsDialog fragment = new CustomReportsDialog();
        final Bundle args = new Bundle();
        args.putString("IC", reportType.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    private void initController(View rootView) {
        this.rootView = rootView;
        // rootView is assigned before the controller is built, because the controller's first
        // reload reads dialog.rootView to find the switcher.
        controller = new CustomReportsController(this.rootView, (MainActivity) getActivity(), this, getArguments().getString("IC"));
    }

    public void onButtonClick(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    public AppCompatDialog createDialog(final Bundle savedInstanceState) {
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        initController(inflater.inflate(R.layout.dialog_custom_reports, null));

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.custom_reports))
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int id) {
                        // Gives haptic feedback on the negative button, then closes the dialog.
                        onButtonClick(((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog1.dismiss();
                    }
                })
                .create();

        setupDialog(dialog);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Rect displayRectangle = new Rect();
        final Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        final ViewGroup.LayoutParams params = rootView.findViewById(R.id.swipe_refresh_layout).getLayoutParams();
        // Sets the refresh layout to 60% of the visible frame height; a frame 1600 px tall gives
        // 1600 * 6 / 10 = 960. Multiplying before dividing keeps the integer result close.
        params.height = displayRectangle.height() * 6 / 10;
    }
}
