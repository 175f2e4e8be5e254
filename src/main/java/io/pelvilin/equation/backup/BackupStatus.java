package io.pelvilin.equation.backup;

public class BackupStatus {
}
