package com.belnodex.platform.navigation;

import com.belnodex.platform.logging.Logger;

import java.util.Stack;

/**
 * Classe che gestisce le History delle pagine visitate
 */
public class NavigationHistory {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NavigationHistory instance;

    /**
     * Static monitor that guards only the creation of the instance, not the stack operations.
     */
    private static Object lock = new Object();

    /**
     * Stack che contiene le navigazioni effettuate
     */
    private Stack<HistoryEntry> entries;


    /**
     * Costruttore
     */
    private NavigationHistory() {
        entries = new Stack<HistoryEntry>();
    }

    /**
     * Double-checked locking without volatile on instance. The stack itself is not guarded here,
     * so concurrent callers share one unsynchronized history.
     */
    public static NavigationHistory getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NavigationHistory();
                }
            }
        }
        return instance;
    }

    /**
     * Clear
     */
    public void clear() {
        entries.clear();
    }


    /**
     * Legge l'ultima entita di storia inserita
     *
     * @return
     */
    public HistoryEntry peek() {
        HistoryEntry e = null;
        if (hasEntries()) {
            e = entries.peek();
        }
        return e;
    }


    /**
     * Restituisce vero se c'e' almeno una pagina nello stack
     *
     * @return
     */
    public boolean hasEntries() {
        return entries.size() > 0;
    }


    /**
     * Scarta l'entita di storia collegata all'ultima pagina visitata.
     */
    public void discard() {
        // Unlike pop(), this throws EmptyStackException when the history is empty.
        entries.pop();
    }

    /**
     * Crea una copia della history entry esistente con un titolo nuovo
     *
     * @param newTitle
     */
    public void pushRenamed(String newTitle) {
        // On an empty history it does nothing. Otherwise the copy keeps the top entry's sequence,
        // so two entries then share one sequence number.
        if (hasEntries()) {
            HistoryEntry lastEntry = entries.peek();
            try {
                HistoryEntry newEntry = lastEntry.copy();
                newEntry.setTitle(newTitle);
                entries.push(newEntry);
            } catch (CloneNotSupportedException e) {
                Logger.error("TAG_ERROR", e);
            }
        }
    }

    /**
     * Legge l'ultima entita di storia inserita rimuovendo del tutto dalla lista
     *
     * @return
     */
    public HistoryEntry pop() {
        if (entries.size() > 0) {
            return entries.pop();
        } else {
            return null;
        }
    }

    /**
     * Crea e la inserisce e ne restituisce la nuova
     *
     * @return
     */
    public HistoryEntry pushNew() {
        int lastSequence;
        if (entries.size() > 0) {
            // A new sequence is the top entry's sequence plus one. Example: top 4 gives 5, and an
            // empty stack gives 1. After pops, numbers may be reused.
            lastSequence = entries.peek().getSequence();
        } else {
            lastSequence = 0;
        }
        lastSequence++;

        HistoryEntry historyEntry = new HistoryEntry();
        historyEntry.setSequence(lastSequence);
        entries.push(historyEntry);
        return historyEntry;
    }

    /**
     * Inserisce una pagina alla storia
     *
     * @param url
     * @param name
     * @param title
     * @param description
     * @return
     */
    @Deprecated
    public int pushEntry(String url, String name, String title, String description) {
        int lastSequence;
        if (entries.size() > 0) {
            lastSequence = entries.peek().getSequence();
        } else {
            lastSequence = 0;
        }
        lastSequence++;
        HistoryEntry historyEntry = new HistoryEntry(lastSequence, url, name, title, description);
        entries.push(historyEntry);
        return historyEntry.getSequence();
    }

    /**
     * Rimuove tutte le pagine rimanendo solo con la prima entrata the root.
     *
     * @return root entry
     */
    public HistoryEntry popToRoot() {
        // Pops until at most one entry is left. Example: a size of 5 pops 4 times.
        for (int i = entries.size(); i > 1; i--) {
            entries.pop();
        }
        // The size is 0 only when the history started empty, and null is then returned.
        if (entries.size() == 1) {
            return entries.peek();
        } else {
            return null;
        }
    }

    /**
     * Restituisce l'entita di storia cercando dall'alto verso in basso e rimuovendo via via fino a trovare il nome
     * cercato.
     *
     * @param name
     * @return
     */
    public HistoryEntry popUntil(String name) {
        // Each non-matching top is popped before moving on, so on a miss the whole history is
        // emptied. A null name on any entry throws NullPointerException.
        for (int i = (entries.size() - 1); i >= 0; i--) {
            if (entries.get(i).getName().equalsIgnoreCase(name)) {
                // The match is left on the stack, not popped.
                return entries.get(i);
            }
            entries.pop();
        }
        return null;
    }

    /**
     * Cerca la prima history entry visibile partendo dall'ultima
     *
     * @return
     */
    public HistoryEntry findVisible() {
        // Walks from the top down and returns the first entry that is not hidden, or null when all
        // are hidden or the stack is empty.
        for (int i = (entries.size() - 1); i >= 0; i--) {
            HistoryEntry historyEntry = entries.get(i);
            if (!historyEntry.isHidden()) {
                return historyEntry;
            }
        }
        return null;
    }
}
