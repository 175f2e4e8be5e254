package io.pelvilin.equation.model;

import java.nio.file.Path;

/** How a newly linked device gets its history: a cloud or file backup, or a transfer from the primary. */
public class DeviceLinkOptions {

    private final boolean cloudImport;
    private final boolean fileImport;
    private final boolean transfer;
    private final Path backupPath;

    public DeviceLinkOptions(boolean cloudImport, boolean fileImport, boolean transfer, Path backupPath) {
        this.cloudImport = cloudImport;
        this.fileImport = fileImport;
        this.transfer = transfer;
        this.backupPath = backupPath;
    }

    public boolean isCloudImport() {
        return cloudImport;
    }

    public boolean isFileImport() {
        return fileImport;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public Path getBackupPath() {
        return backupPath;
    }
}
