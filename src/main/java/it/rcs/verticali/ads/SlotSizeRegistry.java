/*
 * Keeps, per slot identifier and per device type, the ad sizes that fit the screen. Both load
 * methods read a sub-object of the SIZES node whose keys are slot identifiers and whose values are
 * arrays of width/height objects. They keep only sizes strictly smaller than the screen in both
 * dimensions. getSizes later returns the list for the current device type.
 */
package it.rcs.verticali.ads;

import android.content.Context;

import com.belnodex.platform.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SlotSizeRegistry {

    private HashMap<String, ArrayList<SlotSize>> tabletSizes = new HashMap<String, ArrayList<SlotSize>>();
    private HashMap<String, ArrayList<SlotSize>> smartphoneSizes = new HashMap<String, ArrayList<SlotSize>>();

    /**
     * Keys under position_tablet replace any list already stored for the same identifier. A
     * missing position_tablet object, or a size entry without integer width and height, throws
     * JSONException.
     */
    void loadTabletSizes(JSONObject node, int deviceWidth, int deviceHeight) throws JSONException {
        JSONObject tabletSizesNode = node.getJSONObject("position_tablet");

        Iterator<String> tabletSizeNodeIterator = tabletSizesNode.keys();
        while (tabletSizeNodeIterator.hasNext()) {

            String tabletSizeIdentifier = tabletSizeNodeIterator.next();
            JSONArray tabletSizeArray = tabletSizesNode.getJSONArray(tabletSizeIdentifier);

            ArrayList<SlotSize> sizeList = new ArrayList<SlotSize>();

            for (int j=0; j<tabletSizeArray.length(); j++) {

                int slotWidth = tabletSizeArray.getJSONObject(j).getInt("width");
                int slotHeight = tabletSizeArray.getJSONObject(j).getInt("height");

                // The comparison is strict: on a 768x1024 dp screen a 728x90 size is kept, while a
                // 768x90 size is dropped because its width equals the screen width. A slot whose
                // sizes are all dropped is still stored, with an empty list.
                if (deviceWidth > slotWidth && deviceHeight > slotHeight) {
                    SlotSize newSlot = new SlotSize();
                    newSlot.setWidth(slotWidth);
                    newSlot.setHeight(slotHeight);
                    sizeList.add(newSlot);
                }

            }

            tabletSizes.put(tabletSizeIdentifier, sizeList);
        }

    }

    /**
     * Same as loadTabletSizes but reads position_smartphone, still filtered by the current screen
     * size.
     */
    void loadSmartphoneSizes(JSONObject node, int deviceWidth, int deviceHeight) throws JSONException {
        JSONObject smartphoneSizesNode = node.getJSONObject("position_smartphone");

        Iterator<String> smartphoneSizeNodeIterator = smartphoneSizesNode.keys();
        while (smartphoneSizeNodeIterator.hasNext()) {

            String smartphoneSizeIdentifier = smartphoneSizeNodeIterator.next();
            JSONArray smartphoneSizeArray = smartphoneSizesNode.getJSONArray(smartphoneSizeIdentifier);

            ArrayList<SlotSize> sizeList = new ArrayList<SlotSize>();

            for (int j=0; j<smartphoneSizeArray.length(); j++) {

                int slotWidth = smartphoneSizeArray.getJSONObject(j).getInt("width");
                int slotHeight = smartphoneSizeArray.getJSONObject(j).getInt("height");

                if (deviceWidth > slotWidth && deviceHeight > slotHeight) {
                    SlotSize newSlot = new SlotSize();
                    newSlot.setWidth(slotWidth);
                    newSlot.setHeight(slotHeight);
                    sizeList.add(newSlot);
                }

            }

            smartphoneSizes.put(smartphoneSizeIdentifier, sizeList);
        }

    }

    /**
     * Returns the stored list itself, so a caller that changes it changes the registry. Returns
     * null when the slot has no entry for the current device type.
     */
    ArrayList<SlotSize> getSizes(Context context, String slotIdentifier) {
        if (DeviceUtils.isSmartphone(context)) {
            if (smartphoneSizes.containsKey(slotIdentifier))
                return smartphoneSizes.get(slotIdentifier);
            else
                return null;
        } else {
            if (tabletSizes.containsKey(slotIdentifier))
                return tabletSizes.get(slotIdentifier);
            else
                return null;
        }
    }

}
