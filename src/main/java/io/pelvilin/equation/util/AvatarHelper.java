/*
 * Maps each recipient to a file named by its serialized key under storageRoot/avatars, and writes
 * avatar streams to that file.
 */
package io.pelvilin.equation.util;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AvatarHelper {
    private final Path avatarDir;

    public AvatarHelper(Path storageRoot) {
        this.avatarDir = storageRoot.resolve("avatars");
    }

    public Path getAvatarFile(RecipientKey key) {
        return avatarDir.resolve(key.serialize());
    }

    /**
     * Creates the directory on demand and overwrites any existing avatar. It closes the given
     * stream whether or not the copy fails.
     */
    public Path setAvatar(RecipientKey key, InputStream in) throws IOException {
        Path file = getAvatarFile(key);
        Files.createDirectories(avatarDir);
        try (in) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
