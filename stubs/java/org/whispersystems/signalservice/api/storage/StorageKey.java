// Stand-in for the Signal service library's storage service key (32 bytes, from the account's master key).
package org.whispersystems.signalservice.api.storage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public record StorageKey(byte[] key) {
    public byte[] serialize() {
        return key;
    }

    public byte[] deriveManifestKey(long version) {
        return derive("Manifest_" + version);
    }

    public byte[] deriveItemKey(byte[] raw) {
        return derive("Item_" + Base64.getEncoder().encodeToString(raw));
    }

    private byte[] derive(String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
