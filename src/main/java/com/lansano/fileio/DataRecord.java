/*
 * Groups a label, an integer size and a raw Hashtable in public fields assigned as given.
 */
package com.lansano.fileio;

import java.util.Hashtable;

public class DataRecord {
    public String label;
    public int size;
    public Hashtable table;

    public DataRecord(String label, int size, Hashtable table) {
        this.label = label;
        this.size = size;
        this.table = table;
    }
}
