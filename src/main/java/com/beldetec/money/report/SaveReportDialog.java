/*
 * Dialog that saves the current report's settings as a new database row; the user names it, adds a
 * comment and picks how its date behaves. It is opened from a filter dialog, which it keeps as its
 * target fragment and calls back through fillValues so that dialog can add its own columns before
 * the insert. The report fragment (host) supplies the report type and decides which date options
 * are offered. After the insert it shows the message and has its navigation header refreshed.
 * After recreation, buildDialog recovers host and value writer from the chain of target fragments.
 */
package com.beldetec.money.report;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.widget.SpinnerBox;
import com.beldetec.money.widget.TextBox;

import java.util.ArrayList;

public class SaveReportDialog extends BaseDialogFragment
{
    /**
     * Report that the saved row belongs to; it is null after recreation until buildDialog recovers
     * it.
     */
    private AbstractReportFragment host;
    /**
     * Filter dialog that adds its filter columns to the saved row.
     */
    private AbstractFilterFragment valueWriter;
    /**
     * Inflated layout, set in setupViews; save reads every input from it.
     */
    private View dialogView;

    public SaveReportDialog()
    {
    }

    public static SaveReportDialog newInstance(AbstractReportFragment host, AbstractFilterFragment valueWriter)
    {
        SaveReportDialog frag = new SaveReportDialog();
        frag.setArguments(new Bundle());
        // host and valueWriter are plain fields, not arguments. valueWriter is also set as the
        // target fragment, and the host is that filter dialog's own target, so a recreated dialog
        // restores both from there.
        frag.host = host;
        frag.valueWriter = valueWriter;
        frag.setTargetFragment(valueWriter, 0);
        return frag;
    }


    //------------------------------------------------------ methods ------------------------------------------------------------------------


    private void setupViews(View view)
    {
        dialogView = view;
        SpinnerBox dateType = (SpinnerBox) dialogView.findViewById(R.id.date_type);
        // Reports that need reloading get the relative period options, such as current month or
        // week; other reports get the end-of-period options. No key is passed for preselection.
        dateType.populate(host.needsReload() ? currentDateOptions() : endDateOptions(), null);
    }

    @Override
    protected void onDialogButtonsReady(final DialogInterface dialog, Button positiveButton, Button negativeButton, Button neutralButton)
    {
        // Replaces the button's own click handling, so a click no longer dismisses the dialog by
        // itself; save dismisses it only after a valid name has been stored.
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hapticClick(v);
                save();
            }
        });
    }

    public void hapticClick(View v)
    {
        // Gives feedback only inside MainActivity; anywhere else the click is silent.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).hapticFeedback(v);}
    }

    // ----------------------------------------------------------- dialog -----------------------------------------------


    public AppCompatDialog buildDialog(Bundle savedInstanceState)
    {
        // Runs only for a recreated dialog whose plain fields were lost: the filter dialog is this
        // dialog's target, and the report is that dialog's target.
        if(host == null && getTargetFragment() instanceof AbstractFilterFragment)
        {
            valueWriter = (AbstractFilterFragment) getTargetFragment();
            host = (AbstractReportFragment) valueWriter.getTargetFragment();
        }
        if(host == null)
        {
            // Returns no dialog at all; without this, setupViews would dereference the null host.
            return null;
        }


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the AlertDialog hosts the view through setView.
        setupViews(inflater.inflate(R.layout.dialog_report_save_settings, null));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.new_report_creation))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        hapticClick(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE));
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.save_btn), new DialogInterface.OnClickListener()
                {
                    // Does nothing; the button gets its real handler in onDialogButtonsReady,
                    // which keeps the dialog open on invalid input.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create();
        setupDialog(dialog);
        return dialog;
    }

    protected void save()
    {
        TextBox name = (TextBox) dialogView.findViewById(R.id.name);
        // If the check fails, the name field is made focusable and focused, and the method returns
        // with nothing written and the dialog still open.
        if(!name.validate())
        {
            name.setFocusableInTouchMode(true);
            name.setFocusable(true);
            name.requestFocus();
            return;
        }
        hideKeyboard();

        ContentValues values = new ContentValues();
        values.put("L9", host.getReportType().getKey());
        values.put("C8", ((TextBox) dialogView.findViewById(R.id.name)).getTextValue());
        values.put("L23", ((TextBox) dialogView.findViewById(R.id.comment)).getTextValue());
        values.put("C9", ((SpinnerBox) dialogView.findViewById(R.id.date_type)).getEntityKey());
        // The fixed value "1" goes into this column in every row saved here.
        values.put("L27", "1");
        // Runs after this dialog's own puts, so any key the filter dialog also writes would
        // replace the value set above; the debts filter writes four other keys.
        this.valueWriter.fillValues(values);

        // Inserts one row into table T31 of the app's database, on the calling thread.
        HandyApplication.getDatabase().getWritableDatabase().insert("T31", null, values);

        host.showMessage(getString(R.string.new_report_created));

        host.getMainActivity().refreshNavHeader();
        dismiss();
    }

    protected void hideKeyboard()
    {
        // The window token comes from the report's view; if the report has no view, the keyboard
        // is left as it is.
        View view = host.getView();
        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

//------------------------------------------------------------------ entity data options ------------------------------------------

    public ArrayList<SpinnerBox.EntityItem> endDateOptions()
    {
        // Four options in this order: end of today, end of yesterday, end of the previous month,
        // and a fixed date.
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        result.add(new SpinnerBox.EntityItem(DateBehavior.TODAY_END.getKey(), getString(DateBehavior.TODAY_END.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.YESTERDAY_END.getKey(), getString(DateBehavior.YESTERDAY_END.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.PREVIOUS_MONTH_END.getKey(), getString(DateBehavior.PREVIOUS_MONTH_END.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.FIXED_DATE.getKey(), getString(DateBehavior.FIXED_DATE.getTitleResId())));
        return result;
    }

    public ArrayList<SpinnerBox.EntityItem> currentDateOptions()
    {
        // Eight options: fixed date first, then the current periods and then the previous ones.
        ArrayList<SpinnerBox.EntityItem> result = new ArrayList<>();
        result.add(new SpinnerBox.EntityItem(DateBehavior.FIXED_DATE.getKey(), getString(DateBehavior.FIXED_DATE.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.CURRENT_MONTH.getKey(), getString(DateBehavior.CURRENT_MONTH.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.CURRENT_AND_NEXT_MONTHS.getKey(), getString(DateBehavior.CURRENT_AND_NEXT_MONTHS.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.CURRENT_WEEK.getKey(), getString(DateBehavior.CURRENT_WEEK.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.CURRENT_DAY.getKey(), getString(DateBehavior.CURRENT_DAY.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.PREVIOUS_MONTH.getKey(), getString(DateBehavior.PREVIOUS_MONTH.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.PREVIOUS_WEEK.getKey(), getString(DateBehavior.PREVIOUS_WEEK.getTitleResId())));
        result.add(new SpinnerBox.EntityItem(DateBehavior.YESTERDAY.getKey(), getString(DateBehavior.YESTERDAY.getTitleResId())));
        return result;
    }

    //------------------------------------------------------ interface events ---------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Can return null when host was set neither by newInstance nor through the target fragment.
        return buildDialog(savedInstanceState);
    }
}
