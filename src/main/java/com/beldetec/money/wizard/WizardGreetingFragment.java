/*
 * Builds the first wizard page, dot index 0, which leads to WizardCurrencyFragment by tapping
 * nextPage or swiping right. Its options menu item toggles an import panel. The panel's restore
 * button validates the FileBox and passes its path to BackupFragment.restoreDatabase. While
 * building its view, it also hides the main activity's FloatingActionMenu.
 */
package com.beldetec.money.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.github.clans.fab.FloatingActionMenu;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.migration.BackupFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;
import com.beldetec.money.widget.file.FileBox;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * First wizard page; also offers restoring data from a backup file.
 */
public class WizardGreetingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Display next page with currency and etc
     */
    private ImageView nextPage;

    /**
     * Hiding the panel clears any error on the file box. Showing it scrolls the page to the bottom
     * 400 ms later on the main looper.
     */
    private void toggleImportData() {
        final View radioButtons = getView().findViewById(R.id.import_data);

        if (radioButtons.getVisibility() == View.VISIBLE) {
            radioButtons.setVisibility(View.GONE);
            FileBox fileName = (FileBox) getView().findViewById(R.id.file_dump);
            fileName.clearError();
        } else {
            radioButtons.setVisibility(View.VISIBLE);
            final ScrollView scrollBox = (ScrollView) getView().findViewById(R.id.scroll_box);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollBox.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        onViewTouched(v);

        if (v.equals(nextPage)) {
            // Before leaving, it closes an open import panel and clears the file error, the same
            // steps as the hide branch of toggleImportData.
            final View radioButtons = getView().findViewById(R.id.import_data);
            if (radioButtons.getVisibility() == View.VISIBLE) {
                radioButtons.setVisibility(View.GONE);
                FileBox fileName = (FileBox) getView().findViewById(R.id.file_dump);
                fileName.clearError();
            }

            ((MainActivity) getActivity()).openFragmentWithTransitions(WizardCurrencyFragment.class, true, null, true, null);
        } else if (v.getId() == R.id.button_restore) {
            try {
                FileBox fileBox = (FileBox) getView().findViewById(R.id.file_dump);

                // restoreDatabase is called only when validate passes. Otherwise nothing is
                // restored and no error message is added here.
                if (fileBox.validate()) {
                    // A missing file gets its own short message and is not rethrown. Any other
                    // failure is shown and logged.
                    BackupFragment.restoreDatabase(getMainActivity(), fileBox.getTextValue());
                }
            } catch (FileNotFoundException fne) {
                showError("File not found");
            } catch (Exception e) {
                showError("ERROR: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating import_data, so this page shows only that menu's items.
        // The other wizard pages clear the menu and add nothing.
        menu.clear();

        inflater.inflate(R.menu.import_data, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_greeting, container, false);

        nextPage = (ImageView) view.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);

        view.findViewById(R.id.button_restore).setOnClickListener(this);

        getMainActivity().deleteLastDigit();
        ArrayList<ImageView> pages = AppUtils.createPageDots(getContext(), view, 7);
        // Uses index 0 of the 7 wizard dots.
        AppUtils.updatePageDots(getActivity(), pages, 0, 7);

        SwipeTouchListener listener = new SwipeTouchListener(new SwipeListener() {
            @Override
            public void onSwipeUp(View v) {
            }

            // A left swipe does nothing because this is the first page.
            @Override
            public void onSwipeLeft(View v) {
            }

            @Override
            public void onSwipeRight(View v) {
                ((MainActivity) getActivity()).openFragmentWithTransitions(WizardCurrencyFragment.class, true, null, true, null);
            }

            @Override
            public void onSwipeDown(View v) {
            }
        });

        view.findViewById(R.id.scroll_box).setOnTouchListener(listener);

        final FloatingActionMenu actionMenu = (FloatingActionMenu) getMainActivity().findViewById(R.id.menu);
        // Looks the menu up on the main activity, not on this fragment's view, and hides it while
        // this page builds.
        actionMenu.setVisibility(View.GONE);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The (View) cast picks the View overload of performHaptic for the null argument.
        performHaptic((View) null);

        // The import_data item toggles the panel and consumes the event. Any other item falls
        // through to super.
        if (item.getItemId() == R.id.import_data) {
            toggleImportData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
