/*
 * Maps an XML element with two required attributes, path and checksum, into read-only strings;
 * there are no setters, so values come only from deserialization.
 */
package com.belnodex.platform.model.dto.structure;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * An index entry
 */
public class IndexDto extends BaseDto implements Serializable {

    @Attribute(name = "path")
    private String path;

    @Attribute(name = "checksum")
    private String checksum;

    public String getPath() {
        return path;
    }

    public String getChecksum() {
        return checksum;
    }
}
