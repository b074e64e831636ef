package com.belnodex.platform.model.dto;

import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pojo utilizzato per definire un oggetto che contiene un insieme di sezioni di cui fare la display e un insieme di
 * sezioni di cui nascondere il contenuto
 */
public class ChangingVisiblitySectionsDto extends BaseDto implements Serializable {

    /**
     * Both lists start empty, never null, unless a deserializer replaces them.
     */
    private List<SectionDto> showSections = new ArrayList<>();
    private List<SectionDto> hideSections = new ArrayList<>();

}
