/*
 * Shows a dialog with a two-column table that pairs each voice action with a sample spoken
 * command. onCreateDialog delegates to createHelpDialog, which inflates the dialog_voice_help
 * layout, passes the inflated root to populateHelpRows to fill the voice_data table, and then
 * wraps that same rootView in an AppCompat AlertDialog with a single negative button.
 * populateHelpRows has to run before the builder's setView call, because it is the step that
 * stores the inflated view in rootView. The negative button asks the hosting activity for haptic
 * feedback when it is a MainActivity, then dismisses the dialog.
 */
package com.beldetec.money.migration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.beldetec.money.BaseDialogFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.CellTextBuilder;

/**
 * {@link BaseDialogFragment} subclass to show help for voice commands.
 */
public class VoiceHelpDialog extends BaseDialogFragment {

	/**
	 * View reference for this dialog.
	 */
	protected View rootView;

	/**
	 * Fills the help table with the voice actions and their sample commands.
	 * 
	 * @param root
	 *            - root view
	 */
	private void populateHelpRows(final View root) {
		// createHelpDialog reads rootView right after this method returns, so without this
		// assignment the dialog would be given a null view.
		rootView = root;
		final TableLayout voiceTable = (TableLayout) rootView.findViewById(R.id.voice_data);

		// Clears any rows already in the table, so a repeated call rebuilds it instead of
		// appending a second copy of every row.
		voiceTable.removeAllViews();
		// One builder serves every cell: each createTextView call starts a fresh TextView that the
		// following setters change. Each chain must end with getTextView before the next cell is
		// started.
		final CellTextBuilder textBuilder = new CellTextBuilder(getActivity());

		// Header row: both cells are centered and bold. The left cell has 4 px of start padding
		// and the right cell has 10 px, the same split used by the rows below, so the columns line
		// up.
		final TableRow header = new TableRow(getActivity());
		header.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		header.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_help_action_header)).setBold().applyTextSize()
				.setPadding(4, 8, 4, 8).getTextView());
		header.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_help_command_header)).setBold().applyTextSize()
				.setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(header);

		// Every row below follows one pattern: a left-aligned action label from a
		// voice_help_action_ string and a centered sample command built from a voice_ keyword
		// string.
		final TableRow help = new TableRow(getActivity());
		help.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		help.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_help)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		// The sample for the help action is the same voice_help string that createHelpDialog uses
		// as the dialog title.
		help.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_help)).applyTextSize().setPadding(10, 8, 4, 8)
				.getTextView());
		voiceTable.addView(help);

		final TableRow save = new TableRow(getActivity());
		save.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		save.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_save)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		save.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_save)).applyTextSize().setPadding(10, 8, 4, 8)
				.getTextView());
		voiceTable.addView(save);

		final TableRow cancel = new TableRow(getActivity());
		cancel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		cancel.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_cancel)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		cancel.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_cancel)).applyTextSize().setPadding(10, 8, 4, 8)
				.getTextView());
		voiceTable.addView(cancel);

		final TableRow comment = new TableRow(getActivity());
		comment.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		comment.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_comment)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		// The sample is the comment keyword followed by literal words, which shows that the
		// keyword is spoken before the free text.
		comment.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_comment) + " bla-bla-bla").applyTextSize()
				.setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(comment);

		// The three amount rows share the same action label and differ only in the sample number.
		// The first puts the voice_dot word between 21 and 42, the second puts the voice_comma
		// word between 5 and 01, and the third is the whole number 777.
		final TableRow amount1 = new TableRow(getActivity());
		amount1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		amount1.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_amount)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		amount1.addView(textBuilder.createTextView().setWrapLayout().setCenter()
				.setText(getString(R.string.voice_amount) + " 21 " + getString(R.string.voice_dot) + " 42").applyTextSize().setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(amount1);

		final TableRow amount2 = new TableRow(getActivity());
		amount2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		amount2.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_amount)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		amount2.addView(textBuilder.createTextView().setWrapLayout().setCenter()
				.setText(getString(R.string.voice_amount) + " 5 " + getString(R.string.voice_comma) + " 01").applyTextSize().setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(amount2);

		final TableRow amount3 = new TableRow(getActivity());
		amount3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		amount3.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_amount)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		amount3.addView(textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_amount) + " 777").applyTextSize()
				.setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(amount3);

		// The category and account samples wrap a default name string in angle brackets, for
		// example the category keyword, then " <", then the default food category string, then
		// ">".
		final TableRow category = new TableRow(getActivity());
		category.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		category.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_category)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		category.addView(textBuilder.createTextView().setWrapLayout().setCenter()
				.setText(getString(R.string.voice_category) + " <" + getString(R.string.default_category_food) + ">").applyTextSize()
				.setPadding(10, 8, 4, 8).getTextView());
		voiceTable.addView(category);

		final TableRow account = new TableRow(getActivity());
		account.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		account.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_account)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		account.addView(textBuilder.createTextView().setWrapLayout().setCenter()
				.setText(getString(R.string.voice_account) + " <" + getString(R.string.default_account_purse) + ">").applyTextSize().setPadding(10, 8, 4, 8)
				.getTextView());
		voiceTable.addView(account);

		final TableRow currency = new TableRow(getActivity());
		currency.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		currency.addView(textBuilder.createTextView().setWrapLayout().setText(getString(R.string.voice_help_action_currency)).applyTextSize().setPadding(4, 8, 4, 8)
				.getTextView());
		// Unlike the category and account rows, the currency sample uses the fixed literal <USD>
		// rather than a string resource, so it reads the same in every locale.
		currency.addView(
				textBuilder.createTextView().setWrapLayout().setCenter().setText(getString(R.string.voice_currency) + " <USD>").applyTextSize().setPadding(10, 8, 4, 8)
				.getTextView());
		voiceTable.addView(currency);
	}

	/**
	 * Creates an instance of the dialog for use.
	 * 
	 * @return {@link VoiceHelpDialog}
	 */
	public static VoiceHelpDialog newInstance() {
		// The dialog takes no parameters, so the Bundle attached as its arguments is empty.
		final VoiceHelpDialog fragment = new VoiceHelpDialog();
		final Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Generates a haptic feed back on a view.
	 * 
	 * @param v
	 *            - the view
	 */
	public void giveHapticFeedback(final View v) {
		// Feedback is attempted only when the host is a MainActivity. With any other host, or with
		// no activity attached, getActivity fails the instanceof test and the method does nothing.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).hapticFeedback(v);
		}
	}

	/**
	 * Creates the dialog.
	 * 
	 * @param savedInstanceState
	 *            - previous state
	 * @return the created dialog
	 */
	public android.support.v7.app.AppCompatDialog createHelpDialog(final Bundle savedInstanceState) {
		// The layout is inflated with a null parent because the AlertDialog builder attaches the
		// view, not this code.
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		populateHelpRows(inflater.inflate(R.layout.dialog_voice_help, null));

		// setView receives rootView only after populateHelpRows has assigned and filled it.
		// Swapping these two statements would pass null.
		final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.voice_help)).setView(rootView)
				.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The listener's dialog argument is cast back to the support AlertDialog so that
				// its negative button can be looked up. That button is the view handed to haptic
				// feedback before the dialog is dismissed.
				giveHapticFeedback(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE));
				dialog.dismiss();
			}
		}).create();
		// The base class's setupDialog gets the built dialog before it is returned to the
		// framework.
		setupDialog(dialog);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The framework calls this to obtain the dialog, and the saved state is forwarded
		// unchanged.
		return createHelpDialog(savedInstanceState);
	}
}
