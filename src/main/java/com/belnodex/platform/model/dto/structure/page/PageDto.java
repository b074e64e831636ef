/*
 * Maps one page element: id and type come from required attributes, the title from an optional
 * CDATA child, and content is required while resources and template may be absent, leaving those
 * getters null.
 */
package com.belnodex.platform.model.dto.structure.page;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * This class models the content of the page
 */
public class PageDto extends BaseDto implements Serializable {

    @Attribute(name = "id")
    private String id;

    @Attribute(name = "type")
    private AppConstants.SectionKind type;

    /**
     * Named pageTitle in XML but returned by getTitle; when absent it is null, and toString then
     * prints the text null.
     */
    @Element(name = "pageTitle", data = true, required = false)
    private String pageTitle;

    @Element(name = "content")
    private PageContentDto content;

    @Element(name = "resources", required = false)
    private PageResourcesDto resources;

    @Element(name = "template", required = false)
    private PageTemplateDto template;

    public String getId() {
        return id;
    }

    public AppConstants.SectionKind getType() {
        return type;
    }

    public String getTitle() {
        return pageTitle;
    }

    public PageContentDto getContent() {
        return content;
    }

    public PageResourcesDto getResources() {
        return resources;
    }

    public PageTemplateDto getTemplate() {
        return template;
    }

    @Override
    public String toString() {
        // Joins id and title with a dash, so id p1 with title Home gives p1 - Home.
        return getId() + " - " + getTitle();
    }
}
