package com.lansano.pdf.render;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

/**
 * The DocumentLoader over the Radaee renderer: opens a (possibly encrypted) PDF file with its
 * password and renders page regions into bitmaps.
 */
public class RadaeeDocumentLoader implements DocumentLoader {

    @Override
    public PdfDocument openDocument(String path, String password) {
        Document doc = new Document();
        // Any non-zero result counts as a failed open; the document is closed and null returned.
        if (doc.Open(path, password) != 0) {
            doc.Close();
            return null;
        }
        return new RadaeeDocument(doc);
    }

    @Override
    public void close() {
    }

    static class RadaeeDocument implements PdfDocument {
        private final Document doc;

        RadaeeDocument(Document doc) {
            this.doc = doc;
        }

        @Override
        public PdfPage getFirstPage() {
            // Page indexes are zero-based.
            return getPage(0);
        }

        @Override
        public PdfPage getPage(int page) {
            Page p = doc.GetPage(page);
            return p == null ? null : new RadaeePage(p, doc.GetPageWidth(page), doc.GetPageHeight(page));
        }

        @Override
        public int getPageCount() {
            return doc.GetPageCount();
        }

        @Override
        public float getPageWidth() {
            // The first page's size stands for the whole document.
            return doc.GetPageWidth(0);
        }

        @Override
        public float getPageHeight() {
            return doc.GetPageHeight(0);
        }

        @Override
        public void close() {
            doc.Close();
        }
    }

    static class RadaeePage implements PdfPage {
        private final Page page;
        private final float width, height;

        RadaeePage(Page page, float width, float height) {
            this.page = page;
            this.width = width;
            this.height = height;
        }

        /** Renders the part of the page inside bounds (0..1 of the page) into a width x height bitmap. */
        @Override
        public Bitmap renderRegion(int widthPx, int heightPx, RectF bounds) {
            // An empty target or empty region gives null rather than a zero-sized bitmap or a
            // division by zero.
            if (widthPx <= 0 || heightPx <= 0 || bounds.width() <= 0 || bounds.height() <= 0) {
                return null;
            }
            Bitmap bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            // Page units to pixels; e.g. half of a 600-wide page into 300 px gives a scale of 1.
            float sx = widthPx / (bounds.width() * width);
            float sy = heightPx / (bounds.height() * height);
            // The y scale is negated and the y offset taken from the region's top, so the page's
            // upward y axis runs down the bitmap and the region's top-left lands at 0,0.
            Matrix mat = new Matrix(sx, -sy, -bounds.left * width * sx, (1 - bounds.top) * height * sy);
            boolean ok = page.RenderToBmp(bmp, mat);
            // The matrix is destroyed whether or not rendering succeeded.
            mat.Destroy();
            if (!ok) {
                // A failed render frees its bitmap and returns null.
                bmp.recycle();
                return null;
            }
            return bmp;
        }

        @Override
        public void close() {
            page.Close();
        }
    }
}
