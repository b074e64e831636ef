/*
 * Holds one action bar entry's highlighted and enabled flags and an optional icon drawable
 * resource id, which may be null.
 */
package com.belnodex.platform.ui.components;

public class ActionBarItem {

  private boolean highlighted = false;
  private boolean enabled = true;

  private Integer icon;

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Integer getIcon() {
    return icon;
  }
}
