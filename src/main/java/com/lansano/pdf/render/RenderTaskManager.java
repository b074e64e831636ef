package com.lansano.pdf.render;

import android.graphics.RectF;

import com.lansano.pdf.view.PdfView;

/**
 * Schedules page region renders on a worker pool.
 */
public interface RenderTaskManager {
    void submitRender(PdfView view,  int page, float offsetX, float offsetY, float zoom, RectF bounds, boolean force, int rotation);
    boolean shutdown(boolean immediate);
    void resumePending();
}
