/*
 * Group node of the side-menu tree. It has a title and a subtitle and holds IDrawerMenu children,
 * which can be items or further groups; the isGroup and isItem flags tell the two kinds apart.
 */
package com.belnodex.platform.model.dto.drawer;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuGroupDto extends BaseDto implements IDrawerMenu, Serializable {

    private String title;
    private String subtitle;

    private List<IDrawerMenu> items;

    /**
     * The list is created here so getItems never returns null, and callers add children to it
     * directly.
     */
    public DrawerMenuGroupDto() {
        items = new ArrayList<>();
    }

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

    public List<IDrawerMenu> getItems() {
        return items;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean isItem() {
        return false;
    }

}
