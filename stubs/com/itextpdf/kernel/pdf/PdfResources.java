/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;

/** iText 7's com.itextpdf.kernel.pdf.PdfResources: a page's resource dictionary. */
public class PdfResources {
    final PDResources resources;

    PdfResources(PDResources resources) {
        this.resources = resources;
    }

    /** The name under which the object is in the resources of that kind, added as prefix + n if new. */
    public String addResource(COSName kind, COSBase object, String prefix) {
        COSDictionary dict = (COSDictionary) resources.getCOSObject().getDictionaryObject(kind);
        if (dict == null) {
            dict = new COSDictionary();
            resources.getCOSObject().setItem(kind, dict);
        }
        for (Map.Entry<COSName, COSBase> e : dict.entrySet()) {
            if (e.getValue() == object) {
                return e.getKey().getName();
            }
        }
        int n = 0;
        while (dict.containsKey(prefix + n)) {
            n++;
        }
        dict.setItem(prefix + n, object);
        return prefix + n;
    }
}
