/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.color;

/** iText 7's com.itextpdf.kernel.color.Color: an RGB fill colour. */
public class Color {
    public static final Color GRAY = new Color(0.5f, 0.5f, 0.5f);
    public final float r, g, b;

    public Color(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
