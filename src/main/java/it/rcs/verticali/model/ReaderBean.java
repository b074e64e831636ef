/*
 * Mutable holder for one reader item: date, section, title and link strings plus an integer
 * position, all set and read through plain accessors with no checks.
 */
package it.rcs.verticali.model;

public class ReaderBean extends BaseBean {

    private String date;
    private String section;
    private String title;
    private String link;
    /**
     * Stays 0 until setPosition is called.
     */
    private int position;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        // Prints only date and section, e.g. OpenPlatformReaderBean{date=1, section='news'};
        // title, link and position are left out.
        return "OpenPlatformReaderBean{" +
                "date=" + date +
                ", section='" + section + '\'' +
                '}';
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
