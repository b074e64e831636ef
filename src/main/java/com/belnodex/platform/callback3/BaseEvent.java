package com.belnodex.platform.callback3;

/**
 * Marks the objects that the NavigationManager posts to its listeners and a ValueHolder keeps.
 */
public interface BaseEvent {
}
