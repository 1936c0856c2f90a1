/*
 * Draws a thumb over the list and lets a press on it take over touch handling. draw places the
 * thumb from the scroll offset. onInterceptTouchEvent claims a press near the thumb and sets
 * dragging, after which onTouchEvent maps the finger's height to a row through scrollToFraction,
 * which also stores targetPosition for the bubble. dragging and targetPosition are the state
 * shared between touch handling and drawing.
 */
package com.beldetec.money.widget.recycler.fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.beldetec.money.R;
import com.beldetec.money.util.AppUtils;

/**
 * RecyclerView with a fast-scroll thumb on its right edge. Dragging the thumb scrolls the list to
 * the same fraction of its rows and shows the section of the row reached in a bubble beside the
 * thumb, taken from an adapter that is a SectionedAdapter or a SectionTitleProvider.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Adapter that names the section of a row for the bubble.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    /**
     * Adapter that titles the section of a row for the bubble.
     */
    public interface SectionTitleProvider {
        String getSectionTitle(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixel sizes from dp, set in init: a 6 by 48 dp thumb, a 32 dp touch strip along the right
     * edge and a 56 dp bubble.
     */
    private int thumbWidth;
    private int thumbHeight;
    private int touchWidth;
    private int bubbleSize;
    private boolean dragging = false;
    /**
     * Row last reached by a thumb drag, whose section the bubble shows.
     */
    private int targetPosition = 0;

    public FastScrollRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = (int) (6 * density);
        thumbHeight = (int) (48 * density);
        touchWidth = (int) (32 * density);
        bubbleSize = (int) (56 * density);
        // In the layout editor a fixed grey replaces the theme colour lookup.
        int accent = isInEditMode() ? 0xFF808080 : AppUtils.getThemeColor(context, R.attr.colorAccent);
        thumbPaint.setColor(accent);
        bubblePaint.setColor(accent);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * density);
    }

    /**
     * The thumb shows only when the rows do not fit on screen.
     */
    private boolean hasThumb() {
        // The height test keeps getHeight() minus thumbHeight positive for thumbTop and for the
        // touch mapping.
        return computeVerticalScrollRange() > computeVerticalScrollExtent() && getHeight() > thumbHeight;
    }

    private float thumbTop() {
        int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // Maps the scroll offset's share of the scrollable range onto the free track height.
        // Example: height 1000 px, thumb 96 px, range 5000, extent 1000, offset 2000 gives 2000 /
        // 4000 = 0.5, so the thumb's top is 904 × 0.5 = 452.
        return (getHeight() - thumbHeight) * Math.min(1f, computeVerticalScrollOffset() / (float) scrollable);
    }

    private String sectionText(int position) {
        Adapter adapter = getAdapter();
        // SectionedAdapter wins when an adapter implements both interfaces.
        if (adapter instanceof SectionedAdapter) {
            return ((SectionedAdapter) adapter).getSectionName(position);
        } else if (adapter instanceof SectionTitleProvider) {
            return ((SectionTitleProvider) adapter).getSectionTitle(position);
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // While a drag lasts, the thumb keeps showing even if the rows have come to fit.
        if (!hasThumb() && !dragging) {
            return;
        }
        float top = thumbTop();
        rect.set(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2f, thumbWidth / 2f, thumbPaint);
        // The count check skips a target position that the adapter no longer has after shrinking.
        if (dragging && getAdapter() != null && targetPosition < getAdapter().getItemCount()) {
            String text = sectionText(targetPosition);
            if (text != null && text.length() > 0) {
                // The bubble shows the first letters of the section, centred beside the thumb.
                String label = text.length() > 2 ? text.substring(0, 2) : text;
                // The bubble is centred on the thumb's middle and clamped so it never starts above
                // the view.
                float bubbleTop = Math.max(0, top + thumbHeight / 2f - bubbleSize / 2f);
                rect.set(getWidth() - touchWidth - bubbleSize, bubbleTop, getWidth() - touchWidth, bubbleTop + bubbleSize);
                canvas.drawRoundRect(rect, bubbleSize / 2f, bubbleSize / 2f, bubblePaint);
                // Subtracting half of descent plus ascent shifts the baseline so the text is
                // centred vertically in the bubble.
                canvas.drawText(label, rect.centerX(), rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A press within touchWidth of the right edge, level with the thumb, grabs it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && hasThumb()
                && event.getX() >= getWidth() - touchWidth) {
            float top = thumbTop();
            // The band reaches half a thumb above and below the thumb, from top minus 24 dp to top
            // plus 72 dp.
            if (event.getY() >= top - thumbHeight / 2f && event.getY() <= top + thumbHeight * 1.5f) {
                dragging = true;
                // Stops any fling in progress so it does not move the list against the thumb.
                stopScroll();
                // Returning true takes this gesture's remaining events from the children and sends
                // them to onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                // The finger's height, less half a thumb, divided by the free track gives the
                // fraction, so the thumb's middle follows the finger.
                scrollToFraction((event.getY() - thumbHeight / 2f) / (getHeight() - thumbHeight));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        invalidate();
        // Every event is consumed while dragging, which keeps the list's own scrolling out.
        return true;
    }

    private void scrollToFraction(float fraction) {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        fraction = Math.max(0f, Math.min(1f, fraction));
        // Example: fraction 0.5 over 101 rows gives round(0.5 × 100) = row 50. Fractions outside 0
        // to 1 are clamped first, so the first and last rows stay reachable.
        targetPosition = Math.round(fraction * (adapter.getItemCount() - 1));
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(targetPosition, 0);
        } else {
            scrollToPosition(targetPosition);
        }
    }
}
