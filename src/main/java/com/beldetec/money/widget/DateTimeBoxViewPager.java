/*
 * A pager holding a date picker page and a time picker page. It lets a touch page between them
 * only when the finger moves clearly sideways. ACTION_DOWN records where the touch started. A move
 * judged horizontal goes through the pager's normal dispatch. Every other event is handed to the
 * picker on the current page and then to the pager's own onTouchEvent. onMeasure sizes the pager
 * to its first child and looks up the pickers, so both stay null until the first measure.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.beldetec.money.R;

/**
 * ViewPager holding a date picker and a time picker. Only clearly horizontal swipes
 * are handled by the pager; other touches are passed to the picker on the current page.
 */
public class DateTimeBoxViewPager extends ViewPager {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private float downX;
    private float downY;
    /**
     * Paging touch slop in pixels; a move must go further than this to count as a swipe.
     */
    private float touchSlop;

    public DateTimeBoxViewPager(Context context) {
        super(context);
        initTouchSlop(context);
    }

    public DateTimeBoxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    private void initTouchSlop(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledPagingTouchSlop();
    }

    /**
     * Horizontal means the sideways distance exceeds both the slop and the vertical distance. With
     * a slop of 16, a move of 30 across and 10 down is a swipe; 12 across is not.
     */
    private boolean isHorizontalSwipe(float downX, float downY, float moveX, float moveY) {
        float deltaX = moveX - downX;

        if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(moveY - downY)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Actions other than DOWN and MOVE, such as UP, skip this switch and go straight to the
        // picker.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                if (isHorizontalSwipe(downX, downY, moveX, moveY)) {
                    // Only this path lets the pager handle and page the event itself; the picker
                    // does not get it.
                    return super.dispatchTouchEvent(event);
                } else {
                    break;
                }
        }
        // Page 0 holds the date picker and page 1 the time picker.
        switch (getCurrentItem()) {
            case 0:
                if (datePicker != null) {
                    datePicker.dispatchTouchEvent(event);
                }
                break;
            case 1:
                if (timePicker != null) {
                    timePicker.dispatchTouchEvent(event);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            View firstChild = getChildAt(0);
            if (firstChild != null) {
                // The first child is measured with the pager's own specs, and its height becomes
                // the pager's height, both as measured and in its layout params.
                firstChild.measure(widthMeasureSpec, heightMeasureSpec);
                int height = firstChild.getMeasuredHeight();
                setMeasuredDimension(getMeasuredWidth(), height);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = height;
            }
        }
        this.datePicker = (DatePicker) findViewById(R.id.datePicker);
        this.timePicker = (TimePicker) findViewById(R.id.timePicker);
    }
}
