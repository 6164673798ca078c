/*
 * Declares the callbacks an event listener gets for scrolls, swipes in four directions and a tap
 * release, without implementing them.
 */
package com.selletra.android.widgets;

import java.util.EventListener;

public interface MainControllerGestureEventListener extends EventListener {
	public void onScroll(float x1, float y1, float x2, float y2, float xChange, float yChange);
	public void onSwipeLeft();
	public void onSwipeRight();
	public void onSwipeTop();
	public void onSwipeBottom();
	public void tapUp();
}
