/*
 * Locates and loads the main configuration file. The constructor takes the name and timestamp from
 * the first catalog product. execute builds an IssueCatalog from the file that sits beside the
 * requested url. Before replacing the catalog, it keeps the cover tile of the first issue when a
 * sync is pending. After a successful load it clears a hard error, may record the config
 * timestamp, and supplies a default fallback. A failed load stores a hard error record and returns
 * false.
 */
package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;
import com.lansano.core.AppConstants;
import com.lansano.newsstand.IssueCatalog;
import com.lansano.newsstand.IssueEntry;
import com.lansano.newsstand.NewsstandManager;

public class MainConfigTask extends Task{

    /**
     * When this is true, name becomes PathUtil.qualifyName of the name without its extension and
     * the "compress" value, while mainConfigName keeps the plain catalog name.
     */
    public boolean compressed = false;

    public MainConfigTask(NewsstandManager ob){
        super(ob);
        //
        //  This task is responsible for the retrieval and parsing of the main configuration file.  The catalog
        //  reader is used to determine the location and timestamp of the configuration file.  Once loaded, the
        //  IssueCatalog is created and contains the list of IssueEntry records from the configuration.
        //
        name = context.catalogReader.getProductField(0, "name");
        timestamp = context.catalogReader.getProductField(0, "timestamp");
        String compress = context.catalogReader.getProductField(0, "compress");
        if(  compress != null && !compress.equals("") ) {
            compressed = true;
            name = PathUtil.qualifyName(PathUtil.removeExtension(name), compress );
        }
        context.mainConfigName = new String(context.catalogReader.getProductField(0,"name"));
    }
    public boolean execute( DataRecord error ){
        //
        // Load the main configuration file into an issue catalog...
        //
        if( context.issueCatalog != null && context.syncPending &&
                context.issueCatalog.issues != null && context.issueCatalog.issues.size() > 0 ) {

            // This read must happen before the catalog is replaced below, because the previous
            // catalog is lost after that.
            String coverTile = (String)context.issueCatalog.issues.get( 0 ).attributes.get(IssueEntry.ATTRIBUTE_KEY);
            if( coverTile != null )
                context.coverName = new String( coverTile );
        }
        String configFileName = new String( context.catalogReader.getProductField( 0,"name"));
        // The configuration file is resolved against the parent path of the requested url, not
        // against the working directory.
        String issueFullPath =  PathUtil.joinPaths( PathUtil.getParentPath( this.requestedName ), configFileName ) ;
        context.issueCatalog = new IssueCatalog( issueFullPath );

        if( context.issueCatalog.load()) {

            // Only hard errors are cleared here; soft errors are left untouched.
            if( context.lastError != null && context.lastError.size == NewsstandManager.ERROR_HARD )
                context.lastError = null;

            String timestampString = context.catalogReader.getProductField(0, "timestamp");
            if( error == null ){
                String timestamp = context.issueCatalog.lastTimestamp;
                // For a catalog timestamp of 100 and a file lastTimestamp of 120, "100" is
                // recorded; for 130 it is not. Both values must be numeric, or parseLong throws.
                if(Long.parseLong(timestampString) <= Long.parseLong(timestamp)){
                    context.configTimestamp = new String( timestampString );
                }
            }
            if( context.issueCatalog.fallback == null )
                context.issueCatalog.fallback = AppConstants.DEFAULT_FALLBACK;

            return true;
        }
        else {
            // The error field, not the parameter, carries the failure; ConfigLoader passes
            // task.error to its listener.
            this.error = new DataRecord("com.lansano.ConfigurationManager", NewsstandManager.ERROR_HARD, null );
            super.execute( error );
            return false;
        }
    }
}
