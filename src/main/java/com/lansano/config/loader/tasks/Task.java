/*
 * The base type for configuration steps run by ConfigLoader. Each task holds the name and
 * timestamp used to schedule it, the url set before execute, its index in the loader, a
 * NewsstandManager context that tasks read and write, and an error record for the listener. The
 * base execute does nothing and returns true.
 */
package com.lansano.config.loader.tasks;

import com.lansano.fileio.DataRecord;
import com.lansano.newsstand.NewsstandManager;

import java.util.ArrayList;

public class Task{
    /**
     * Set by ConfigLoader.addTask to the task's position in the run order.
     */
    public int index;
    public String name;
    public String timestamp;
    public DataRecord error = null;
    /**
     * Set by ConfigLoader.load to the url just before execute runs.
     */
    public String requestedName;
    public NewsstandManager context;
    public ArrayList children;

    public Task( NewsstandManager ob){
        context = ob;
        children = new ArrayList();
    }

    public boolean execute( DataRecord error ){
        return true;
    }
}
