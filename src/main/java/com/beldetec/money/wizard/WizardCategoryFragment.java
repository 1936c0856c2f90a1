/*
 * Builds the wizard page that picks a default category and goods, preselected from T6 and T7
 * record id 3. Moving forward, by tapping nextPage or swiping right, requires both selects to pass
 * validateRequired. It then reads display names for T6 record 13 and T1 record 3, with fixed
 * fallbacks, and writes eight preference keys in a single apply. Finally it opens
 * WizardBalanceFragment. Tapping previousPage or swiping left resets the back stack.
 */
package com.beldetec.money.wizard;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beldetec.money.BaseFragment;
import com.beldetec.money.HandyApplication;
import com.beldetec.money.MainActivity;
import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.SwipeListener;
import com.beldetec.money.util.SwipeTouchListener;
import com.beldetec.money.widget.SelectBox;

import java.util.ArrayList;

public class WizardCategoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Navigate to the previous page.
     */
    private ImageView previousPage;

    /**
     * Navigate to the next page.
     */
    private ImageView nextPage;

    /**
     * Reads both selects from the current view, so it must run only while the view exists.
     */
    private void saveAndContinue() {
        SelectBox category = (SelectBox) getView().findViewById(R.id.category);
        SelectBox goods = (SelectBox) getView().findViewById(R.id.goods);

        // Both results are computed before the && test, so each select is validated even when the
        // first one fails.
        boolean isCategoryValid = category.validateRequired();
        boolean isGoodsValid = goods.validateRequired();

        if (isCategoryValid && isGoodsValid) {
            // These fallback names are kept when the lookups below find no row.
            String affName = "BankService";

            SQLiteDatabase readDb = HandyApplication.getDatabase().getReadableDatabase();

            String sqlQuery = "id = '13'";
            Cursor cursor = readDb.query("T6", null, sqlQuery, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // If several rows match, the last row's C8 wins.
                    while (cursor.moveToNext()) {
                        affName = cursor.getString(cursor.getColumnIndex("C8"));
                    }
                }

                cursor.close();
            }

            String noteName = "note";

            sqlQuery = "id = '3'";
            cursor = readDb.query("T1", null, sqlQuery, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        noteName = cursor.getString(cursor.getColumnIndex("C8"));
                    }
                }

                cursor.close();
            }

            SharedPreferences appPrefs = getMainActivity().getAppPrefs();

            SharedPreferences.Editor preferencesEditor = appPrefs.edit();

            preferencesEditor.putLong("K2", category.getEntityId());
            preferencesEditor.putString("K3", category.getEntityName());
            // The fixed id 13 is saved together with the name read for T6 id 13. The id stays 13
            // even when no row was found and the name fell back to the default.
            preferencesEditor.putLong("K14", 13L);
            preferencesEditor.putString("K15", affName);
            preferencesEditor.putLong("K12", goods.getEntityId());
            // Saves the goods box's displayed text, while K3 stores the category's entity name.
            preferencesEditor.putString("K13", goods.getText().toString());
            // The fixed id 3 is paired with the name read from T1 id 3, or "note" when that row is
            // missing.
            preferencesEditor.putLong("K4", 3L);
            preferencesEditor.putString("K5", noteName);

            // apply commits all eight keys as one edit. The values are visible at once to
            // in-memory reads, while the disk write happens in the background.
            preferencesEditor.apply();

            ((MainActivity) getActivity()).openFragmentWithTransitions(WizardBalanceFragment.class, true, null, true, null);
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
            // Hides the keyboard only on the tap path. The right-swipe path calls saveAndContinue
            // directly.
            hideKeyboard();
            saveAndContinue();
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
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_category, container, false);

        previousPage = (ImageView) view.findViewById(R.id.previous_page);
        previousPage.setOnClickListener(this);

        nextPage = (ImageView) view.findViewById(R.id.next_page);
        nextPage.setOnClickListener(this);

        SelectBox category = (SelectBox) view.findViewById(R.id.category);
        SelectBox goods = (SelectBox) view.findViewById(R.id.goods);

        SQLiteDatabase readDb = HandyApplication.getDatabase().getReadableDatabase();

        String sqlQuery = "id = '3'";
        // If no row with id 3 exists, goods keeps whatever the layout gives it.
        Cursor cursor = readDb.query("T7", null, sqlQuery, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // A new cursor starts before the first row, so one moveToNext lands on the first
                // match.
                cursor.moveToNext();
                String name = cursor.getString(cursor.getColumnIndex("C8"));
                goods.restoreEntity(3L, name);
            }

            cursor.close();
        }

        sqlQuery = "id = '3'";
        cursor = readDb.query("T6", null, sqlQuery, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                String name = cursor.getString(cursor.getColumnIndex("C8"));
                // Category is preselected the same way, with id 3 in T6.
                category.restoreEntity(3L, name);
            }

            cursor.close();
        }

        getMainActivity().deleteLastDigit();
        ArrayList<ImageView> pages = AppUtils.createPageDots(getContext(), view, 7);
        // Uses index 3 of the same 7 dots as the other wizard pages.
        AppUtils.updatePageDots(getActivity(), pages, 3, 7);

        SwipeTouchListener listener = new SwipeTouchListener(new SwipeListener() {
            @Override
            public void onSwipeUp(View v) {
            }

            @Override
            public void onSwipeLeft(View v) {
                ((MainActivity) getActivity()).resetBackStack();
            }

            @Override
            public void onSwipeRight(View v) {
                saveAndContinue();
            }

            @Override
            public void onSwipeDown(View v) {
            }
        });

        // A right swipe goes through saveAndContinue without hiding the keyboard, and a left swipe
        // resets the back stack.
        view.findViewById(R.id.scroll_box).setOnTouchListener(listener);

        return view;
    }
}
