/*
 * Wizard page for choosing between a basic and an expert mode. The radio buttons only give haptic
 * feedback; the choice is read once, when the forward arrow is pressed, by applyModeSettings,
 * which stores it in the default preferences before WizardFinalFragment opens. The back arrow
 * calls resetBackStack, and the page passes position 5 of 7 to the page dots.
 */
package com.beldetec.money.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

import java.util.ArrayList;

/**
 * Wizard page to change modes.
 */

public class WizardModesFragment extends BaseFragment implements View.OnClickListener {
    private ImageView nextPage;
    private ImageView previousPage;

    /**
     * Expert (basic unchecked) sets all 32 listed flags to true and basic sets them to false,
     * overwriting any earlier per-flag setting; it reads the fragment's view, so it can only run
     * while that view exists.
     */
    private void applyModeSettings() {
        boolean showAll = !((RadioButton) getView().findViewById(R.id.radio_basic)).isChecked();

        // commit writes synchronously, so every flag is stored before refreshNavHeader runs and
        // before the next page opens.
        BaseActivity.getDefaultPrefs().edit()
                .putBoolean("S32", showAll)
                .putBoolean("S49", showAll)
                .putBoolean("S48", showAll)
                .putBoolean("S47", showAll)
                .putBoolean("S33", showAll)
                .putBoolean("B41", showAll)
                .putBoolean("S41", showAll)
                .putBoolean("S42", showAll)
                .putBoolean("S40", showAll)
                .putBoolean("I40", showAll)
                .putBoolean("B23", showAll)
                .putBoolean("S27", showAll)
                .putBoolean("S30", showAll)
                .putBoolean("S37", showAll)
                .putBoolean("S38", showAll)
                .putBoolean("S39", showAll)
                .putBoolean("G14", showAll)
                .putBoolean("G7", showAll)
                .putBoolean("G5", showAll)
                .putBoolean("G13", showAll)
                .putBoolean("G10", showAll)
                .putBoolean("G11", showAll)
                .putBoolean("G8", showAll)
                .putBoolean("G9", showAll)
                .putBoolean("G18", showAll)
                .putBoolean("G20", showAll)
                .putBoolean("G17", showAll)
                .putBoolean("G15", showAll)
                .putBoolean("G21", showAll)
                .putBoolean("G16", showAll)
                .putBoolean("G1", showAll)
                .putBoolean("G6", showAll)
                .commit();

        getMainActivity().refreshNavHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);

        // The mode is stored before navigating, so WizardFinalFragment and later screens see the
        // chosen values.
        if (v.equals(nextPage)) {
            applyModeSettings();
            ((MainActivity) getActivity()).openFragmentWithTransitions(WizardFinalFragment.class, true, null, true, null);

        } else if (v.equals(previousPage)) {
            ((MainActivity) getActivity()).resetBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so no options show during this wizard step.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_modes, container, false);

        previousPage = (ImageView) rootView.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);
        nextPage = (ImageView) rootView.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);
        getMainActivity().deleteLastDigit();
        ArrayList<ImageView> dots = AppUtils.createPageDots(getContext(), rootView, 7);
        // Each time the view is built the basic option is checked again, so returning to this page
        // shows basic whatever was chosen before.
        AppUtils.updatePageDots(getActivity(), dots, 5, 7);
        ((RadioButton) rootView.findViewById(R.id.radio_basic)).setChecked(true);
        ((RadioButton) rootView.findViewById(R.id.radio_expert)).setOnClickListener(new View.OnClickListener() {
            // Clicks on either radio button only give haptic feedback; the checked state itself
            // carries the choice.
            @Override
            public void onClick(View view) {
                getMainActivity().hapticFeedback(view);
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radio_basic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().hapticFeedback(view);
            }
        });

        return rootView;
    }
}
