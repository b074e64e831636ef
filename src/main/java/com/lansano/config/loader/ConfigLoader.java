/*
 * Runs configuration tasks in the order they were registered. load maps the file name of a url to
 * a registered task, executes that task with the given record, and then walks forward through
 * later tasks to announce the next one that has both a name and a timestamp. The listener decides
 * whether to continue after each step and is told through onTaskReady which task is ready next.
 */
package com.lansano.config.loader;

import com.lansano.config.loader.tasks.Task;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class ConfigLoader {
    public ConfigLoader.Listener listener = null;
    public interface Listener {
         boolean onTaskFailed( DataRecord error, Task t );
         void onTaskReady( String taskName, String timestamp );
    }

    ArrayList<Task> tasks = new ArrayList<>();
    Hashtable tasksByName = new Hashtable();

    public void addTask(Task t){
        // The index equals the task's position in tasks; load uses it to resume its scan just
        // after that task.
        t.index = tasks.size();
        tasks.add(t);

        // An unnamed task keeps its place in the order but cannot be started by load. A duplicate
        // name replaces the earlier task in the lookup.
        if( t.name != null)
            tasksByName.put( t.name, t);
    }

    // Returns true whenever a task is registered under the file name of the url.
    public boolean load( String url, DataRecord data ){

        boolean sts = false;
        boolean progress = false;
        String taskName = PathUtil.getFileName( url );

        Task task = (Task)tasksByName.get( taskName );
        if( task != null ) {

            task.requestedName = new String( url );
            sts = task.execute(data);

            // When a listener is set, its answer replaces the result of execute; without a
            // listener, the result of execute decides.
            if(listener != null )
                sts = listener.onTaskFailed( task.error, task );

            if( sts ) {
                int i = task.index + 1;
                // For tasks A(0), B(1, no timestamp) and C(2), loading A reports B as failed. If
                // the listener returns true, C is announced and the scan stops. Without a
                // listener, progress is never set, so the scan runs to the end.
                while( sts && !progress && i < tasks.size() ) {
                    task = (Task) tasks.get(i);
                    if (task.name == null || task.timestamp == null) {
                        if (listener != null)
                            sts = listener.onTaskFailed( new DataRecord("com.lansano.ParseConfOperationsManager", -1, null), task);
                        // Moves the scan past the skipped task.
                        i = task.index + 1;
                    } else {
                        if (listener != null) {
                            listener.onTaskReady(task.name, task.timestamp);
                            progress = true;
                        }
                        i = task.index + 1;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
