/*
 * XML root holding subscription elements directly, without a wrapper, mapped to Subscription
 * objects; unknown content is ignored.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="root", strict = false)
public class Subscriptions extends BaseDto implements Serializable {

    @ElementList(entry = "subscription", name = "subscription", inline = true, type = Subscription.class, required = false)
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

}
