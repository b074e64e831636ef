/*
 * Keeps rendered page tiles in two priority queues ordered by each tile's getRotation value, plus
 * a short list of up to ten recent tiles. add trims before inserting, and trim recycles bitmaps
 * from the previous queue before touching the current one. retire moves every current tile into
 * the previous queue. reuseTile can move a matching previous tile back into the current queue.
 * releaseQueues and releaseAll recycle bitmaps and empty the collections.
 */
package com.lansano.pdf.view;

import android.graphics.RectF;

import com.lansano.pdf.tile.PdfTile;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Vector;

/**
 * Cache per le tile bitmap
 */
public class BitmapCache {

    /**
     * Tiles of the present pass; AgeComparator makes poll return the tile with the smallest
     * getRotation value.
     */
    private PriorityQueue<PdfTile> currentTiles;
    /**
     * Tiles moved here by retire; trim recycles these first, and reuseTile may promote them back
     * to currentTiles.
     */
    private PriorityQueue<PdfTile> previousTiles;
    /**
     * First-in first-out list filled by keepRecent; index 0 is the oldest tile.
     */
    private Vector<PdfTile>        recycledTiles;
    private int                      capacity;

    public BitmapCache(int capacity) {

        currentTiles = new PriorityQueue<PdfTile>(capacity, new AgeComparator());
        previousTiles = new PriorityQueue<PdfTile>(capacity, new AgeComparator());
        recycledTiles = new Vector<PdfTile>();
        this.capacity = capacity;
    }

    /**
     * Aggiungi tile alla cache
     */
    public void add(PdfTile tile) {

        // Trimming first leaves the two queues below capacity whenever either holds a tile, so
        // with capacity of at least 1 the total after the offer is at most capacity.
        trim();
        currentTiles.offer(tile);
    }

    /**
     * Ritira queste tile
     */
    public void retire() {

        previousTiles.addAll(currentTiles);
        currentTiles.clear();
    }

    /**
     * Rifinisci la cache, riciclando tile vecchie
     */
    private void trim() {

        // Example: capacity 4, two current and three previous tiles: 5 >= 4 polls one, 4 >= 4
        // polls another, 3 stops, so there is room for one more tile.
        while ((currentTiles.size() + previousTiles.size() >= capacity) && !previousTiles.isEmpty()) {

            previousTiles.poll().getBitmap().recycle();
        }

        while ((currentTiles.size() + previousTiles.size() >= capacity) && !currentTiles.isEmpty()) {

            currentTiles.poll().getBitmap().recycle();
        }
    }

    /**
     * Memorizza la riserva per le tile utilizzate piu' di recente
     */
    public void keepRecent(PdfTile tile) {

        // Rimuovi le tile dalla riserva per fare spazio

        if (recycledTiles.size() >= 10) {

            // Keeps the list at ten entries at most; the oldest tile's bitmap is recycled before
            // it is dropped.
            recycledTiles.remove(0).getBitmap().recycle();
        }

        recycledTiles.add(tile);
    }

    /**
     * Tenta di riutilizzare una tile precedente
     */
    public boolean reuseTile(int page, float x, float y, RectF tileSize, int tilePid) {

        // Probe tile with no bitmap; whether a cached tile matches is decided by PdfTile.equals
        // against this probe.
        PdfTile tile = new PdfTile(page, null, (int) x, (int) y, tileSize, false, 0);
        PdfTile previous = find(previousTiles, tile);

        if (previous != null) {

            // Removed before setRotation changes its ordering key, because changing the key of an
            // element still inside a PriorityQueue would break the heap order.
            previousTiles.remove(previous);

            previous.setRotation(tilePid);
            currentTiles.offer(previous);
            return true;
        }
        else {

            // A tile already in the current queue counts as reused and is left unchanged.
            if (find(currentTiles, tile) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Controlla se la tile e' tra quelle recenti
     */
    public boolean hasRecent(int page, float x, float y, RectF tileSize) {

        PdfTile tile = new PdfTile(page, null, (int) x, (int) y, tileSize, true, 0);

        for (PdfTile oldTile : recycledTiles) {

            if (oldTile.equals(tile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Trova una tile corrisponde alle coordinate
     */
    private PdfTile find(PriorityQueue<PdfTile> vector, PdfTile tile) {

        for (PdfTile vectorItem : vector) {

            if (vectorItem.equals(tile)) {
                return vectorItem;
            }
        }

        return null;
    }

    /**
     * Return tutte le tile
     */
    public Vector<PdfTile> getAll() {

        // Previous tiles come first, then current ones; within each group the order is the queue's
        // iteration order, which is not sorted.
        Vector<PdfTile> all = new Vector<PdfTile>(previousTiles);
        all.addAll(currentTiles);

        return all;
    }

    /**
     * Return la riserva delle tile recenti
     */
    public Vector<PdfTile> getRecent() {

        // Returns the live list, so changes made by the caller change the cache's recent tiles.
        return recycledTiles;
    }

    /**
     * Rilascia la cache
     */
    public void releaseAll() {

        for (PdfTile tile : previousTiles) {
            tile.getBitmap().recycle();
        }

        for (PdfTile tile : currentTiles) {
            tile.getBitmap().recycle();
        }

        for (PdfTile tile : recycledTiles) {
            tile.getBitmap().recycle();
        }

        previousTiles.clear();
        currentTiles.clear();
        recycledTiles.clear();
    }

    /**
     * Same as releaseAll, except that the recent tiles and their bitmaps are kept.
     */
    public void releaseQueues() {

        for (PdfTile tile : previousTiles) {
            tile.getBitmap().recycle();
        }

        for (PdfTile tile : currentTiles) {
            tile.getBitmap().recycle();
        }

        previousTiles.clear();
        currentTiles.clear();
    }

    /**
     * Comparatore
     */
    class AgeComparator implements Comparator<PdfTile> {

        @Override
        public int compare(PdfTile lhs, PdfTile rhs) {

            return compareAge(lhs, rhs);
        }

        /**
         * Return 0 se uguali, 1 se lhs e' maggiore, altrimenti -1
         */
        public int compareAge(PdfTile lhs, PdfTile rhs) {

            // Equal values compare as 0, so tiles with the same value leave the queues in no set
            // order.
            if (lhs.getRotation() == rhs.getRotation()) {
                return 0;
            }

            return (lhs.getRotation() > rhs.getRotation()) ? 1 : -1;
        }
    }
}
