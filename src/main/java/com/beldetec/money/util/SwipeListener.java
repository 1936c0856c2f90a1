package com.beldetec.money.util;

import android.view.View;

/** 
 * Interface for the swipe listener. 
 * 
 *
 */
public interface SwipeListener {
	
	/**
	 * Fired on the swipe up event.
	 * 
	 * @param view - view for the event
	 */
	void onSwipeUp(final View view);
	
	/**
	 * Fired on the swipe left event.
	 * 
	 * @param view - view for the event
	 */
	void onSwipeLeft(final View view);
	
	/**
	 * Fired on the swipe right event.
	 * 
	 * @param view - view for the event
	 */
	void onSwipeRight(final View view);
	
	/**
	 * Fired on the swipe down event.
	 * 
	 * @param view - view for the event
	 */
	void onSwipeDown(final View view);
}
