/*
 * Presents a file or folder picker for a FileBox. The dialog inflates its layout, shows a
 * grant-access prompt when external storage write permission is missing, and hands the view to a
 * FileListManager that lists and navigates directories. The mask, start path and folder flag live
 * in the argument bundle, which the manager reads through getFileMask and isFolderMode. The target
 * FileBox is held in a field, and the manager writes the chosen path into it. The back button and
 * the path label both call navigateUp.
 */
package com.beldetec.money.widget.file;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.io.File;

public class FileSelectionDialog extends BaseDialogFragment {

    public FileListManager listManager;
    public FileBox fileBox;
    public View rootView;

    /**
     * Create the file selection dialog. This dialog contains the file manager view.
     */
    public static FileSelectionDialog newInstance(FileBox textBox, String fileMask, boolean folderMode, String defaultPath) {
        // The arguments survive fragment recreation. The fileBox reference is set only on this
        // instance.
        FileSelectionDialog cpd = new FileSelectionDialog();
        Bundle args = new Bundle();
        args.putString("FM", fileMask);
        args.putString("DP", defaultPath);
        args.putBoolean("OF", folderMode);
        cpd.setArguments(args);
        cpd.fileBox = textBox;
        return cpd;
    }

    private void setupView(View view) {
        // Assigned before the FileListManager is created, because the manager reads rootView
        // during its first refresh.
        rootView = view;
        if (!AppUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The prompt stays visible even after permission is granted, until the dialog is
            // rebuilt.
            rootView.findViewById(R.id.grant_access_box).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.grant_access_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
        // file list manager setup
        listManager = new FileListManager(rootView, this, getArguments().getString("DP"));
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button aButton, Button bButton, Button cButton) {
        // Replacing the button's own click listener skips the dialog's default dismiss-on-click,
        // so navigating up keeps the dialog open.
        cButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performHaptic(v);
                navigateUp();
            }
        });
    }

    public void performHaptic(View v) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hapticFeedback(v);
        }
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = lf.inflate(R.layout.dialog_file_selection, null);

        setupView(view);

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.file_selection)
                .setView(rootView)
                .setNegativeButton(getString(R.string.cancel_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                performHaptic(((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(getString(R.string.back_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // neutral button reserved to navigate up
                            }
                        })
                .create();

        setupDialog(dialog);

        return dialog;
    }

    public void navigateUp() {
        // getParentFile returns null at the root, so navigating up from "/" does nothing.
        // "/storage/emulated/0" becomes "/storage/emulated".
        File parent = new File(listManager.currentPath).getParentFile();
        if (parent != null) {
            listManager.currentPath = parent.getPath();
            ((TextView) rootView.findViewById(R.id.current_path)).setText(listManager.currentPath);
            // Reloads the listing for the parent path, then redraws the rows.
            listManager.refreshFiles();
            listManager.refreshList();
        }
    }

    /**
     * The file mask used for selection
     */
    public String getFileMask() {
        return getArguments().getString("FM");
    }

    /**
     * Return the defined selection mode
     */
    public boolean isFolderMode() {
        // Read from the arguments on each call, so the mode stays the same after recreation.
        return getArguments().getBoolean("OF");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }
}
