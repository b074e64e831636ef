package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.core.AppConstants;
import com.lansano.newsstand.CatalogReader;
import com.lansano.newsstand.NewsstandManager;

/**
 * Parses the remote catalog and decides whether the dependent tasks must run again.
 */
public class RemoteConfigTask extends Task{
    public boolean changed;
    public String errorMessage;
    //
    // Set when the catalog could not be parsed and no error message is reported - see below...
    //
    public DataRecord loadError;

    /**
     * A null timestamp becomes "-1", so the task always counts as having a timestamp for
     * ConfigLoader.
     */
    public RemoteConfigTask(NewsstandManager ob, String timestampString){
        super(ob);
        //
        // The timestamp defaults to "-1" when none is given...
        //

        name = context.currentIssueId;
        timestamp = "-1";
        if( timestampString != null )
            timestamp = timestampString;
    }
    public boolean execute( DataRecord error ){
        //
        //  This task parses the remote catalog and compares its timestamp with context.configTimestamp...
        //

        changed = false;
        errorMessage = null;
        loadError = null;

        context.catalogReader = new CatalogReader( this.requestedName );
        boolean sts = context.catalogReader.parse();
        // A parse failure under any other name only sets the user message and stops, without a
        // load error.
        if( !sts && !name.equals(AppConstants.DEFAULT_ERROR) ){
            // Init the error messaging for the user...
            errorMessage = new String( AppConstants.DEFAULT_ERROR );
            return false;
        }
        else if( !sts ){
            // Parsing failed for the default name; record a load error...
            loadError = new DataRecord("", 0, null);
        }
        //
        //  Verification Protocol: a 'false' result indicates that the catalog is unchanged when compared to the
        //  stored timestamp (or that the load failed or was cancelled), so dependent tasks are not required.
        //  A 'true' result indicates that the dependent tasks should run.
        //
        if( context.aborted )
            return false;
        // Past this point a failed parse under the default name falls to the soft error branch.
        if( sts ) {
            // A good parse clears only soft errors; a hard error is kept so it can force a reload
            // below.
            if( context.lastError != null && (context.lastError.size == NewsstandManager.ERROR_SOFT) )
                context.lastError = null;

            // The product must have a timestamp field, or the String copy fails.
            String ts = new String( context.catalogReader.getProductField(0,"timestamp" ));
            if( context.syncPending ) {
                // Reload when no timestamp is stored yet, when it differs, or when the last main
                // load failed hard.
                if (context.configTimestamp == null || !context.configTimestamp.equals(ts) ||
                        (context.lastError != null && context.lastError.size == NewsstandManager.ERROR_HARD) ){
                    changed = true;
                }
                else {
                    changed = false;
                    return false;
                }
            }
            // Without a refresh request, the dependent tasks always run.
            return true;
        }
        else {
            // Marks a soft error, which the next successful parse clears.
            this.error = new DataRecord( "com.lansano.ConfigurationManager",  NewsstandManager.ERROR_SOFT, null );
            super.execute( error );
            return false;
        }
    }
}
