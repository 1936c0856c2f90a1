/*
 * Provides a text field whose right-hand drawable opens a FileSelectionDialog, which writes the
 * chosen file or folder path back through setFilePath. The folder-only flag, the file-name regex
 * and the start path are read from XML attributes or setters, passed to the dialog when it opens,
 * and kept across instance-state save and restore. A long press clears the text, and validate
 * marks the field as required when it holds only whitespace.
 */
package com.beldetec.money.widget.file;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.ResourceIds;

import java.io.File;

/**
 * File selection text box
 */
public class FileBox extends EditText implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Context the box was created with
     */
    private final Context context;
    /**
     * The default path used when the user has not selected it previously
     */
    private String defaultPath;

    /**
     * When true only folders can be selected
     */
    private Boolean folderOnly = false;

    /**
     * The file mask to be looked for
     */
    private String filesMask = ".*\\.*";

    public FileBox(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FileBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    public FileBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
        init();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, ResourceIds.ExpandableTextStyleable.fileBoxAttrs);
        // attribute indexes within the styleable: 11 = folder only, 3 = files mask
        folderOnly = styleAttrs.getBoolean(11, false);
        String fileMask = styleAttrs.getString(3);
        styleAttrs.recycle();
        // Setup from the attributes
        if (fileMask != null && !"".equals(fileMask.trim())) {
            // Turns an extension into a whole-name regex. For example, "csv" becomes ".*\\.csv",
            // which keeps "report.csv" and drops "report.txt". The mask text is not escaped, so it
            // is used as regex syntax.
            filesMask = ".*\\." + fileMask;
        }
    }

    private void init() {
        // Default values when not in edit mode
        if (!isInEditMode()) {
            // Skipped in edit mode so that layout previews do not touch external storage.
            defaultPath = Environment.getExternalStorageDirectory().getPath();
        }
        // Open the file dialog when the right drawable is touched
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
                    // Index 2 of the compound drawables is the right drawable. Only a touch within
                    // its width from the right edge counts.
                    if (event.getX() >= (v.getWidth() - ((FileBox) v).getCompoundDrawables()[2].getBounds().width())) {
                        // The down event is consumed so the up event arrives, and the dialog opens
                        // only on up, which gives one opening per tap.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            openFileDialog();
                        }
                        return true;
                    }
                }
                // Touches elsewhere are not consumed, so normal text editing still works.
                return false;
            }
        });
        // clear on long click
        this.setOnLongClickListener(this);
    }

    private void openFileDialog() {
        // The dialog needs MainActivity's fragment manager. With any other context, nothing opens.
        if (context instanceof MainActivity) {
            ((MainActivity) context).hapticFeedback(this);
            FileSelectionDialog
                    .newInstance(this, filesMask, folderOnly, defaultPath)
                    .show(((MainActivity) context).getSupportFragmentManager(), FileSelectionDialog.class.getName());
        }
    }

    private void showRequiredError() {
        setError(context.getString(R.string.required_field_error));
    }

    private void shakeView() {
        this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    /**
     * Clear the error message
     */
    public void clearError() {
        setError(null);
    }

    /**
     * Fill the selected file path
     */
    public void setFilePath(String path) {
        if (folderOnly) {
            // In folder mode a separator is appended, so "/sdcard/Music" becomes "/sdcard/Music/".
            setText(path + File.separator);
        } else {
            setText(path);
        }
        // Puts the cursor at the end of the new path, and the following line clears any earlier
        // required-field error.
        setSelection(getText().length());
        setError(null);
    }

    public boolean validate() {
        if (!hasText()) {
            showRequiredError();
            shakeView();
            return false;
        }
        return true;
    }

    public boolean hasText() {
        boolean hasText = false;
        CharSequence s = getText();
        // Whitespace-only text counts as empty, so "   " fails validate.
        if (s.toString().trim().length() > 0)
            hasText = true;
        return hasText;
    }

    /**
     * Get the control's text value
     *
     * @return a string representing the text value
     */
    public String getTextValue() {
        CharSequence s = getText();
        return s.toString();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onLongClick(View v) {
        setText("");
        return true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof FileBoxState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        FileBoxState graphState = (FileBoxState) state;
        super.onRestoreInstanceState(graphState.getSuperState());

        // Restores the settings saved by onSaveInstanceState, after the EditText's own state.
        folderOnly = graphState.folderOnly;
        defaultPath = graphState.defaultPath;
        filesMask = graphState.filesMask;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        FileBoxState graphState = new FileBoxState(superState);

        graphState.folderOnly = folderOnly;
        graphState.filesMask = filesMask;
        graphState.defaultPath = defaultPath;

        return graphState;
    }

    /**
     * Setup the default path for file selection
     */
    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    /**
     * Setup the file mask for files
     */
    public void setFilesMask(String filesMask) {
        this.filesMask = filesMask;
    }

    private static class FileBoxState extends BaseSavedState {

        /**
         * Rebuilds the saved state from a parcel. Reads happen in the same order as the writes in
         * writeToParcel.
         */
        public static final Creator<FileBoxState> CREATOR = new Creator() {
            public FileBoxState createFromParcel(Parcel in) {
                return new FileBoxState(in);
            }

            public FileBoxState[] newArray(int size) {
                return new FileBoxState[size];
            }
        };
        private Boolean folderOnly;
        private String defaultPath;
        private String filesMask;

        public FileBoxState(Parcel parcel) {
            super(parcel);
            if (parcel != null) {
                // The flag is stored as a string. Boolean.valueOf returns true only for "true",
                // ignoring case.
                folderOnly = Boolean.valueOf(parcel.readString());
                defaultPath = parcel.readString();
                filesMask = parcel.readString();
            }
        }

        public FileBoxState(Parcelable state) {
            super(state);
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            if (dest != null) {
                // The write order is folder flag, default path, mask, and it must match the reads
                // in the parcel constructor.
                dest.writeString(folderOnly.toString());
                dest.writeString(defaultPath);
                dest.writeString(filesMask);
            }
        }
    }
}
