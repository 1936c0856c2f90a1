package com.beldetec.money.util;

import android.view.MotionEvent;
import android.view.View;

/** 
 * Listener for the swipe movement. 
 * 
 *
 */
public class SwipeTouchListener implements View.OnTouchListener {

	/** Swipe listener */
	private final SwipeListener listener;
	
	/** Starting x position */
	private float downX = -1;
	
	/** Starting y position */
	private float downY = -1;
	
	/** 
	 * Default constructor.
	 * 
	 * @param listener - swipe listener 
	 */
	public SwipeTouchListener(final SwipeListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Fire event for swipe to the right.
	 * 
	 * @param view - fires view event
	 */
	public void onSwipeRight(final View view) {
		listener.onSwipeRight(view);
	}
	
	/**
	 * Fire event for swipe to the left.
	 * 
	 * @param view - fires view event
	 */
	public void onSwipeLeft(final View view) {
		listener.onSwipeLeft(view);
	}
	
	/**
	 * Fire event for swipe down.
	 * 
	 * @param view - fires view event
	 */
	public void onSwipeDown(final View view) {
		listener.onSwipeDown(view);
	}
	
	/**
	 * Fire event for swipe up.
	 * 
	 * @param view - fires view event
	 */
	public void onSwipeUp(final View view) {
		listener.onSwipeUp(view);
	}
	
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		final int action = event.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Consuming DOWN is what makes the view receive the matching UP.
			downX = event.getX();
			downY = event.getY();
			
			return true;
		case MotionEvent.ACTION_UP:
			final float upX = event.getX();
			final float upY = event.getY();
			final float deltaX = downX - upX;
			final float deltaY = downY - upY;
			
			// A movement counts as a swipe only past 99 pixels; -1 marks that no DOWN was
			// recorded. Horizontal is checked first, so a diagonal past both thresholds counts as
			// horizontal.
			if (Math.abs(deltaX) > 99 && downX != -1) {
				if (deltaX < 0) {
					onSwipeLeft(view);
					downX = -1;
					downY = -1;
					return true;
				}
				
				if (deltaX > 0) {
					onSwipeRight(view);
					downX = -1;
					downY = -1;
					return true;
				}
			}
			
			if (Math.abs(deltaY) > 99 && downY != -1) {
				if (deltaY < 0) {
					onSwipeDown(view);
					downX = -1;
					downY = -1;
					return true;
				}
				
				if (deltaY > 0) {
					onSwipeUp(view);
					downX = -1;
					downY = -1;
					return true;
				}
			}

			// The start point is reset after every UP so a later UP without a DOWN cannot reuse
			// it.
			downX = -1;
			downY = -1;
			
			return true;
		default:
			// MOVE and all other actions are not consumed.
			return false;
		}
	}

}
