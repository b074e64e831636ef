/*
 * Maps an XML root holding repeated key elements, with no wrapper, into TextValue items; unknown
 * content is skipped because strict is false.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="root", strict = false)
public class KeyList extends BaseDto implements Serializable {

    @ElementList(entry = "key", name = "key", inline = true, type = TextValue.class, required = false)
    private List<TextValue> keys = new ArrayList<>();

    public List<TextValue> getKeys() {
        return keys;
    }

    @Override
    public String toString() {
        // Each TextValue prints its own text, so keys a and b give [a, b]; no key elements give
        // [].
        return keys.toString();
    }
}
