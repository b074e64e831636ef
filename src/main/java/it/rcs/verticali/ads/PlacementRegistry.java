/*
 * Maps page identifiers from the ad JSON to a page name and a set of allowed positions, kept
 * separately for smartphones and tablets. Initialization parses both variants for every page.
 * Lookups pick the map for the current device and return the page name only when the requested
 * position is listed.
 */
package it.rcs.verticali.ads;

import android.content.Context;

import com.belnodex.platform.util.DeviceUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlacementRegistry {

    // Container SMARTPHONE -> pageName_smartphone (pageName) + position_smartphone (posizioni)
    // Container TABLET -> pageName_tablet (pageName) + position_tablet (posizioni)
    private HashMap<String, PagePlacement> tabletPlacements = new HashMap<String, PagePlacement>();
    private HashMap<String, PagePlacement> smartphonePlacements = new HashMap<String, PagePlacement>();


    /**
     * Reads position_tablet as an array of strings and pageName_tablet. A missing field throws
     * before the map is touched, and a repeated identifier replaces the earlier entry.
     */
    void parseTabletPlacement(String pageIdentifier, JSONObject node) throws JSONException {
        PagePlacement placement = new PagePlacement();

        JSONArray positions = node.getJSONArray("position_tablet");
        for (int i=0; i<positions.length(); i++) {
            placement.addPosition(positions.getString(i));
        }

        placement.setPageName(node.getString("pageName_tablet"));

        tabletPlacements.put(pageIdentifier, placement);
    }

    void parseSmartphonePlacement(String pageIdentifier, JSONObject node) throws JSONException {
        PagePlacement placement = new PagePlacement();

        JSONArray positions = node.getJSONArray("position_smartphone");
        for (int i=0; i<positions.length(); i++) {
            placement.addPosition(positions.getString(i));
        }

        placement.setPageName(node.getString("pageName_smartphone"));

        smartphonePlacements.put(pageIdentifier, placement);
    }

    int countTabletPlacements() {
        return tabletPlacements.size();
    }


    /**
     * Example: for MAG_OGGI with tablet positions [position1, position2], a tablet asking for
     * position3 gets null, and so does any device type whose map lacks the page.
     */
    String resolvePageName(Context context, String universalPageName, String slotIdentifier) {
        PagePlacement placement;

        if (DeviceUtils.isSmartphone(context)) {
            placement = smartphonePlacements.get(universalPageName);
        } else {
            placement = tabletPlacements.get(universalPageName);
        }

        if (placement != null && placement.hasPosition(slotIdentifier)) {
            return placement.getPageName();
        } else {
            return null;
        }
    }

}
