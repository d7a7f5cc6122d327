/* Stand-in for the PDF view of com.github.barteksc:android-pdf-viewer, which is not served here (a renderer is not
 * rebuilt): it shows the pages through android.graphics.pdf.PdfRenderer, one image each, and takes the options the
 * app sets. */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;

public class PDFView extends LinearLayout {
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Configurator fromFile(File file) { return new Configurator(file); }

    public int getPageCount() { return pageCount; }

    /** Pages are laid out at the view's width already. */
    public void fitToWidth() { requestLayout(); }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private int spacing;
        private OnRenderListener onRenderListener;

        Configurator(File file) { this.file = file; }

        /**
         * This stub ignores swipe, double-tap, annotation, password, scroll-handle and
         * antialiasing options, all of which the library applies; a password-protected file
         * therefore shows no page here.
         */
        public Configurator enableSwipe(boolean enable) { return this; }

        public Configurator swipeHorizontal(boolean horizontal) { return this; }

        public Configurator enableDoubletap(boolean enable) { return this; }

        public Configurator defaultPage(int page) { defaultPage = page; return this; }

        public Configurator enableAnnotationRendering(boolean enable) { return this; }

        public Configurator password(String password) { return this; }

        public Configurator scrollHandle(ScrollHandle handle) { return this; }

        public Configurator enableAntialiasing(boolean enable) { return this; }

        public Configurator spacing(int dp) { spacing = dp; return this; }

        public Configurator onRender(OnRenderListener listener) { onRenderListener = listener; return this; }

        /** Renders the file's pages from defaultPage on; a file that can't be read shows no page. */
        public void load() {
            removeAllViews();
            float width = 0, height = 0;
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                pageCount = renderer.getPageCount();
                // Pages before defaultPage are never added here, whereas the library keeps every
                // page and only opens at that one.
                for (int i = defaultPage; i < pageCount; i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        width = page.getWidth();
                        height = page.getHeight();
                        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView image = new ImageView(getContext());
                        image.setAdjustViewBounds(true);
                        image.setImageBitmap(bitmap);
                        image.setPadding(0, spacing, 0, spacing);
                        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // On a read failure this stub still calls onRender with zero pages, while the
                // library reports load failures through its error listener.
                pageCount = 0;
            }
            if (onRenderListener != null) onRenderListener.onInitiallyRendered(pageCount, width, height);
        }
    }
}
