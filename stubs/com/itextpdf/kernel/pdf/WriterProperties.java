/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/** iText 7's com.itextpdf.kernel.pdf.WriterProperties with its standard encryption. */
public class WriterProperties {
    StandardProtectionPolicy policy;

    /**
     * As iText: no user password opens without one, no owner password gets a random one;
     * permissions are the PDF P bits; algorithm 0 RC4-40, 1 RC4-128, 2 AES-128, 3 AES-256.
     */
    public WriterProperties setStandardEncryption(byte[] userPassword, byte[] ownerPassword, int permissions, int encryptionAlgorithm) {
        String owner = ownerPassword == null ? UUID.randomUUID().toString() : new String(ownerPassword, StandardCharsets.ISO_8859_1);
        String user = userPassword == null ? "" : new String(userPassword, StandardCharsets.ISO_8859_1);
        policy = new StandardProtectionPolicy(owner, user, new AccessPermission(permissions | 0xFFFFF0C0));
        int algorithm = encryptionAlgorithm & 7;
        policy.setEncryptionKeyLength(algorithm == 0 ? 40 : algorithm == 3 ? 256 : 128);
        policy.setPreferAES(algorithm >= 2);
        return this;
    }
}
