/*
 * Immutable outcome of one HttpBridge request: body is null only after a failure, and limited
 * means the body was cut at the byte cap.
 */
package com.ralrador.tv;

public final class HttpResult {
    public final int status;
    public final byte[] body;
    public final String finalUrl;
    public final String etag;
    public final boolean limited;

    HttpResult(int status, byte[] body, String finalUrl, String etag, boolean limited) {
        this.status = status;
        this.body = body;
        this.finalUrl = finalUrl;
        this.etag = etag;
        this.limited = limited;
    }
}
