package com.belnodex.platform.model.dto.structure.page;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Represents the content of the Page: its remote address (url, or params for a page built from
 * parameters), and the local file it is stored under (path, or name for a precompiled page).
 */
public class PageContentDto extends BaseDto implements Serializable {

    /**
     * All four attributes are optional. Any that is absent from the XML stays null, so callers
     * check each getter.
     */
    @Attribute(name = "url", required = false)
    private String url;

    @Attribute(name = "path", required = false)
    private String path;

    @Attribute(name = "name", required = false)
    private String name;

    @Attribute(name = "params", required = false)
    private String params;

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }
}
