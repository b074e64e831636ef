package com.belnodex.platform.customview;

/**
 * Descrive la direzione di scroll
 */
public enum ScrollDirection{
	/**
	 * The value comments equal ordinal(), so reordering the constants changes them.
	 */
	STOP,	// value = 0
	UP,		// value = 1
	DOWN	// value = 2
}
