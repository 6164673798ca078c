/*
 * Turns raw gesture detector callbacks into the listener's higher-level events. A fling is
 * classified by whichever axis moved more, then checked against a distance and a velocity floor
 * before a swipe is reported. Taps and scrolls are passed through unfiltered. Every handled event
 * returns true so the detector treats the gesture as consumed.
 */
package com.selletra.android.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the gestures on the header and on the menu button into MainControllerGestureEventListener
 * calls: a fling becomes a swipe in its main direction, a single tap tapUp(), a scroll onScroll().
 */
public class HeaderGestureListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Both limits are in pixels, and pixels per second for velocity, because MotionEvent
	 * coordinates are raw pixels. They are therefore not scaled to screen density.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private MainControllerGestureEventListener listener;

	public HeaderGestureListener(MainControllerGestureEventListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Claims the touch, or the detector never sees the fling that follows.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		listener.tapUp();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector can deliver a scroll without its down event. The current event then stands
		// in for the start, so the reported start and end are the same point.
		MotionEvent start = e1 != null ? e1 : e2;
		listener.onScroll(start.getX(), start.getY(), e2.getX(), e2.getY(), distanceX, distanceY);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The axis that moved more decides the direction, and a tie counts as vertical. Example:
		// dx = 80, dy = -30, velocityX = 150 passes both floors and gives onSwipeRight. With dx =
		// 40 the fling is ignored and false is returned.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
				return false;
			if (dx > 0)
				listener.onSwipeRight();
			else
				listener.onSwipeLeft();
		} else {
			if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
				return false;
			// Screen y grows downward, so a positive dy is a swipe toward the bottom.
			if (dy > 0)
				listener.onSwipeBottom();
			else
				listener.onSwipeTop();
		}
		return true;
	}
}
