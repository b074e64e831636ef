package com.belnodex.platform.model.dto.structure;

import com.belnodex.platform.model.dto.BaseDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.model.dto.structure.section.SectionGroupDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This class models the content of the full mapping structure
 */
@Root(name = "structure")
public class StructureDto extends BaseDto implements Serializable {

    /**
     * Required list: deserialization fails without a "sections" element.
     */
    @ElementList(name = "sections")
    private List<SectionDto> sections = new ArrayList<>();

    /**
     * Optional; when "groups" is absent the list stays empty rather than null.
     */
    @ElementList(name = "groups", required = false)
    private List<SectionGroupDto> groups = new ArrayList<>();

    /**
     * @return The full section mappings
     */
    public List<SectionDto> getSections() {
        // Returns the live list, so callers' changes affect this structure.
        return sections;
    }

    /**
     *
     * @return A complete list of the groups
     */
    public List<SectionGroupDto> getGroups() {
        return groups;
    }
}
