/*
 * A copy-on-write list of one product's editions, tagged with the product name, the folder and a
 * visibility flag parsed from text.
 */
package com.lansano.content;

import java.util.concurrent.CopyOnWriteArrayList;

public class EditionList extends CopyOnWriteArrayList <Edition>{


    private String productName;
    private String folder;
    private boolean visible;

    public EditionList(String name, String folder, String visibility){
        super();
        productName = name;
        this.folder = folder;
        visible = parseVisible(visibility);
    }

    public String getProductName() {   return productName;   }
    public String getFolder() {    return folder;   }

    /**
     * Null or empty text gives false, and so does "0". Any other text, such as "1" or "yes", gives
     * true.
     */
    private boolean parseVisible(String visibility) {
        boolean vis = false;
        try {
            if (visibility == null || visibility.length() == 0) return vis;
            vis = (visibility.compareToIgnoreCase("0") == 0) ? false : true;

        } catch (Throwable tr) {
        }
        return vis;
    }

}
