/*
 * Last wizard page. Its forward arrow marks setup as done by setting K22 in the app preferences,
 * calls buildKey and resetFirstRunCache on MainActivity, clears the whole back stack and opens
 * DashboardFragment. The back arrow and a left swipe on the scroll box both call resetBackStack.
 * The page passes position 6 of 7 to the page dots and shows an empty options menu.
 */
package com.beldetec.money.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;

import java.util.ArrayList;

/**
 * This page end fragment
 */

public class WizardFinalFragment extends BaseFragment implements View.OnClickListener {
    private ImageView nextPage;
    private ImageView previousPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);

        // apply writes to disk later but updates the in-memory preferences at once, so any read of
        // K22 after this line already sees true.
        if (v.equals(nextPage)) {
            SharedPreferences.Editor editor = getMainActivity().getAppPrefs().edit();
            editor.putBoolean("K22", true);
            editor.apply();

            getMainActivity().buildKey();

            ((MainActivity) getActivity()).resetFirstRunCache();
            // Pop the whole back stack (inclusive)
            getMainActivity().getSupportFragmentManager().popBackStack(null, 1);

            ((MainActivity) getActivity()).createFragment(DashboardFragment.class, true);

        } else if (v.equals(previousPage)) {
            ((MainActivity) getActivity()).resetBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Removes any items the activity or earlier fragments added, so no menu actions show on this
     * page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_final, container, false);

        previousPage = (ImageView) rootView.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);
        nextPage = (ImageView) rootView.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);
        getMainActivity().deleteLastDigit();
        // Seven dots are created and passed to updatePageDots as position 6 of 7.
        ArrayList<ImageView> dots = AppUtils.createPageDots(getContext(), rootView, 7);
        AppUtils.updatePageDots(getActivity(), dots, 6, 7);

        // Only a left swipe acts, the same as the back arrow; the other directions do nothing.
        rootView.findViewById(R.id.scroll_box).setOnTouchListener(new SwipeTouchListener(new SwipeListener() {
            @Override
            public void onSwipeUp(View view) {
            }

            @Override
            public void onSwipeLeft(View view) {
                ((MainActivity) getActivity()).resetBackStack();
            }

            @Override
            public void onSwipeRight(View view) {
            }

            @Override
            public void onSwipeDown(View view) {
            }
        }));

        return rootView;
    }
}
