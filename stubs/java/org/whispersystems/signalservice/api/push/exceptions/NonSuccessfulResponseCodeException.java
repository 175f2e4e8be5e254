// Stand-in for the Signal service library's exception for a non-2xx answer of the service.
package org.whispersystems.signalservice.api.push.exceptions;

import java.io.IOException;

public class NonSuccessfulResponseCodeException extends IOException {
    private final int code;

    public NonSuccessfulResponseCodeException(int code, String message) {
        super("[" + code + "] " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
