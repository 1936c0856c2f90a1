/*
 * Stacks child 0 as the main content and child 1 as a panel that a ViewDragHelper moves only
 * vertically. Measuring sets collapsedTop, the panel's resting top when closed; layout places the
 * panel at panelTop, which drags update and resting states reset. Touch handling first decides
 * whether a gesture starts on the handle strip, then either intercepts it as a drag or tap or
 * leaves it to the children. When dragging settles, expanded and the listener are updated from
 * where the panel stopped.
 */
package com.beldetec.money.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout of two children: the main content and, over it, a panel that slides up from the bottom.
 * Collapsed, the panel shows its top strip (the handle) at the bottom, or, when attached to the
 * bottom of the first child, everything below the main content. Expanded, it covers the whole
 * layout. Dragging the handle moves the panel and on release it settles at the nearer end; a tap
 * on the handle that no child takes opens or closes it, unless the handle's own touch events are
 * enabled.
 */
public class SlidingUpPanel extends ViewGroup {

    public interface PanelSlideListener {
        /**
         * slideOffset runs from 0 (collapsed) to 1 (expanded).
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        /**
         * The panel came to rest between the two ends.
         */
        void onPanelAnchored(View panel);
    }

    /**
     * Height of the strip at the panel's top that starts drags and taps; the constructor converts
     * it to pixels.
     */
    private static final int HANDLE_HEIGHT_DP = 68;

    private final ViewDragHelper dragHelper;
    private final int handleHeight;
    private final int touchSlop;
    private PanelSlideListener panelSlideListener;
    private boolean attachToBottomOfFirstChild = false;
    private boolean enableDragViewTouchEvents = false;
    /**
     * Wanted end state. slideTo sets it directly only before the first layout or when there is no
     * panel; otherwise onViewDragStateChanged sets it once the panel stops at an end.
     */
    private boolean expanded = false;
    private boolean touchInHandle = false;
    /**
     * Panel top when collapsed, set in onMeasure and also used as the drag range; 0 means the
     * panel cannot move.
     */
    private int collapsedTop;
    /**
     * Current panel top, from 0 (expanded) to collapsedTop.
     */
    private int panelTop;
    private float downX;
    private float downY;

    public SlidingUpPanel(Context context) {
        this(context, null);
    }

