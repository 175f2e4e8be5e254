// Stand-in for the Signal service library's trust store of the service's TLS certificates.
package org.whispersystems.signalservice.api.push;

/**
 * Has no members, unlike the library's getKeyStoreInputStream and getKeyStorePassword.
 */
public interface TrustStore {
}
