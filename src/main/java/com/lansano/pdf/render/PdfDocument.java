package com.lansano.pdf.render;

/**
 * A single opened PDF file; DecodeServiceBase opens one per page file, PdfDecodeService one for
 * the whole book.
 */
public interface PdfDocument {
    public PdfPage getFirstPage();
    public PdfPage getPage(int page);
    public int getPageCount();
    public float getPageWidth();
    public float getPageHeight();

    public void close();
}
