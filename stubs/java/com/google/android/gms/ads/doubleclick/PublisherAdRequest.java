/*
 * Stand-in for the Google Mobile Ads SDK class
 * com.google.android.gms.ads.doubleclick.PublisherAdRequest, written for this project (it is not
 * the vendor's code). It only holds the custom targeting set on its Builder, readable back with
 * getCustomTargeting().
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class PublisherAdRequest {

    private final Bundle customTargeting;

    private PublisherAdRequest(Builder builder) {
        this.customTargeting = new Bundle(builder.customTargeting);
    }

    /** The custom targeting key/value pairs, as a copy. */
    public Bundle getCustomTargeting() {
        return new Bundle(customTargeting);
    }

    public static final class Builder {

        private final Bundle customTargeting = new Bundle();

        public Builder() {
        }

        /** Sets one targeting value; a later call with the same key replaces it. */
        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
