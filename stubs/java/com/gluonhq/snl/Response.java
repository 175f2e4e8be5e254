// Stand-in for the network client library's HTTP response: status code and body bytes.
package com.gluonhq.snl;

public record Response(int statusCode, byte[] body) {
}
