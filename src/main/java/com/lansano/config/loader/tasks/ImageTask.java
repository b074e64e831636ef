package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.NewsstandManager;

public class ImageTask extends Task{
    public ImageTask(NewsstandManager ob){
        super(ob);
        //
        //  This task notes the name and timestamp of the image configuration file, using the "@2x" variant
        //  of the file name when enabled.
        //
        context.imageName = (String)context.catalogReader.icons.get("name");
        if( context.imageName != null ){
            String catalogTimestamp = (String)context.catalogReader.icons.get("timestamp");
            if( DateUtils.isEnabled() ) {
                String extension = PathUtil.getFileExtension( context.imageName );
                context.imageName = PathUtil.removeExtension( context.imageName );
                context.imageName = String.format("%s@2x.%s", context.imageName, extension );
            }
            name = new String(context.imageName);
            timestamp = catalogTimestamp != null ? new String(catalogTimestamp) : null;
        }
    }
    public boolean execute( DataRecord error ){
        //
        //  Record the image base name from the requested name...
        //
        context.imageBaseName = PathUtil.removeExtension( this.requestedName );
        return true;
    }
}
