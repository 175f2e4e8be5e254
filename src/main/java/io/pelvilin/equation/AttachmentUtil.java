/*
 * Downloads a missing attachment, decrypts it into its local path, and serves it as a stream. Also
 * provides the encrypt and decrypt primitives for a blob laid out as IV, AES-CBC ciphertext, then
 * HMAC-SHA256 tag. The key must hold at least 64 bytes: bytes 0 to 31 are the AES key and bytes 32
 * to 63 the HMAC key, so cipher and mac must receive the same array. Downloads are written under a
 * .downloading name first, and deleteDownloadingFiles removes any that remain.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

public class AttachmentUtil {
    /**
     * Base URL that getInputStream puts in front of /attachments/ and the CDN key. It is volatile
     * so that a value set on one thread is seen by downloading threads.
     */
    public static volatile String cdn;

    public static void deleteDownloadingFiles(File dir) {
        // listFiles returns null for a non-directory or on an I/O error, and that case is skipped.
        // The walk recurses into subdirectories and deletes only files with the .downloading
        // suffix.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDownloadingFiles(file);
                } else if (file.getName().endsWith(".downloading")) {
                    file.delete();
                }
            }
        }
    }

    public static InputStream getInputStream(AttachmentRecord record) throws IOException, TimeoutException {
        Path path = Path.of(record.path());
        // Downloads only when the file is absent; an existing file is opened as it is.
        if (!Files.exists(path)) {
            AttachmentPointer p = record.pointer();
            byte[] plain = decrypt(fetch(cdn + "/attachments/" + p.getCdnKey()), p.getKey().toByteArray(),
                    p.getDigest().toByteArray());
            // Writing to a sibling .downloading file and then moving it means the final path is
            // created only after the whole plaintext is written.
            Path partial = path.resolveSibling(path.getFileName() + ".downloading");
            Files.createDirectories(path.getParent());
            Files.write(partial, plain);
            Files.move(partial, path, StandardCopyOption.REPLACE_EXISTING);
        }
        return Files.newInputStream(path);
    }

    public static byte[] fetch(String url) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    public static InputStream getAvailableInputStream(InputStream in) throws IOException {
        // Reads the whole stream into memory and closes the original. The returned stream's
        // available() equals its remaining length.
        try (in) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.getPath();
        return new SignalServiceAttachmentStream(Files.newInputStream(path), attachment.contentType(), attachment.getFileName());
    }

    public static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) throws IOException {
        try {
            // The IV is prefixed to the ciphertext, and the MAC is computed over IV plus
            // ciphertext and then appended.
            byte[] body = concat(iv, cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain));
            return concat(body, mac(key).doFinal(body));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static byte[] decrypt(byte[] blob, byte[] key, byte[] digest) throws IOException {
        try {
            // n is where the 32-byte MAC starts. An n below 32 leaves no room for the 16-byte IV
            // plus one 16-byte block. Example: a 64-byte blob gives IV at 0-15, ciphertext at
            // 16-31 and MAC at 32-63.
            int n = blob.length - 32;
            // The SHA-256 digest covers the whole blob, MAC included, and both checks compare with
            // MessageDigest.isEqual. Any mismatch throws before decryption starts.
            if (n < 32 || !MessageDigest.isEqual(digest, digest(blob))
                    || !MessageDigest.isEqual(Arrays.copyOfRange(blob, n, blob.length), mac(key).doFinal(Arrays.copyOf(blob, n)))) {
                throw new IOException("Attachment does not match its digest or MAC");
            }
            // Decrypts only the bytes between the IV and the MAC.
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(blob, 16)).doFinal(blob, 16, n - 16);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static byte[] digest(byte[] blob) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(blob);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses bytes 0 to 31 of key as a 256-bit AES key.
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        return c;
    }

    public static Mac mac(byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Uses bytes 32 to 63 of key as the HMAC key.
        mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
        return mac;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static void storeAttachmentBackup(String url, Path dest) throws IOException {
        // Writes the fetched bytes to dest as they are, with no decryption or digest check.
        Files.write(dest, fetch(url));
    }
}
