/*
 * Shows a FAQ screen as a grid of rows, where each row pairs a question text with an answer view
 * that a tap shows or hides. onCreateView attaches a listener to the first child of every row, and
 * that listener toggles the row's second child. While isMainActivityBusy returns true, the toggle
 * is animated and happens 400 ms later, and then scrollToView waits another 300 ms before bringing
 * the row into view. Showing or resuming the fragment sets the preference flag B29 to true. The
 * options menu is cleared unless the main activity asks to keep it.
 */
package com.beldetec.money.migration;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseFragment;
import com.beldetec.money.R;

public class FaqFragment extends BaseFragment implements View.OnClickListener
{
    // Fixed hex string value.
    public static String getHexValue()
    {
        return "bbcb18079afa6bdd7ac683c9955e26c9505539aad133559a82168546d35295696988f11645dc219bc8cf4";
    }

    /**
     * The delay means the bounds are measured after the row's changed visibility has been laid
     * out, not in the same frame as the change.
     */
    public void scrollToView(final LinearLayout item)
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment may have lost its view during the delay; in that case nothing
                // scrolls.
                if (getView() == null) {
                    return;
                }
                ScrollView mScrollView = (ScrollView) getView().findViewById(R.id.scroll_box);

                Rect scrollBounds = new Rect();
                mScrollView.getGlobalVisibleRect(scrollBounds);

                Rect itemBounds = new Rect();
                item.getGlobalVisibleRect(itemBounds);

                // distance from the top of the scroll area to the top of the item.
                int scrollY = itemBounds.top - scrollBounds.top;

                // how far the item's bottom (plus a margin) lies below the visible scroll area.
                int extraY = (itemBounds.top + item.getHeight()) - scrollBounds.bottom + 100;

                // scroll down by extraY, but not so far that the item's top leaves the scroll area.
                if (extraY > 0) {
                    // Example: scroll area 200–1000 and item top 900 with height 300 give scrollY
                    // 700 and extraY 1200−1000+100 = 300, so the view scrolls 300. With item top
                    // 250 and height 900, scrollY is 50 and extraY is 250, so it scrolls only 50,
                    // which puts the item's top at the top of the area.
                    mScrollView.smoothScrollBy(0, Math.min(extraY, scrollY));
                }
            }
        }, 300);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view)
    {
        onViewTouched(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // When the main activity keeps its menu, neither the clear nor the base call runs.
        if (getMainActivity().shouldKeepOptionsMenu()) {
            return;
        }

        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);

        GridLayout faqItems = (GridLayout) rootView.findViewById(R.id.items);

        for (int i = 0; i < faqItems.getChildCount(); i++) {
            // Each grid child must be a LinearLayout whose first child is a TextView; any other
            // layout throws ClassCastException here while the view is being created.
            TextView itemView = (TextView) ((LinearLayout) faqItems.getChildAt(i)).getChildAt(0);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View theView)
                {
                    onViewTouched(theView);

                    // The view at index 1 of the tapped text's parent is the answer that gets
                    // toggled.
                    final View finalView = ((ViewGroup) theView.getParent()).getChildAt(1);

                    // The animation starts at once, but visibility flips only 400 ms later, so
                    // slide_up plays on a still-visible answer before it is hidden, and slide_down
                    // plays before the answer appears.
                    if (isMainActivityBusy()) {
                        if (finalView.getVisibility() == View.VISIBLE) {
                            finalView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));
                        }
                        else {
                            finalView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
                        }

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finalView.setVisibility(finalView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                scrollToView((LinearLayout) finalView.getParent());
                            }
                        }, 400);

                        return;
                    }

                    // On this path the answer toggles immediately, with no animation and no
                    // scrolling.
                    finalView.setVisibility(finalView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The flag is also written in onResume, so it gets set whether the fragment comes into
            // view by being unhidden or by resuming.
            BaseActivity.getDefaultPrefs().edit().putBoolean("B29", true).apply();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BaseActivity.getDefaultPrefs().edit().putBoolean("B29", true).apply();
    }
}
