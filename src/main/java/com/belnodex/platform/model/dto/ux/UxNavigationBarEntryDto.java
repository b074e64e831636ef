/*
 * Maps one navigation bar entry: required visibility, icon and label children, an optional
 * sectionId child and a required action attribute, all exposed read-only.
 */
package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Represents an entry in the navigation bar mapping
 */
public class UxNavigationBarEntryDto extends BaseDto implements Serializable {

    /**
     * Child element names come from the field names because no name is given.
     */
    @Element
    private UxEntryVisibilityDto visibility;

    @Element
    private String icon;

    @Element
    private String label;

    @Element(required = false)
    private String sectionId;

    @Attribute(name="action")
    private String action;

    public String getAction() {
        return action;
    }

    public String getSectionId() {
        return sectionId;
    }

    public UxEntryVisibilityDto getVisibility() {
        return visibility;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Lists every field and quotes the strings; visibility prints through Object's default
        // toString, since UxEntryVisibilityDto defines none, and a missing sectionId shows as
        // 'null'.
        return "UxNavigationBarEntryDto{" +
                "visibility=" + visibility +
                ", icon='" + icon + '\'' +
                ", label='" + label + '\'' +
                ", sectionId='" + sectionId + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
