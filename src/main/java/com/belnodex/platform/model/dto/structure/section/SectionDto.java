/*
 * Maps a section element with its id, optional flags, group, date range, kind and title, plus a
 * pages list of PageDto. Only id and pages are required; optional attributes left out keep Java
 * defaults, so the flags are false, the dates 0, and the enums and title null.
 */
package com.belnodex.platform.model.dto.structure.section;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.BaseDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Represents main unit of the app, has many pages
 */
public class SectionDto extends BaseDto implements Serializable {

    @Attribute(name="device", required = false)
    private AppConstants.ScreenClass device;

    @Attribute(name="id")
    private String id;

    @Attribute(name="showOnMenu", required = false)
    private boolean showOnMenu;

    @Attribute(name="showOnSwipe", required = false)
    private boolean showOnSwipe;

    /**
     * Null when absent, but getGroupId substitutes DefaultGroup, so callers grouping sections
     * never see null.
     */
    @Attribute(name="groupId", required = false)
    private String groupId;

    /**
     * Both dates default to 0 when their attribute is missing, so an absent date cannot be told
     * apart from an explicit 0.
     */
    @Attribute(name="startDate", required = false)
    private long startDate;

    @Attribute(name="endDate", required = false)
    private long endDate;

    @Attribute(name="type", required = false)
    private AppConstants.SectionState type;

    @Element(name = "sectionTitle", data = true, required = false)
    private String sectionTitle;

    @ElementList(name = "pages")
    private List<PageDto> pages = new ArrayList<>();

    public AppConstants.ScreenClass getDevice() {
        return device;
    }

    public String getId() {
        return id;
    }

    public boolean isShowOnMenu() {
        return showOnMenu;
    }

    public boolean isShowOnSwipe() {
        return showOnSwipe;
    }

    /**
     *
     * @return The group reference. Null maps to "DefaultGroup" group
     */
    public String getGroupId() {
        return groupId == null ? "DefaultGroup" : groupId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public List<PageDto> getPages() {
        return pages;
    }

    public AppConstants.SectionState getType() {
        return type;
    }

    @Override
    public String toString() {
        // With id s1 and no sectionTitle this gives s1 - null.
        return getId() + " - " + getSectionTitle();
    }
}
