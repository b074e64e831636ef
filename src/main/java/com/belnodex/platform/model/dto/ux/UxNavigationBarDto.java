/*
 * Maps the navigation bar as two required lists of entries, one under other and one under
 * rightmenu.
 */
package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Represents the navigation bar mapping
 */
public class UxNavigationBarDto extends BaseDto implements Serializable {

    /**
     * Not initialised, so each list stays null until deserialization sets it.
     */
    @ElementList(name = "other")
    private List<UxNavigationBarEntryDto> other;

    @ElementList(name = "rightmenu")
    private List<UxNavigationBarEntryDto> rightMenu;

    public List<UxNavigationBarEntryDto> getOther() {
        return other;
    }

    public List<UxNavigationBarEntryDto> getRightMenu() {
        return rightMenu;
    }
}
