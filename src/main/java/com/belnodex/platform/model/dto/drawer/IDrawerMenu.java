/*
 * Common type for side-menu groups and items, told apart by the two flags.
 */
package com.belnodex.platform.model.dto.drawer;

public interface IDrawerMenu {

    String getTitle();

    boolean isGroup();

    boolean isItem();

}
