/*
 * Reads one XML group element with Simple XML. Its id attribute and its inline entry elements
 * become a key-value map exposed by the getters.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class EntryGroupDto extends BaseDto implements Serializable {
    @Attribute(name = "id")
    private String id;

    @ElementMap(key = "key", attribute = true, inline = true, entry = "entry", name = "group")
    private Map<String, String> entries = new HashMap<String, String>();

    /**
     * Returns the field itself, not a copy; being a HashMap, it keeps no entry order.
     */
    public Map<String, String> getEntries() {
        return entries;
    }

    public String getId() {
        return id;
    }
}
