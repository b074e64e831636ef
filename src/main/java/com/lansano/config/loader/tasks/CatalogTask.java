package com.lansano.config.loader.tasks;

import com.lansano.config.catalog.CatalogLoader;
import com.lansano.fileio.DataRecord;
import com.lansano.newsstand.NewsstandManager;

/**
 * Publishes the arrangement name for loading, and loads the publication catalog when it is
 * requested.
 */
public class CatalogTask extends Task{
    public CatalogTask(NewsstandManager ob){
        super(ob);
        //
        //  The <arrangement> element containing the name and timestamp of the issue contents is noted.
        //
        context.arrangementName = (String)context.catalogReader.arrangement.get("name");
        // Name and timestamp stay null when the check fails, so ConfigLoader will skip this task.
        if( context.arrangementName != null ) {
            String catalogTimestamp = (String)context.catalogReader.arrangement.get("timestamp");
            name = new String(context.arrangementName);
            timestamp = catalogTimestamp != null ? new String(catalogTimestamp) : null;
        }
    }
    public boolean execute( DataRecord error ){

        //
        //  Perform the load of the publication catalog...
        //

        context.issueName = requestedName;
        // The new loader becomes CatalogLoader.current and resets all of its static tables on
        // load.
        context.catalogLoader = new CatalogLoader(context.issueName);
        context.catalogLoader.listener = null;
        context.catalogLoader.load();

        // Succeeds even if the parse fails, because the load result is not checked.
        return true;
    }
}
