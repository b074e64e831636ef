/*
 * Reads, with Simple XML, group elements nested inside one wrapper element (inline is false), each
 * parsed as an EntryGroupDto.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class EntryGroupListDto extends BaseDto implements Serializable {

    @ElementList(entry = "group", inline = false, type = EntryGroupDto.class)
    private List<EntryGroupDto> groups = new ArrayList<EntryGroupDto>();
}
