package com.lansano.pdf.render;

/**
 * Opens a PDF file by path and password; close() releases the loader itself, after the documents
 * it opened.
 */
public interface DocumentLoader {
    PdfDocument openDocument(String path, String password);
    void close();
}
