/*
 * Performs one blocking HTTP request and packs the status, body, post-redirect URL, ETag and a
 * truncation flag into an HttpResult. Extra request headers arrive as newline-separated "Name:
 * value" text, and an optional body is written before the response is read. The response body is
 * read in 64 KiB chunks up to a byte cap. Any exception is turned into a result whose body is null
 * rather than being thrown.
 */
package com.ralrador.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Minimal HTTP(S) bridge backed by HttpURLConnection. Response bodies are capped
 * so a hostile or huge resource cannot exhaust memory; oversized responses are
 * flagged and not connection-reused.
 */
final class HttpBridge {
    private HttpBridge() {}

    /**
     * On an exception the result has a null body and empty URL and ETag, and its status is the
     * response code if it had already been read, otherwise 0. HEAD requests and responses without
     * a stream yield an empty, non-null body.
     */
    static HttpResult request(String method, String urlText, String headers,
                              byte[] requestBody, long maxBytes, int timeoutSeconds) {
        HttpURLConnection connection = null;
        int status = 0;
        boolean reuse = false;
        try {
            connection = (HttpURLConnection) new URL(urlText).openConnection();
            connection.setRequestMethod(method);
            // Values below 1 become 1 second (0 gives 1000 ms), and the same limit applies
            // separately to connecting and to each read.
            int timeoutMillis = Math.max(1, timeoutSeconds) * 1000;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "RalraDor-AndroidTV/1");
            if (headers != null) {
                // Lines with no colon, or a colon in first position, are skipped. A repeated name
                // keeps its last value because setRequestProperty replaces the earlier one.
                for (String line : headers.split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        connection.setRequestProperty(line.substring(0, colon).trim(),
                                line.substring(colon + 1).trim());
                    }
                }
            }
            if (requestBody != null && requestBody.length > 0) {
                connection.setDoOutput(true);
                // The JSON default applies only when the caller's headers did not set a type, and
                // it must be set before getOutputStream, which starts the connection.
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody);
                }
            }
            status = connection.getResponseCode();
            String finalUrl = connection.getURL().toString();
            String etag = connection.getHeaderField("ETag");
            if ("HEAD".equals(method)) {
                return new HttpResult(status, new byte[0], finalUrl, etag, false);
            }
            // For 4xx and 5xx responses the error stream is read so the server's error body is
            // still returned.
            InputStream in = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return new HttpResult(status, new byte[0], finalUrl, etag, false);
            }
            // A non-positive maxBytes means 32 MiB.
            long cap = maxBytes > 0 ? maxBytes : 32L * 1024 * 1024;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            boolean oversized = false;
            try (InputStream stream = in) {
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Example: cap 100, 90 bytes stored, 200 read gives room 10, so 10 bytes are
                    // kept and the result is flagged oversized.
                    long room = cap - bytes.size();
                    // Happens when the body has exactly filled the cap and the stream still
                    // delivers more data.
                    if (room <= 0) {
                        oversized = true;
                        break;
                    }
                    int take = (int) Math.min(read, room);
                    bytes.write(buffer, 0, take);
                    if (take < read) {
                        oversized = true;
                        break;
                    }
                }
            }
            // only a fully read body leaves the connection reusable
            reuse = !oversized;
            return new HttpResult(status, bytes.toByteArray(), finalUrl, etag, oversized);
        } catch (Exception ex) {
            return new HttpResult(status, null, "", "", false);
        } finally {
            // Runs on every exit path, so failed and truncated reads always release the
            // connection.
            if (connection != null && !reuse) {
                connection.disconnect();
            }
        }
    }
}
