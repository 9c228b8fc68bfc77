/*
 * Stores uploaded files in encrypted form when file.encrypt is true. encryptFile rewrites a file
 * in place as HEADER, then a random 16-byte IV, then AES/CTR ciphertext. isEncrypt recognizes that
 * layout by its header, and encrypt turns such a file back into a readable temporary copy. Both
 * directions take the key from file.encrypt.key, so that setting must be unchanged when files are
 * read back.
 */
package cn.elnorix.util;

import cn.elnorix.common.util.PropertyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上传文件加密存储: file.encrypt=true 时上传的文件以加密形式保存(文件头 + IV + AES/CTR 密文,
 * 密钥由 file.encrypt.key 得到); 读取时先得到其可读形式
 */
public class FileEncryptAndDecrypt {

    private static final byte[] HEADER = "ELXENC1\n".getBytes(StandardCharsets.ISO_8859_1);

    /** 上传时是否加密保存 */
    public static boolean isEnabled() {
        // A missing setting, or any value other than true (case ignored), disables encryption.
        return Boolean.parseBoolean(PropertyUtil.get("file.encrypt"));
    }

    /** 保存的文件是否为加密形式 */
    public static boolean isEncrypt(String filePath) {
        File file = new File(filePath);
        // Missing paths and directories count as not encrypted.
        if (!file.isFile()) {
            return false;
        }
        byte[] head = new byte[HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            // Only the leading bytes are compared with HEADER; a file shorter than the header
            // counts as not encrypted.
            return in.read(head) == head.length && Arrays.equals(head, HEADER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 加密文件的可读形式: 解密到 uploads/temp 下的同名文件(JVM 退出时删除), 返回其路径
     */
    public static String encrypt(String filePath) {
        File source = new File(filePath);
        // Each call gets its own random directory, so the copy can keep the source's file name
        // without colliding with other copies of the same name.
        File target = new File(PropertyUtil.getPath() + "/uploads/temp/" + UUID.randomUUID(), source.getName());
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source)) {
            byte[] iv = new byte[16];
            // Skips the header and reads the IV stored right after it; a file too short for both
            // throws.
            if (in.skip(HEADER.length) != HEADER.length || in.read(iv) != iv.length) {
                throw new IOException("Not an encrypted file: " + filePath);
            }
            // CTR needs no padding, so the readable copy is exactly the file's length minus the
            // header and the 16 IV bytes.
            Files.copy(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv)), target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The copy and its directory are removed only when the JVM exits normally, not when the
        // caller finishes with them.
        target.deleteOnExit();
        target.getParentFile().deleteOnExit();
        return target.getPath();
    }

    /** 把文件就地改为加密形式 */
    public static void encryptFile(File file) throws IOException {
        byte[] iv = new byte[16];
        // A fresh random IV for each file is what lets CTR reuse one key; the IV is written
        // unencrypted after the header so decryption can read it back.
        new SecureRandom().nextBytes(iv);
        // Ciphertext goes to a sibling .enc file and then replaces the original, so the original
        // stays intact until writing has finished.
        File tmp = new File(file.getPath() + ".enc");
        try (InputStream in = new CipherInputStream(new FileInputStream(file), cipher(Cipher.ENCRYPT_MODE, iv));
             OutputStream out = new FileOutputStream(tmp)) {
            out.write(HEADER);
            out.write(iv);
            in.transferTo(out);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Cipher cipher(int mode, byte[] iv) throws IOException {
        try {
            String key = PropertyUtil.get("file.encrypt.key");
            // SHA-256 turns a key setting of any length into 32 bytes, and the first 16 of them
            // form an AES-128 key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Algorithm errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }
}
