/*
 * Supplies a priority for ordering; RequestQueue runs higher values first.
 */
package com.belnodex.platform.net;

public interface Prioritized {

	int getPriority();
}
