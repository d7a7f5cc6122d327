/* Stand-in for the PDF view of com.github.barteksc:android-pdf-viewer, which is not served here (a renderer is not
 * rebuilt): it shows the pages through android.graphics.pdf.PdfRenderer, one image each, and takes the options the
 * app sets. */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
