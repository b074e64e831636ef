/*
 * Callbacks for scroll tracking: the visible item range with edge flags and last direction,
 * direction changes, and stops.
 */
package com.belnodex.platform.customview;

/**
 * Listener collegato ai movimenti di scroll.
 */
public interface ScrollListener {
	void onScroll(int firstItemVisible, int lastItemVisible, boolean isItemFirst, boolean isItemLast, ScrollDirection lastScrollDirection);
	void onDirectionChanged(ScrollDirection direction);
	void onStopped();
}
