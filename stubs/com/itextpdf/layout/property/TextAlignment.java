/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls. */
package com.itextpdf.layout.property;

/** iText 7's com.itextpdf.layout.property.TextAlignment: CENTER centres the text on x. */
public enum TextAlignment {
    CENTER
}
