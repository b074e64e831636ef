/*
 * Parses the catalog XML through XmlParser callbacks into static tables that every caller shares:
 * groups and products by name, archive aliases, all items, and a top-level sortableGroups list.
 * onElement receives elements in document order, so a group must come before the products that
 * name it, and an item attaches to the most recently parsed product. load replaces the tables
 * onElement fills and then sorts sortableGroups by position before notifying the listener.
 */
package com.lansano.config.catalog;

import com.lansano.newsstand.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class CatalogLoader implements XmlParser.XmlHandler {

    /**
     * Holds the most recently constructed loader; getAttribute reads the main product from it.
     */
    public static CatalogLoader current;
    public static ArrayList allItems;
    public static ArrayList<CatalogEntry> products;
    public static ArrayList<CatalogEntry> sortableGroups;
    public static Hashtable<String, CatalogEntry>  groupsByName;
    public static Hashtable<String, CatalogEntry>  productsByName;
    public static Hashtable<String, String> aliases;

    static Hashtable unusedLookup;

    public CatalogLoader.LoadCallback listener = null;
    String path;
    public interface LoadCallback {
        public void  onLoaded();
    }
    CatalogEntry mainProduct;

    public CatalogLoader( String fullPath ){
        path = new String( fullPath );
        current = this;
    }

    /**
     * Returns null when there is no loader or no product flagged mainProduct="1". If several
     * products are flagged, the last one parsed is used.
     */
    public static String getAttribute( String name ){
        String value;
        if( current != null && current.mainProduct != null ){
            value = (String)current.mainProduct.attributes.get( name );
        }
        else {
            value = null;
        }
        return value;
    }

    public boolean load(){
        allItems = new ArrayList();
        products = new ArrayList<>();
        groupsByName = new Hashtable<>();
        sortableGroups = new ArrayList<>();
        productsByName = new Hashtable<>();
        aliases = new Hashtable<>();

        XmlParser p = new XmlParser( path );
        p.handler = this;

        // The parse status is only returned; sorting and the callback run even when parsing fails.
        boolean sts = p.parse();

        sortGroups();
        if( listener != null )
            listener.onLoaded();

        return sts;
    }
    
    public void onElement(XmlParser ob, String elementName, String namespace, String qName, Map<String, String> attrs){

        if( elementName.equals("group")){
            String name = (String)attrs.get("name");
            // The attributes are copied so that the group's product list can be stored alongside
            // them.
            Hashtable table = new Hashtable( attrs );
            table.put( "groupProducts", new ArrayList() );
            CatalogEntry g = new CatalogEntry();
            g.isGroup = true;
            g.attributes = table;
            groupsByName.put( name, g );
        }
        else if( elementName.equals("product")){
            String name = (String)attrs.get( "name");
            String group = (String)attrs.get( "group" );
            String isMainProduct = (String)attrs.get( "mainProduct" );
            String alias = (String)attrs.get("archiveAlias");
            CatalogEntry p = new CatalogEntry();
            p.attributes = new Hashtable( attrs );
            if( isMainProduct != null && isMainProduct.equals("1")){
                p.isMainProduct = true;
                mainProduct = p;
            }
            CatalogEntry g = (CatalogEntry) groupsByName.get( group );
            // A product whose group has not been parsed yet, or which has no matching group, is
            // placed at the top level as if it were ungrouped.
            if( g == null )
                sortableGroups.add( p );
            else {
                ArrayList list = (ArrayList) g.attributes.get("groupProducts");
                // A group enters sortableGroups on its first product only, so each group appears
                // once and empty groups never appear.
                if( list.size() == 0 )
                    sortableGroups.add( g );
                list.add( p );
            }
            // A later product with the same name replaces the earlier one here, while the products
            // list keeps both.
            productsByName.put( name, p );

            if(alias != null){
                aliases.put(alias, name);
            }
            products.add( p );
        }
        else if( elementName.equals("item")){
            // Each item belongs to the last product parsed, so at least one product must come
            // before any item.
            CatalogEntry product = (CatalogEntry) products.get( products.size() - 1 );
            String itemType = (String)attrs.get("type");
            Hashtable item = new Hashtable( attrs );
            product.items.add( item );
            // itemsByType keeps only the last item of each type, while items keeps all of them.
            product.itemsByType.put( itemType, item );
            allItems.add(attrs);
        }
    }

    void sortGroups(){
        Collections.sort( sortableGroups );
    }

    public void onEnd( XmlParser ob, String elementName, String namespace, String qName ){
    }
}
