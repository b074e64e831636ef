/*
 * Carries only the required path attribute of the spy element's structure child, exposed without a
 * setter.
 */
package com.belnodex.platform.model.dto.structure.spy;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Holds the path of the structure.
 */
public class StructureSpyDto extends BaseDto implements Serializable {

    @Attribute(name = "path")
    private String path;

    public String getPath() {
        return path;
    }
}
