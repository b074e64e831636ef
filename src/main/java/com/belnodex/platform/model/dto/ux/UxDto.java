/*
 * Reads the root ux element, whose single required child takes its name, navigationBar, from the
 * field because @Element gives none.
 */
package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 *
 * Represents the composite user experience config
 */
@Root(name = "ux")
public class UxDto extends BaseDto implements Serializable {

    @Element
    private UxNavigationBarDto navigationBar;

    public UxNavigationBarDto getNavigationBar() {
        return navigationBar;
    }
}
