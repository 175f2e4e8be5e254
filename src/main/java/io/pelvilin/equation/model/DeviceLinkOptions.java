package io.pelvilin.equation.model;

import java.nio.file.Path;

public record DeviceLinkOptions(boolean cloudImport, boolean fileImport, boolean transfer, Path backupPath) {
    public boolean isCloudImport() { return cloudImport; }
    public boolean isFileImport() { return fileImport; }
    public boolean isTransfer() { return transfer; }
    public Path getBackupPath() { return backupPath; }
}
