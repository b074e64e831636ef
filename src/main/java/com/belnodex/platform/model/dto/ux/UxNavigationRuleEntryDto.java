/*
 * Maps a navigation rule: required action and alias attributes plus two optional section id
 * children. With no getters, its fields can be seen only through toString.
 */
package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Represents a rule in the navigation bar
 */
public class UxNavigationRuleEntryDto extends BaseDto implements Serializable {

    @Element(required = false)
    private String sectionIdIfLogged;

    @Element(required = false)
    private String sectionIdIfNotLogged;

    @Attribute(name="action")
    private String action;

    @Attribute(name="alias")
    private String alias;

    @Override
    public String toString() {
        // Quotes action and alias but not the section ids, so a missing section id prints as null
        // rather than 'null'.
        return "UxNavigationRuleEntryDto{" +
                "sectionIdIfLogged=" + sectionIdIfLogged +
                ", sectionIdIfNotLogged=" + sectionIdIfNotLogged +
                ", action='" + action + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }
}
