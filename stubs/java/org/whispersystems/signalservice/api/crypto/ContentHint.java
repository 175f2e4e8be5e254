// Stand-in for the Signal service library's content hint: only the members this project calls.
package org.whispersystems.signalservice.api.crypto;

/**
 * Lacks the library's IMPLICIT value and the numeric type codes of its hints.
 */
public enum ContentHint {
    DEFAULT, RESENDABLE
}
