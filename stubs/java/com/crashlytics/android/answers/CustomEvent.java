/*
 * Stand-in for the Crashlytics Answers SDK class com.crashlytics.android.answers.CustomEvent,
 * written for this project (it is not the vendor's code). It only holds its name and attributes;
 * nothing is sent.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "CustomEvent{" + eventName + ", " + attributes + "}";
    }
}
