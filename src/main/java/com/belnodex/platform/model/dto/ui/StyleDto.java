/*
 * Reads the root style element into an ordered map of default key-value entries and two lists of
 * EntryGroupDto, one under groups and one under sections.
 */
package com.belnodex.platform.model.dto.ui;

import com.belnodex.platform.model.dto.BaseDto;
import com.belnodex.platform.model.dto.EntryGroupDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Represents the content of the style configuration
 */
@Root(name = "style")
public class StyleDto extends BaseDto implements Serializable {

    /**
     * The LinkedHashMap keeps default entries in the order they are read; each entry element names
     * its key in a key attribute.
     */
    @ElementMap(attribute = true, key = "key", entry = "entry", name = "default")
    private Map<String, String> defaultEntries = new LinkedHashMap<>();

    @ElementList(type = EntryGroupDto.class, name="groups")
    private List<EntryGroupDto> groups = new ArrayList<>();

    /**
     * Both lists use the same entry type, so they differ only by their element name.
     */
    @ElementList(type = EntryGroupDto.class, name="sections")
    private List<EntryGroupDto> sections = new ArrayList<>();

    public Map<String, String> getDefaultEntries() {
        return defaultEntries;
    }

    public List<EntryGroupDto> getSections() {
        return sections;
    }

    public List<EntryGroupDto> getGroups() {
        return groups;
    }
}
