/*
 * Supplies a fixed set of four CalendarPageFragment pages to a pager, creating them lazily on
 * first access and returning the same instances afterwards.
 */
package com.beldetec.money.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CalendarPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<CalendarPageFragment> fragments;

    public CalendarPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragments().get(position);
    }

    @Override
    public int getCount() {
        // Fixed page count; getFragments sizes its list from it.
        return 4;
    }

    public ArrayList<CalendarPageFragment> getFragments() {
        if (fragments == null) {
            fragments = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                fragments.add(new CalendarPageFragment());
            }
        }
        return fragments;
    }
}
