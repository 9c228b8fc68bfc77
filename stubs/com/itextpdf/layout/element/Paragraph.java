/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.color.Color;
import com.itextpdf.kernel.font.PdfFont;

/** iText 7's com.itextpdf.layout.element.Paragraph: one line of styled text. */
public class Paragraph {
    public final String text;
    public PdfFont font;
    public float fontSize = 12;
    public Color fontColor;
    public Float opacity;

    public Paragraph(String text) {
        this.text = text;
    }

    public Paragraph setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Paragraph setOpacity(Float opacity) {
        this.opacity = opacity;
        return this;
    }
}
