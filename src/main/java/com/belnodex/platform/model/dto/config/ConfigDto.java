/*
 * Reads the base configuration from a properties XML root into an ordered key-value map returned
 * by getProperties.
 */
package com.belnodex.platform.model.dto.config;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Classe dto per la lettura della configurazione di base
 */
@Root(name = "properties")
public class ConfigDto extends BaseDto implements Serializable {

    /**
     * Proprietà di configurazione
     */
    @ElementMap(name = "properties", key = "key", attribute = true, entry = "entry", inline = true)
    private Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Returns the field itself, not a copy, so callers change the configuration in place; the
     * LinkedHashMap keeps entries in document order.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
}
