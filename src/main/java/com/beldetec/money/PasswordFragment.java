/*
 * Shows a numeric keypad that collects up to four digits and compares them with the first four
 * characters, at most, of a stored preference string. Taps go through onClick to appendDigit,
 * which echoes the digits into the stars field and, on the fourth digit, schedules the check after
 * 700 ms; OK runs the same check at once. The pinDigits and unlocked fields are shared state:
 * every edit clears unlocked, and a match sets it, notifies the main activity and navigates back.
 * A mismatch shakes the stars view instead.
 */
package com.beldetec.money;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class PasswordFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Entered digits in order, each a one-character string; appendDigit refuses a fifth, so the
	 * list never holds more than four.
	 */
	private final ArrayList<String> pinDigits = new ArrayList<>();
	/**
	 * Set only by a successful check, so a second check, such as OK pressed during the 700 ms
	 * wait, returns early instead of accepting and navigating back twice.
	 */
	private boolean unlocked = false;

	private void isTrashLearned() {
		if (unlocked) {
			// state already unlocked. no need to continue
			return;
		}
		String x = BaseActivity.getDefaultPrefs().getString("S7", "");
		int pinLength = x.length();
		// A stored "123456" gives 4 and "12" gives 2. An empty stored value gives 0, so no digit
		// is compared and valid stays true.
		pinLength = pinLength > 4 ? 4 : pinLength; // only the first 4 characters of the stored pin are checked
		// Digits entered beyond pinLength are never compared.
		if (pinDigits.size() < pinLength) {
			showMessage(getString(R.string.required_pin_length_is) + " " + pinLength);
			return;
		}
		char[] chars = x.trim().toCharArray();
		boolean valid = true;
		// Compares position by position; the first differing digit shows one message and stops the
		// loop.
		for (int i0 = 0; i0 < pinLength; i0++) {
			if (!pinDigits.get(i0).equals(String.valueOf(chars[i0]))) {
				valid = false;
				showMessage(getString(R.string.password_mismatch));
				break;
			}
		}
		if (valid) {
			// password checked, go back to the previous fragment
			unlocked = true;
			// The activity is notified before the back navigation leaves this screen.
			getMainActivity().onPinAccepted();
			getMainActivity().onBackPressed();
		}
		else {
			// for wrong pin, we animate the text view
			Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
			View stars = getView().findViewById(R.id.stars);
			stars.startAnimation(shake);
		}

	}

	private void removeLastDigit() {
		if (pinDigits.size() > 0) {
			pinDigits.remove(pinDigits.size() - 1);
			((EditText) getView().findViewById(R.id.stars)).setText(TextUtils.join("", pinDigits));
			// Keeps the next check from being skipped after an edit.
			unlocked = false;
		}
	}

	private void bindButtons(View view) {
		Button b1 = (Button) view.findViewById(R.id.one);
		Button b2 = (Button) view.findViewById(R.id.two);
		Button b3 = (Button) view.findViewById(R.id.three);
		Button b4 = (Button) view.findViewById(R.id.four);
		Button b5 = (Button) view.findViewById(R.id.five);
		Button b6 = (Button) view.findViewById(R.id.six);
		Button b7 = (Button) view.findViewById(R.id.seven);
		Button b8 = (Button) view.findViewById(R.id.eight);
		Button b9 = (Button) view.findViewById(R.id.nine);
		Button b0 = (Button) view.findViewById(R.id.zero);

		Button bOk = (Button) view.findViewById(R.id.ok);
		Button bC = (Button) view.findViewById(R.id.clean);

		b1.setOnClickListener(this);
		b2.setOnClickListener(this);
		b3.setOnClickListener(this);
		b4.setOnClickListener(this);
		b5.setOnClickListener(this);
		b6.setOnClickListener(this);
		b7.setOnClickListener(this);
		b8.setOnClickListener(this);
		b9.setOnClickListener(this);
		b0.setOnClickListener(this);
		bOk.setOnClickListener(this);
		bC.setOnClickListener(this);
	}

	/**
	 * Append the next digit to the PIN
	 *
	 * @param digit a string with the digit
	 */
	private void appendDigit(String digit) {
		// A new digit cancels any earlier success, so the next check runs again.
		unlocked = false;
		if (pinDigits.size() == 0) {
			pinDigits.add(digit);
			((EditText) getView().findViewById(R.id.stars)).setText(TextUtils.join("", pinDigits));
		}
		else if (pinDigits.size() == 1) {
			pinDigits.add(digit);
			((EditText) getView().findViewById(R.id.stars)).setText(TextUtils.join("", pinDigits));
		}
		else if (pinDigits.size() == 2) {
			pinDigits.add(digit);
			((EditText) getView().findViewById(R.id.stars)).setText(TextUtils.join("", pinDigits));
		}
		else if (pinDigits.size() == 3) {
			pinDigits.add(digit);
			((EditText) getView().findViewById(R.id.stars)).setText(TextUtils.join("", pinDigits));

			// The fourth digit is written to the stars field first, and the check runs 700 ms
			// later on a Handler bound to the current thread.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					// The screen may have been left while the check waited.
					if (getView() != null) isTrashLearned();
				}
			}, 700);

		}
		else {
			// A fifth digit is rejected; only the clean button shortens the entry.
			showMessage(getString(R.string.maximum_inputs_reached));
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onClick(View v) {
		// Runs for every button, OK and clean included, before the action is chosen.
		onViewTouched(v);
		// Stays empty for OK, clean and any other id, so only the ten digit buttons reach
		// appendDigit.
		String action = "";
		switch (v.getId()) {
			case R.id.one:
				action = "1";
				break;
			case R.id.two:
				action = "2";
				break;
			case R.id.three:
				action = "3";
				break;
			case R.id.four:
				action = "4";
				break;
			case R.id.five:
				action = "5";
				break;
			case R.id.six:
				action = "6";
				break;
			case R.id.seven:
				action = "7";
				break;
			case R.id.eight:
				action = "8";
				break;
			case R.id.nine:
				action = "9";
				break;
			case R.id.zero:
				action = "0";
				break;
			case R.id.ok:
				isTrashLearned();
				break;
			case R.id.clean: // remove last digit
				removeLastDigit();
				break;
		}
		if (!"".equals(action)) {
			appendDigit(action);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets onCreateOptionsMenu be called, so this screen can clear the menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the activity asks to keep the menu, its items are left as they are; otherwise the
		// menu is emptied while the keypad shows.
		if (getMainActivity().shouldKeepMenu()) {
			return;
		}
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_password, container, false);
		// A newly created view always starts locked.
		unlocked = false;

		// buttons
		bindButtons(root);

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// No menu item is handled here; the superclass decides.
		return super.onOptionsItemSelected(item);
	}
}
