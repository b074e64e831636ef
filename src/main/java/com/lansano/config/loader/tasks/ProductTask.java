package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.newsstand.NewsstandManager;

/**
 * Publishes the product name, and when requested selects that product in the current issue
 * catalog.
 */
public class ProductTask extends Task{
    public ProductTask(NewsstandManager ob){
        super(ob);
        //
        //  This task is responsible for selecting the product based on the parse of the issue catalog.  The product
        //  name is kept in the NewsstandManager.productName member.
        //
        context.productName = (String)context.catalogReader.prodExtra.get("name");
        // The product name may be absent without error, since it is read without copying, unlike
        // the other tasks.
        if( context.productName != null ) {
            String catalogTimestamp = (String)context.catalogReader.prodExtra.get("timestamp");
            name = new String(context.productName);
            timestamp = catalogTimestamp != null ? new String(catalogTimestamp) : null;
        }
    }
    public boolean execute( DataRecord error ){
        //
        //  Perform the selection of the overall product by the requested name...
        //
        if( context.issueCatalog != null){
            // The requested url is passed as the product to select.
            context.issueCatalog.load( this.requestedName);
            return true;
        }
        else {
            super.execute(error);
            return false;
        }

    }
}
