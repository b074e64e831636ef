/*
 * Holds a device-specific page name and the positions allowed on it; PlacementRegistry returns the
 * name only for a listed position.
 */
package it.rcs.verticali.ads;

import java.util.ArrayList;

class PagePlacement {
    private String pageName;
    private ArrayList<String> positions = new ArrayList<String>();

    void addPosition(String position) {
        positions.add(position);
    }

    String getPageName() {
        return pageName;
    }

    void setPageName(String pageName) {
        this.pageName = pageName;
    }

    boolean hasPosition(String position) {
        return positions.contains(position);
    }
}
