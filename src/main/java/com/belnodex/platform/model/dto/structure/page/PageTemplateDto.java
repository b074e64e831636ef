/*
 * Holds the required path attribute of a page's optional template element, exposed without a
 * setter after deserialization.
 */
package com.belnodex.platform.model.dto.structure.page;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Represents the template of the Page
 */
public class PageTemplateDto extends BaseDto implements Serializable {

    @Attribute(name = "path")
    private String path;

    public String getPath() {
        return path;
    }
}
