/*
 * Maps the categoryNG XML root, read with Simple XML, onto a key-value map of category entries.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Each inline entry element with a key attribute becomes one map pair, and the LinkedHashMap keeps
 * them in document order.
 */
@Root(name = "categoryNG")
public class CategoryDto extends BaseDto implements Serializable {

    /**
     * Voci associate alle categorie
     */
    @ElementMap(name = "categoryNG", key = "key", attribute = true, entry = "entry", inline = true)
    private Map<String,String> categories = new LinkedHashMap<>();
}
