/*
 * One subscription read by Simple XML: start and expiration dates as raw strings, an optional
 * access flag, an optional pid and product children listed inline.
 */
package it.rcs.verticali.model;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Subscription extends BaseDto implements Serializable {

    /**
     * Required attribute, so reading fails without it; both dates are kept as unparsed text.
     */
    @Attribute(name = "startDate")
    private String startDate;

    @Attribute(name = "expirationDate")
    private String expirationDate;

    /**
     * A missing attribute leaves false; setCanAccess can overwrite the value after parsing.
     */
    @Attribute(name = "canAccess", required = false)
    private boolean canAccess;

    @Attribute(name = "pid", required = false)
    private String pid;

    /**
     * With no product children the list stays null, not empty.
     */
    @ElementList(entry = "product", name = "product", inline = true, type = Product.class, required = false)
    private List<Product> products;

    public String getStartDate() {
        return startDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isCanAccess() {
        return canAccess;
    }

    public void setCanAccess(boolean canAccess) {
        this.canAccess = canAccess;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public List<Product> getProducts() {
        return products;
    }

}
