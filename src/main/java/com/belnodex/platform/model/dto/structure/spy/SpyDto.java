/*
 * Reads the root spy element, which must hold both a structure child giving a path and an index
 * child giving a path and checksum; a missing child fails the read.
 */
package com.belnodex.platform.model.dto.structure.spy;

import com.belnodex.platform.model.dto.BaseDto;
import com.belnodex.platform.model.dto.structure.IndexDto;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Points to the structure and index of the configuration
 */
@Root(name = "spy")
public class SpyDto extends BaseDto implements Serializable {

    @Element(name = "structure")
    private StructureSpyDto structure;

    @Element(name = "index")
    private IndexDto index;

    public StructureSpyDto getStructure() {
        return structure;
    }

    public IndexDto getIndex() {
        return index;
    }
}
