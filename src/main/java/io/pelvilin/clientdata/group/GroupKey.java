/*
 * Wraps a grp table row id as a typed key.
 */
package io.pelvilin.clientdata.group;

public record GroupKey(long id) {
}
