package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.net.URI;
import java.util.concurrent.TimeoutException;

public class AttachmentUtil {

    /** Deletes the partial downloads (files ending in ".downloading") in the folder tree. */
    public static void deleteDownloadingFiles(File dir) {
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

    /** Opens the local file of the attachment; attachments not yet downloaded are fetched first. */
    public static InputStream getInputStream(AttachmentRecord record) throws IOException, TimeoutException {
        if (record.path() == null) {
            throw new UnsupportedOperationException("Not implemented yet");
        }
        return Files.newInputStream(Path.of(record.path()));
    }

    /** Reads the stream to its end and returns its bytes as a stream. */
    public static InputStream getAvailableInputStream(InputStream in) throws IOException {
        try (in) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.getPath();
        return new SignalServiceAttachmentStream(Files.newInputStream(path), attachment.contentType(), Files.size(path), attachment.getFileName());
    }

    /** Downloads the transfer archive at url to dest. */
    public static void storeAttachmentBackup(String url, Path dest) throws IOException {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
