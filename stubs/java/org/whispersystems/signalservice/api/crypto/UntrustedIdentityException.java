// Stand-in for the Signal service library's untrusted identity exception.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {
    public UntrustedIdentityException(String message) {
        super(message);
    }
}
