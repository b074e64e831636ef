/*
 * Holds the display options of a view: a title plus boolean flags, all false until set. The nested
 * Builder fills an instance by calling its setters, including the protected ones that code outside
 * this package and its subclasses cannot reach. Each of the Builder's with methods returns the
 * Builder itself for chaining.
 */
package com.belnodex.platform.conf;

public class ViewConfig {

    private String title;
    private boolean visible;
    private boolean collapsible;
    private boolean animated;
    private boolean showHeader;
    private boolean showFooter;
    private boolean clipped;
    private boolean scrollable;
    private boolean cancelable;
    private boolean tappable;
    private boolean dimmed;
    private boolean modal;

    /**
     * This setter and the others up to setClipped are protected, so code outside the package sets
     * these values through the Builder.
     */
    protected void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    protected void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    protected void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    protected void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public boolean isShowFooter() {
        return showFooter;
    }

    protected void setClipped(boolean value) {
        clipped = value;
    }

    public boolean isClipped() {
        return clipped;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isTappable() {
        return tappable;
    }

    public void setTappable(boolean tappable) {
        this.tappable = tappable;
    }

    public boolean isModal() {
        return modal;
    }

    /**
     * modal has no Builder method; it can only be set on an already built object.
     */
    public void setModal(boolean value) {
        modal = value;
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    /**
     * Wraps the one ViewConfig created in its constructor and changes it in place.
     */
    public static class Builder {

        private ViewConfig config;

        public Builder() {
            config = new ViewConfig();
        }

        /**
         * Returns the builder's own instance rather than a copy, so calling build twice gives the
         * same object, and later with calls still change configs already built.
         */
        public ViewConfig build() {
            return config;
        }

        public Builder withTitle(String value) {
            config.setTitle(value);
            return this;
        }

        public Builder withVisible(boolean value) {
            config.setVisible(value);
            return this;
        }

        public Builder withAnimated(boolean value) {
            config.setAnimated(value);
            return this;
        }

        public Builder withCollapsible(boolean value) {
            config.setCollapsible(value);
            return this;
        }

        public Builder withShowHeader(boolean value) {
            config.setShowHeader(value);
            return this;
        }

        public Builder withShowFooter(boolean value) {
            config.setShowFooter(value);
            return this;
        }

        public Builder withClipped(boolean value) {
            config.setClipped(value);
            return this;
        }

        public Builder withScrollable(boolean value) {
            config.setScrollable(value);
            return this;
        }

        public Builder withCancelable(boolean value) {
            config.setCancelable(value);
            return this;
        }

        public Builder withTappable(boolean value) {
            config.setTappable(value);
            return this;
        }

        public Builder withDimmed(boolean value) {
            config.setDimmed(value);
            return this;
        }
    }
}
