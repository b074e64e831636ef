/*
 * Holds the text content of an XML element; getText and toString both return it, and it stays null
 * when no text was read.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

import org.simpleframework.xml.Text;

public class TextValue extends BaseDto implements Serializable {

    @Text(required = false)
    private String text;

    /**
     *
     * @return
     *     The text
     */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

}
