/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls. */
package com.itextpdf.layout.property;

/** iText 7's com.itextpdf.layout.property.VerticalAlignment: TOP hangs the text from y. */
public enum VerticalAlignment {
    TOP
}
