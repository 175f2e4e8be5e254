/*
 * Record with no components, so it holds no data.
 */
package io.pelvilin.clientdata.search;

public record SearchMessageRecord() {
}
