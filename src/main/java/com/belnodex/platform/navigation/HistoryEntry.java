package com.belnodex.platform.navigation;

/**
 * Classe che rappresenta la voce o entità di storia che viene salvata per ogni pagina visitata.
 */
public class HistoryEntry implements Cloneable{

    /**
     * Posizione attuale dello scrollView
     */
    private int scrollY;

    /**
     * Flag per sapere se la pagina resta visibile
     */
    private boolean visible;

    /**
     * Label associata alla pagina visitata
     */
    private String label;

    /**
     * Posizione all'interno dello stack
     */
    private int count;

    /**
     * Posizione estesa
     */
    private int position;

    /**
     * Numero sequenziale di entita di storia che viene attribuito in modo univoco.
     */
    private int sequence;

    /**
     * Url della pagina visitata
     */
    private String url;

    /**
     * Nome della pagina visitata
     */
    private String name;

    /**
     * Titolo della pagina visitata
     */
    private String title;

    /**
     * Descrizione della pagina
     */
    private String description;

    /**
     * Set only through setHidden; findVisible skips entries where this is true, and it is separate
     * from the visible flag.
     */
    private boolean hidden;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to copy(), so clone() and NavigationHistory.pushRenamed produce the same
        // shallow copy.
        return copy();
    }

    /**
     * Fields keep Java defaults: numbers 0, flags false, strings null. NavigationHistory.pushNew
     * sets only the sequence afterwards.
     */
    public HistoryEntry(){}

    /**
     * Costruttore
     *
     * @param sequence
     * @param url
     * @param name
     * @param title
     * @param description
     */
    @Deprecated
    public HistoryEntry(int sequence, String url, String name, String title,
                        String description) {
        super();
        this.sequence = sequence;
        this.url = url;
        this.name = name;
        this.title = title;
        this.description = description;
    }

    /**
     * Restituisce la posizione dell'entita di storia
     *
     * @return
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Imposta la posizione dell'entita di storia
     *
     * @param sequence
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Restituisce l'url della pagina visitata
     *
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * Imposta l'url della pagina visitata
     *
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Restituisce il nome della pagina visitata
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Imposta il nome della pagina visitata
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Restituisce il titolo della pagina visitata
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Imposta il titolo della pagina visitata
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Setta la descrizione
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copia della history entry
     *
     * @return
     * @throws CloneNotSupportedException
     */
    protected HistoryEntry copy() throws CloneNotSupportedException {
        // A shallow field-by-field copy from Object.clone; it succeeds because this class
        // implements Cloneable. Strings are shared, which is harmless because they are immutable.
        return (HistoryEntry) super.clone();
    }

    /**
     * Restituisce la posizione attuale dello scolling
     *
     * @return
     */
    public int getScrollY() {
        return this.scrollY;
    }

    /**
     * Setta la posizione attuale dello scolling
     *
     * @param scrollY the scrollY to set
     */
    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    /**
     * status della pagina visibile o meno
     *
     * @return
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Imposto visibile o meno
     *
     * @param visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Label
     *
     * @return
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Imposto label
     *
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Imposto il conteggio delle pagine
     *
     * @param count
     */
    public void setCount(int count) {
        // count has no getter in this class, so it is written here and never read back within it.
        this.count = count;
    }

    /**
     * Restituisce la posizione che consiste in esteso
     *
     * @return the position
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * Imposta la posizione estesa attuale. Questo valore descrive una corrispondenza tra la posizione dello stack nella
     * data dell'array
     *
     * @param position the position to set
     */
    public void setPosition(int position) {
        // No range check is made; any int is stored as given.
        this.position = position;
    }

    /**
     * Imposto hidden
     *
     * @param hidden
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Hidden
     *
     * @return
     */
    public boolean isHidden() {
        return this.hidden;
    }
}
