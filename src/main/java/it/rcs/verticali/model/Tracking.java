/*
 * Jackson-mapped flag read from the JSON property tracking; with no such key it stays false.
 */
package it.rcs.verticali.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties
public class Tracking {

    @JsonProperty("tracking")
    private boolean tracking;

    public boolean isTracking() {
        return tracking;
    }
}
