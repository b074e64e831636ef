/*
 * An entry from the catalog, either a group or a product, holding its XML attributes in a
 * hashtable plus the items parsed beneath a product. Entries are ordered by their integer
 * "position" attribute. Comparing a group also sorts its "groupProducts" list once, and the sorted
 * flag records that this was done. isMagazine reads the static CatalogLoader.groupsByName table,
 * so a catalog load must have filled that table first.
 */
package com.lansano.config.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class CatalogEntry implements Comparable {
    public Hashtable attributes;
    public boolean isGroup = false;
    public boolean isMainProduct = false;
    public ArrayList items = new ArrayList();
    public Hashtable itemsByType = new Hashtable();
    public boolean sorted = false;

    public int compareTo( Object o ){
        return comparePosition( (CatalogEntry)o );
    }

    public int comparePosition( CatalogEntry o ){
        String p1 = (String)attributes.get("position");
        String p2 = (String)o.attributes.get("position");
        // Positions are compared as numbers, so "3" sorts before "10", which a string comparison
        // would reverse. A missing or non-numeric position makes parseInt throw
        // NumberFormatException.
        Integer n1 = new Integer( Integer.parseInt( p1 ));
        Integer n2 = new Integer( Integer.parseInt( p2 ));

        // The products inside a group, on either side of the comparison, are sorted on its first
        // comparison only, and the sorted flag keeps it from being repeated.
        sortGroupProducts();
        o.sortGroupProducts();
        return n1.compareTo(n2);
    }

    private void sortGroupProducts(){
        if( isGroup && !sorted ) {
            ArrayList groupProducts = (ArrayList) attributes.get("groupProducts");
            if( groupProducts != null ) {
                // Products inside a group are ordered by their own position through compareTo;
                // they are not groups, so comparing them sorts nothing further.
                Collections.sort(groupProducts);
                sorted = true;
            }
        }
    }

    public boolean isMagazine(){
        boolean isMag = false;
        String name = (String)attributes.get("group");
        if( name != null && !name.equals("")) {
            // The result is true only when the group named by this entry exists, is a group, and
            // has the name "MAGAZINE" exactly; a missing or empty "group" attribute gives false.
            CatalogEntry ob = (CatalogEntry) CatalogLoader.groupsByName.get(name);
            if (ob != null && ob.isGroup) {
                String groupName = (String) ob.attributes.get("name");
                if (groupName != null && groupName.equals("MAGAZINE"))
                    isMag = true;
            }
        }
        return isMag;
    }
}