    public SlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleHeight = (int) (HANDLE_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Sensitivity 1.0 keeps the helper's standard touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    /**
     * The sliding panel, or null while there is none to show.
     */
    private View getPanel() {
        View panel = getChildCount() > 1 ? getChildAt(1) : null;
        // A GONE panel counts as absent, so the main content then takes the full height.
        return panel != null && panel.getVisibility() != GONE ? panel : null;
    }

    public void setPanelSlideListener(PanelSlideListener panelSlideListener) {
        this.panelSlideListener = panelSlideListener;
    }

    public void setAttachToBottomOfFirstChild(boolean attachToBottomOfFirstChild) {
        this.attachToBottomOfFirstChild = attachToBottomOfFirstChild;
        requestLayout();
    }

    public void setEnableDragViewTouchEvents(boolean enableDragViewTouchEvents) {
        this.enableDragViewTouchEvents = enableDragViewTouchEvents;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        slideTo(false);
    }

    private void slideTo(boolean expand) {
        View panel = getPanel();
        if (panel == null || !ViewCompat.isLaidOut(this)) {
            expanded = expand;
            requestLayout();
            return;
        }
        // smoothSlideViewTo returns true while movement remains; computeScroll then keeps stepping
        // it on each frame.
        if (dragHelper.smoothSlideViewTo(panel, 0, expand ? 0 : collapsedTop)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() == 0) {
            return;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        View main = getChildAt(0);
        View panel = getPanel();
        if (panel == null) {
            main.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        if (attachToBottomOfFirstChild) {
            // The main content keeps its own height and the panel starts right below it.
            main.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // Example: height 1000px, handle 68dp at density 2 = 136px. A main child 600 tall
            // gives collapsedTop 600; one 950 tall gives 864, so the handle stays on screen.
            collapsedTop = Math.max(0, Math.min(main.getMeasuredHeight(), height - handleHeight));
        } else {
            // Example: height 1000 and handle 136 give collapsedTop 864, and the main content gets
            // exactly the 864px above the handle.
            collapsedTop = Math.max(0, height - handleHeight);
            main.measure(widthSpec, MeasureSpec.makeMeasureSpec(collapsedTop, MeasureSpec.EXACTLY));
        }
        // The panel is always full height, so at top 0 it covers the layout, and when collapsed
        // most of it lies below the bottom edge.
        panel.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View main = getChildAt(0);
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        View panel = getPanel();
        if (panel != null) {
            // A panel on the move keeps its place; at rest it sits at its end.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                panelTop = expanded ? 0 : collapsedTop;
            }
            panel.layout(0, panelTop, panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
        }
    }

    private boolean isInHandle(float y) {
        // The handle follows the panel: at panelTop 0 it is the top 68dp of the layout.
        return getPanel() != null && y >= panelTop && y < panelTop + handleHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            touchInHandle = isInHandle(downY);
            // A tap on the handle that no button of the panel takes is the panel's own, also
            // where the expanded panel lies over the main content, which would take it otherwise.
            if (touchInHandle && !enableDragViewTouchEvents && !clickableUnder(getPanel(), downX, downY)) {
                return true;
            }
        }
        // Only vertical drags that start on the handle belong to the panel.
        if (!touchInHandle || (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY))) {
            // Cancelling resets the helper, so a drag can't carry over into a gesture left to the
            // children.
            dragHelper.cancel();
            return false;
        }
        // For a handle touch, the helper intercepts once movement passes its slop, capturing the
        // panel through tryCaptureView.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    /**
     * Depth-first check for a visible clickable view under the point. x and y are in the
     * coordinates of the view's parent and are shifted by each level's left and top on the way
     * down.
     */
    private static boolean clickableUnder(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE || x < view.getLeft() || x >= view.getRight()
                || y < view.getTop() || y >= view.getBottom()) {
            return false;
        }
        if (view.isClickable()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickableUnder(group.getChildAt(i), x - view.getLeft(), y - view.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            touchInHandle = isInHandle(downY);
        }
        if (!touchInHandle) {
            // Returning false on a down outside the handle hands the rest of that gesture away.
            return false;
        }
        dragHelper.processTouchEvent(event);
        // A release that moved less than the slop on both axes counts as a tap and toggles the
        // panel; the helper has already seen the up event.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !enableDragViewTouchEvents
                && Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
            slideTo(!expanded);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getPanel() && touchInHandle;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the panel between expanded (0) and collapsed (collapsedTop).
            return Math.max(0, Math.min(top, collapsedTop));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper capture vertical drags and scale its settle
            // durations.
            return collapsedTop;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            panelTop = top;
            if (panelSlideListener != null && collapsedTop > 0) {
                // Example: collapsedTop 864 and top 432 give offset 0.5. The call is skipped when
                // collapsedTop is 0, which would divide by zero.
                panelSlideListener.onPanelSlide(changedView, 1f - top / (float) collapsedTop);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // An upward fling, or a release above the middle, expands.
            boolean expand = yvel < 0 || (yvel == 0 && panelTop < collapsedTop / 2);
            dragHelper.settleCapturedViewAt(0, expand ? 0 : collapsedTop);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View panel = getPanel();
            if (state != ViewDragHelper.STATE_IDLE || panel == null) {
                return;
            }
            // Only the exact ends count; a panel stopped anywhere else keeps its previous expanded
            // flag.
            if (panelTop == 0) {
                expanded = true;
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelExpanded(panel);
                }
            } else if (panelTop == collapsedTop) {
                expanded = false;
                if (panelSlideListener != null) {
                    panelSlideListener.onPanelCollapsed(panel);
                }
            } else if (panelSlideListener != null) {
                panelSlideListener.onPanelAnchored(panel);
            }
        }
    }
}
