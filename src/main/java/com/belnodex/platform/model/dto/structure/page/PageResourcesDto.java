/*
 * Wraps the single required source attribute of a page's resources element; reading fails when
 * source is missing.
 */
package com.belnodex.platform.model.dto.structure.page;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Represents full resources of the page
 */
public class PageResourcesDto extends BaseDto implements Serializable {

    @Attribute(name = "source")
    private String source;

    public String getSource() {
        return source;
    }
}
