/*
 * Maps a section group listed under groups in the structure: a required id attribute and an
 * optional CDATA groupTitle that is null when absent.
 */
package com.belnodex.platform.model.dto.structure.section;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Represents a group of sections
 */
public class SectionGroupDto extends BaseDto implements Serializable {

    @Attribute(name = "id")
    private String id;

    @Element(name = "groupTitle", data = true, required = false)
    private String groupTitle;

    public String getId() {
        return id;
    }

    public String getGroupTitle() {
        return groupTitle;
    }
}
