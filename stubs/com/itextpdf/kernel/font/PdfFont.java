/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.font;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

/**
 * iText 7's com.itextpdf.kernel.font.PdfFont for a predefined (not embedded) CJK font such as
 * STSong-Light with the UniGB-UCS2-H CMap: a Type0 font whose codes are UCS-2 and whose glyphs the
 * viewer supplies, as iText writes it.
 */
public class PdfFont {
    private final COSDictionary dict = new COSDictionary();

    PdfFont(String name, String cmap) {
        COSDictionary info = new COSDictionary();
        info.setString(COSName.REGISTRY, "Adobe");
        info.setString(COSName.ORDERING, "GB1");
        info.setInt(COSName.SUPPLEMENT, 2);
        COSDictionary desc = new COSDictionary();
        desc.setItem(COSName.TYPE, COSName.FONT_DESC);
        desc.setName(COSName.FONT_NAME, name);
        desc.setInt(COSName.FLAGS, 6);
        desc.setItem(COSName.FONT_BBOX, ints(-25, -254, 1000, 880));
        desc.setInt(COSName.ITALIC_ANGLE, 0);
        desc.setInt(COSName.ASCENT, 880);
        desc.setInt(COSName.DESCENT, -120);
        desc.setInt(COSName.CAP_HEIGHT, 880);
        desc.setInt(COSName.STEM_V, 93);
        COSDictionary cid = new COSDictionary();
        cid.setItem(COSName.TYPE, COSName.FONT);
        cid.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE0);
        cid.setName(COSName.BASE_FONT, name);
        cid.setItem(COSName.CIDSYSTEMINFO, info);
        cid.setItem(COSName.FONT_DESC, desc);
        cid.setInt(COSName.DW, 1000);
        cid.setItem(COSName.W, ints(1, 95, 500)); // CIDs 1-95 are the half-width ASCII glyphs
        COSArray descendants = new COSArray();
        descendants.add(cid);
        dict.setItem(COSName.TYPE, COSName.FONT);
        dict.setItem(COSName.SUBTYPE, COSName.TYPE0);
        dict.setName(COSName.BASE_FONT, name + "-" + cmap);
        dict.setName(COSName.ENCODING, cmap);
        dict.setItem(COSName.DESCENDANT_FONTS, descendants);
    }

    private static COSArray ints(int... values) {
        COSArray a = new COSArray();
        for (int v : values) {
            a.add(COSInteger.get(v));
        }
        return a;
    }

    public COSDictionary getCOSObject() {
        return dict;
    }

    /** Text width in thousandths of the font size: ASCII half width, the rest full width. */
    public float getWidth(String text) {
        float w = 0;
        for (char c : text.toCharArray()) {
            w += c >= 0x20 && c < 0x7f ? 500 : 1000;
        }
        return w;
    }

    /** The UCS-2 codes of the text, as a hex string operand. */
    public String encode(String text) {
        return new COSString(text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE)).toHexString();
    }
}
