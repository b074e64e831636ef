/*
 * XML element named Enrichment, read by Simple XML, whose required Url attribute fills url; getUrl
 * returns it unchanged.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Enrichment")
public class Enrichment extends BaseDto {

    @Attribute(name = "Url")
    private String url;

    public String getUrl() {
        return url;
    }
}
