/*
 * Maps an entry's visibility rules: two optional boolean children that read as false when absent,
 * and an optional scope enum that reads as null. Unlike its sibling DTOs it does not extend
 * BaseDto.
 */
package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.conf.AppConstants;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * Represents the visibility rules of an entry.
 */
public class UxEntryVisibilityDto implements Serializable {

    @Element(required = false)
    private boolean visibleWhenLogged;

    @Element(required = false)
    private boolean visibleWhenNotLogged;

    @Element(required = false)
    private AppConstants.GroupScope visibility;

    public boolean isVisibleWhenLogged() {
        return visibleWhenLogged;
    }

    public boolean isVisibleWhenNotLogged() {
        return visibleWhenNotLogged;
    }

    public AppConstants.GroupScope getVisibility() {
        return visibility;
    }
}
