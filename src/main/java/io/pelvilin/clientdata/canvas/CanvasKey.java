/*
 * Wraps a canvas table row id as a typed key.
 */
package io.pelvilin.clientdata.canvas;

public record CanvasKey(long id) {
}
