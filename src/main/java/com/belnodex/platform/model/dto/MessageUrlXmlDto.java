/*
 * Reads a properties XML root whose inline entry elements, keyed by a key attribute, fill a map of
 * message URL properties.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Proprietà degli url dei messaggi
 */
@Root(name = "properties")
public class MessageUrlXmlDto extends BaseDto implements Serializable {

    @ElementMap(key = "key", attribute = true, inline = true, entry = "entry")
    private Map<String, String> properties;

    /**
     * Null until deserialization fills it, because the field has no initializer.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
