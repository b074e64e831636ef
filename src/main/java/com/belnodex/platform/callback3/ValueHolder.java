package com.belnodex.platform.callback3;

import android.content.Context;

/**
 * Holds a single event.
 *
 * @param <E> The entity to use
 */
public class ValueHolder<E extends BaseEvent> {
    private E value;
    /**
     * Stored but never read in this class.
     */
    private Context context;

    protected ValueHolder(Context context) {
        this.context = context;
    }


    public E getValue() {
        return value;
    }

    public void setValue(E event) {
        // A null argument clears the holder, so hasValue becomes false.
        this.value = event;
    }

    /**
     * Returns true if the ValueHolder contains an event.
     *
     * @return true if it has an event, false otherwise
     */
    public boolean hasValue() {
        return (value != null);
    }
}
