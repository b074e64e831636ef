/*
 * Width and height of one ad size in dp, as read from the JSON; both start at 0.
 */
package it.rcs.verticali.ads;

class SlotSize {
    private int width = 0;
    private int height = 0;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
