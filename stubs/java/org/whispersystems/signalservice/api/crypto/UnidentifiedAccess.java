// Stand-in for the Signal service library's sealed-sender access: access key and sender certificate.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccess(byte[] accessKey, byte[] senderCertificate) {
}
