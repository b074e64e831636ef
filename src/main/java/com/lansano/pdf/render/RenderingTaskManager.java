/*
 * Runs tile renders on a fixed pool with one thread per processor and a waiting queue bounded at
 * 20. submitRender wraps each request in a RenderRunnable, which fetches the open page from the
 * DecodeService and renders the requested region. The runnable then posts the bitmap as a PdfTile
 * to the view on the fragment's main thread. Before and after rendering it checks the view's
 * cached state, drawing flag and zoom, so tiles for a view that has moved on are dropped. When the
 * queue overflows, unforced waiting renders are discarded in favour of forced ones.
 */
package com.lansano.pdf.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.lansano.pdf.tile.PdfTile;
import com.lansano.pdf.view.PdfView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RenderingTaskManager implements RenderTaskManager {
    ThreadPoolExecutor executor = null;
    private DecodeService service;
    private List<RenderTask> pending;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    public RenderingTaskManager(DecodeService service) {
        // Core and maximum thread counts are equal, so the pool never grows; execute is rejected
        // once every thread is busy and 20 renders are waiting.
        executor = new ThreadPoolExecutor(cpuCount, cpuCount, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(20));
        pending = Collections.synchronizedList(new ArrayList<RenderTask>());
        this.service = service;
    }

    @Override
    public void submitRender(PdfView view,  int page, float offsetX, float offsetY, float zoom, RectF bounds, boolean force, int rotation) {
        RenderTask render = new RenderTask(view, offsetX, offsetY, zoom, bounds, page,force,rotation);
        RenderRunnable runnable = new RenderRunnable(render,service);
        // Submissions after shutdown are only logged and dropped.
        if(!executor.isTerminating() &&!executor.isShutdown() && !executor.isTerminated()) {
            try {
                executor.execute(runnable);
            } catch (RejectedExecutionException full) {
                // The queue is full: the waiting zoom tiles are dropped (forced full-page renders
                // are kept) and the new render gets one more try.
                resumePending();
                try {
                    executor.execute(runnable);
                } catch (RejectedExecutionException stillFull) {
                    Log.d("RenderingTaskManager", "render queue full, tile dropped");
                }
            }
        }
        else{
            Log.d("RenderingTaskManager", "executor.isTerminating()");
        }
    }


    @Override
    public boolean shutdown(boolean immediate) {
        // shutdownNow interrupts running renders, which RenderRunnable detects through
        // Thread.interrupted, and removes the queued ones.
        executor.shutdownNow();

        return false;
    }

    @Override
    public void resumePending() {
        // drain the queue and re-submit only the forced tasks
        Object[] objects = executor.getQueue().toArray();
        executor.getQueue().clear();
        // Entries are cast to RenderRunnable, since submitRender and this method enqueue nothing
        // else; the forced ones re-enter the emptied queue in their old order.
        for (int i = 0; i < objects.length; i++) {
            if(((RenderRunnable)objects[i]).task.force){
                executor.execute(((RenderRunnable)objects[i]));
            }
        }
    }

    /**
     * One tile request. force keeps a finished render even if the view's zoom has changed since
     * submission, and it also keeps the task queued when resumePending clears the queue.
     */
    private class RenderTask {
        PdfView view;
        float offsetX;
        float offsetY;
        float zoom;
        RectF bounds;
        int pageIndex;
        int rotation;
        boolean force;
        public RenderTask(PdfView view, float offsetX, float offsetY, float zoom, RectF bounds,
                          int pageIndex, boolean force, int rot) {
            this.pageIndex = pageIndex;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bounds = bounds;
            this.view = view;
            this.force = force;
            this.rotation = rot;
            this.zoom = zoom;
        }

    }
   /**
    * Runs on a pool thread; each exit after rendering that drops the tile recycles the bitmap to
    * free its pixels.
    */
   class RenderRunnable implements Runnable {
        private RenderTask task;
        private DecodeService service;
        public RenderRunnable(RenderTask task, DecodeService service) {
            this.service = service;
            this.task = task;
        }

      @Override
        public void run() {

            try {
              final  PdfPage page = service.getPage(task.pageIndex);
                // Null when the page is not open or was evicted, so nothing is rendered.
                if (page == null) {
                    return;
                }

                // Thread.interrupted also clears the flag, so the later check sees only an
                // interrupt that arrives from here on.
                if (Thread.interrupted()) {
                    return;
                }
                // Before rendering, force is ignored: the task is skipped unless the view still
                // caches this page, is drawing, and is at the task's zoom.
                if (task.view != null && task.view.isPageCached(task.pageIndex)) {
                    if(!task.view.isDrawing() || task.view.getZoom() != task.zoom){
                        return;
                    }
                }
                else {
                    return;
                }
                // submitRender callers pass the tile bitmap size as offsetX and offsetY.
                final Bitmap bitmap = page.renderRegion(Math.round(task.offsetX), Math.round(task.offsetY), task.bounds);
                if (Thread.interrupted()) {
                    if(bitmap != null){
                        bitmap.recycle();
                    }
                    return;
                }
                // the view may have changed while rendering; drop stale results unless forced
                if(task.view != null && task.view.isPageCached(task.pageIndex)) {
                    // A forced task made at zoom 1.0 is still delivered when the view is now at
                    // 2.0, while an unforced one is recycled; a view that stopped drawing drops
                    // both.
                    if (!task.view.isDrawing() || (task.view.getZoom() != task.zoom && !task.force)) {
                        if(bitmap != null){
                            bitmap.recycle();
                        }
                        return;
                    }
                }
                else{
                    if(bitmap != null){
                        bitmap.recycle();
                    }
                    return;
                }

                if(bitmap != null){
                    // Delivered only while the fragment has an activity that is not finishing;
                    // runOnUiThread builds and sets the tile on the main thread.
                    if(service.getFragment() != null && service.getFragment().getActivity() != null && !service.getFragment().getActivity().isFinishing()){
                        service.getFragment().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The tile takes the rendered bitmap's real size together with the
                                // task's bounds, force flag and rotation.
                                PdfTile tile = new PdfTile(task.pageIndex, bitmap,
                                        bitmap.getWidth(), bitmap.getHeight(), task.bounds,task.force,task.rotation);
                                task.view.setRenderListener(tile);
                            }
                        });
                    }

                }
            }
            catch (Exception e){
                throw  e;
            }


        }
    }

}
