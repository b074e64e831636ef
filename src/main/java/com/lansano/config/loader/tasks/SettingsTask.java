package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.newsstand.IssueCatalog;
import com.lansano.newsstand.NewsstandManager;

/**
 * Publishes the settings file name and timestamp, and loads it into an IssueCatalog when
 * requested.
 */
public class SettingsTask extends Task{
    public SettingsTask(NewsstandManager ob){
        super(ob);
        //
        // This task notes the name and timestamp of the settings file; empty values are treated as missing.
        //
        context.settingsName = (String)context.catalogReader.demo.get( "name");
        if( context.settingsName != null ) {
            String catalogTimestamp = (String)context.catalogReader.demo.get("timestamp");
            name = new String(context.settingsName);
            timestamp = catalogTimestamp != null ? new String(catalogTimestamp) : null;

            // An empty string becomes null here, so ConfigLoader treats a blank settings entry as
            // not ready.
            name = name != null && !name.equals("") ? name : null;
            timestamp = timestamp != null && !timestamp.equals("") ? timestamp : null;

        }
    }
    /**
     * The requested url, not the catalog name, is the path that gets loaded.
     */
    public boolean execute( DataRecord error ){
        //
        //  Perform the load of the settings catalog...
        //
        context.settingsCatalog = new IssueCatalog( this.requestedName );
        // Returns true whatever the result of load.
        context.settingsCatalog.load();
        return true;
    }
}
