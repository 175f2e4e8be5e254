/*
 * Record with no components, so it holds no data.
 */
package io.pelvilin.clientdata.sticker;

public record StickerPackRecord() {
}
