/*
 * Proxy settings row. key is a boxed Long and may be null.
 */
package io.pelvilin.clientdata.proxy;

public record ProxyRecord(Long key, String host, int port, String identifier, String remoteId) {
}
