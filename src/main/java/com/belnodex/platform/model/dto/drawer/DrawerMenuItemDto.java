/*
 * Leaf node of the side-menu tree with a title and a subtitle. Its flags report an item rather
 * than a group, so menu code can branch on them.
 */
package com.belnodex.platform.model.dto.drawer;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

/**
 * Voce del menu laterale
 */
@SuppressWarnings("unused")
public class DrawerMenuItemDto extends BaseDto implements IDrawerMenu, Serializable {

    private String title;
    private String subtitle;

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Both flags are fixed constants, the reverse of DrawerMenuGroupDto's.
     */
    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isItem() {
        return true;
    }
}
