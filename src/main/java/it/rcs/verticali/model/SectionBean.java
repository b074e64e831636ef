/*
 * Mutable holder for three strings, primary, secondary and tertiary, each null until its setter is
 * called; no method ties them together or checks them.
 */
package it.rcs.verticali.model;

public class SectionBean extends BaseBean {

    private String primary;
    private String secondary;
    private String tertiary;

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public void setTertiary(String tertiary) {
        this.tertiary = tertiary;
    }
}
