/*
 * Holds one document's type, name, url and raw attribute map, and derives values from them: a url
 * where an empty string reads as null, an RGB color parsed from the color attribute, and an image
 * file name built from the path attribute.
 */
package com.lansano.newsstand;

import com.lansano.fileio.PathUtil;
import com.lansano.fileio.TextFileUtil;

import java.util.Map;

public class ItemAttributes {

    public String type;
    public String name;
    public String url;
    public Map<String, String> attributes;
    /** Prefix and decoded id (the PDF password) of the issue document the file belongs to. */
    public String prefix;
    public String password;

    public String getUrl() {
        if (url != null && url.equals("")) return null;
        return url;
    }

    public String getColor() {
        return attributes.get("color");
    }

    /**
     * Parses "r,g,b", so "255,128,0" gives {255, 128, 0}. Any other count of parts gives null. A
     * part that is not a plain integer, such as " 128", makes Integer.valueOf throw.
     */
    public int[] getColorRgb() {
        String scolor = getColor();
        if (scolor != null) {
            String[] components = scolor.split(",");
            if (components.length == 3) {
                int[] color = new int[3];
                color[0] = Integer.valueOf(components[0]);
                color[1] = Integer.valueOf(components[1]);
                color[2] = Integer.valueOf(components[2]);
                return color;
            }
        }
        return null;
    }
    /**
     * Passes the path attribute through PathUtil.removeExtension and TextFileUtil.concat, then
     * qualifies the result with "jpg".
     */
    public String getImageFileName() {
        String path = TextFileUtil.concat("", PathUtil.removeExtension(attributes.get("path")));
        return PathUtil.qualifyName(path, "jpg");
    }

}
