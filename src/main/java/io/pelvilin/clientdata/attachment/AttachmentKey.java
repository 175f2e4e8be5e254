/*
 * Wraps a row id of the attachment table as a typed key.
 */
package io.pelvilin.clientdata.attachment;

public record AttachmentKey(long id) {
}
