/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.geom;

/** iText 7's com.itextpdf.kernel.geom.Rectangle (x, y, width, height). */
public class Rectangle {
    private final float x, y, width, height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getLeft() { return x; }
    public float getRight() { return x + width; }
    public float getBottom() { return y; }
    public float getTop() { return y + height; }
}
