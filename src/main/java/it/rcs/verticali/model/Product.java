/*
 * Serializable XML-mapped product whose required desc child element supplies the text getDesc
 * returns.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class Product extends BaseDto implements Serializable {

    @Element(name = "desc")
    private String desc;

    public String getDesc() {
        return desc;
    }
}
