/*
 * Replaces PdfRenderer in tests that list it in @Config. The constructor takes the file's size as
 * the page count, openPage builds a real Page object whose shadow only stores its index, and every
 * page has a fixed size so tests can predict bitmap sizes.
 */
package com.obvotix.updater;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-scope stand-in for the device's PdfRenderer, which Robolectric does not shadow: a document
 * has as many pages as its file has bytes, each page 100 x 140 points; rendering draws nothing.
 * Once closed it throws, as the device's does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    /**
     * Cast from the byte length of the file that was passed in.
     */
    private int pageCount;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) {
        pageCount = (int) input.getStatSize();
    }

    @Implementation
    protected int getPageCount() {
        if (closed) throw new IllegalStateException("Already closed");
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indexes run from 0 to pageCount-1, so every index is rejected for an empty file.
        if (index < 0 || index >= pageCount) throw new IllegalArgumentException("Invalid page index");
        // Page's constructor is not public, so it is called by reflection; Robolectric sends the
        // call to ShadowPage.__constructor__, which keeps the index.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return 100;
        }

        @Implementation
        protected int getHeight() {
            return 140;
        }

        /**
         * Draws nothing, so a rendered bitmap keeps whatever the caller filled it with.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
