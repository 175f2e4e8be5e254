/*
 * Holds no state or behaviour; the storage bean returns a new instance on each request.
 */
package io.pelvilin.clientdata.badge;

public class BadgeData {
}
