/*
 * Reads a flat set of pdeip entries into a string map keyed by each entry's key attribute.
 */
package com.belnodex.platform.model.dto.structure;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.Map;

import org.simpleframework.xml.ElementMap;

/**
 * A PDEIP index
 */
public class IndexPdeipDto extends BaseDto implements Serializable {

    /**
     * With inline=true the pdeip entries sit directly under the parent element with no wrapper,
     * and attribute=true reads key from an attribute; a repeated key leaves only the later value
     * in the map.
     */
    @ElementMap(name = "index", entry = "pdeip", key = "key", value = "value", attribute = true, inline = true)
    private Map<String, String> pdeipEntries;

    /**
     *
     * @return A map of the index entries
     */
    public Map<String, String> getPdeipEntries() {
        return pdeipEntries;
    }
}
