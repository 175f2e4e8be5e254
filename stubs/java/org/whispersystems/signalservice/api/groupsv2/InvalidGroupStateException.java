// Stand-in for the Signal service library's invalid group state exception.
package org.whispersystems.signalservice.api.groupsv2;

public class InvalidGroupStateException extends Exception {
    public InvalidGroupStateException(String message) {
        super(message);
    }
}
