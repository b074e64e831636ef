/*
 * Declares the surface the reader controller uses for a page's renderer, covering activation, page
 * lookup, offsets, zoom, rendering and teardown. PDFViewController activates only the view
 * matching the selected pager item and asks it about page visibility when moving the video
 * overlay.
 */
package com.lansano.pdf.view;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.lansano.content.Issue;
import com.lansano.pdf.render.RenderTaskManager;
import com.lansano.pdf.tile.PdfTile;

public interface PdfView {
	
	
	public void setOnTouchListener(View.OnTouchListener yListener);
	
	public void setSearchText(String searchText);
	
	public RenderTaskManager getRenderTask();
	public BitmapCache getCacheManager();	
	
	//To set the render listener on pdf tile 
	public void setRenderListener(PdfTile pdftTile);

	public boolean isDrawing();
	
	/**
	 * The controller calls these when the selected pager item changes: it activates the matching
	 * view and deactivates the others.
	 */
	public void activate();

	public void deactivate();
	
	public void refresh();
	
	public boolean isPageCached(int pageNumber);

	public boolean isPageLoaded();
	
	/**
	 * The page transformer uses this with the video player's page to decide whether the video
	 * layout should follow this view while swiping.
	 */
	public boolean isPageVisible(int pageNumber);
	
	public RectF getPageRect(RectF rf, int pageNumber);

	public int getHeight();

	public void requestRender();

	public void invalidate();
	
	public void setCurrentPage(int pageNumber);
	
	public int getCurrentPage();
	
	public void setCurrentAnLoadPage(int pageNumber);
	
	public void scrollBy(PointF pf);
	
	public void setOffset(float off_x, float off_y);
	
	public int getWidth() ;
	
	public float getCurrentXOffset();

	public float getCurrentYOffset();

	public float getZoom();

	public Issue getIssue();
	
	public void zoomAt(float mostRecentX, PointF pf);
	
	public void zoomBy(float scaleFactor, PointF pf);
	
	public void zoomTo(float newZoom, PointF center);
	
	public void zoomToRect(float factor, float rect_left, Rect arect);
	
	/**
	 * Called by the controller during view cleanup, whereas release2 is called when the fragment
	 * resumes after a pause.
	 */
	public void destroy();
	
	public void release2();
}
