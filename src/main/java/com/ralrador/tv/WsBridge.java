/*
 * Runs client WebSocket connections over raw sockets and tracks them in a static table under
 * integer ids. open connects (with TLS for wss), performs the HTTP upgrade handshake and keeps any
 * bytes that follow the response headers as unparsed frame data. send writes masked frames, and
 * recv parses frames from a per-connection buffer, answers pings and joins fragments into whole
 * messages. close removes the id and sends a close frame. Once a connection's closed flag is set,
 * send returns false and recv returns "" for it.
 */
package com.ralrador.tv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal client-side WebSocket (RFC 6455) bridge over raw sockets: plain TCP or
 * SSLSocketFactory.getDefault(). Messages are text frames, UTF-8.
 */
final class WsBridge {
    /**
     * One generator serves both the handshake key and every per-frame masking key.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Accessed only while holding the WsBridge class lock, either through synchronized blocks or
     * the synchronized get.
     */
    private static final Map<Integer, Conn> connections = new HashMap<>();
    /**
     * Ids start at 1 because open returns 0 to signal failure.
     */
    private static int nextId = 1;

    /**
     * buf holds n unparsed received bytes starting at index 0. msg collects fragment payloads
     * until a frame with FIN completes the message.
     */
    private static final class Conn {
        Socket socket;
        InputStream in;
        OutputStream out;
        byte[] buf = new byte[65536];
        int n;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        boolean closed;
    }

    /**
     * Returns the new id, or 0 after any failure (the socket is closed first). The timeout covers
     * the connect and the handshake, and stays the read timeout until recv replaces it.
     */
    static int open(String url, int timeoutSeconds) {
        Conn conn = new Conn();
        try {
            URI uri = URI.create(url);
            boolean tls = "wss".equalsIgnoreCase(uri.getScheme());
            String host = uri.getHost();
            // With no explicit port, wss uses 443 and ws uses 80.
            int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
            Socket raw = new Socket();
            // A timeoutSeconds of 0 gives Socket.connect a timeout of 0, which waits indefinitely.
            raw.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
            if (tls) {
                // The TLS socket is layered over the already connected socket with autoClose true,
                // so closing it also closes the TCP socket.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(raw, host, port, true);
                conn.socket = ssl;
                ssl.setSoTimeout(timeoutSeconds * 1000);
                ssl.startHandshake();
                // SSLSocket's handshake does not check the hostname, so the platform's default
                // HTTPS verifier is applied to the session here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(host, ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("hostname mismatch: " + host);
                }
            } else {
                conn.socket = raw;
            }
            conn.socket.setSoTimeout(timeoutSeconds * 1000);
            conn.in = conn.socket.getInputStream();
            conn.out = conn.socket.getOutputStream();
            byte[] key = new byte[16];
            random.nextBytes(key);
            // An empty path is sent as "/", and the raw query is appended unchanged.
            String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) {
                path += "?" + uri.getRawQuery();
            }
            String req = "GET " + path + " HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: "
                    + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\n"
                    + "Sec-WebSocket-Version: 13\r\n"
                    + "User-Agent: RalraDor\r\n\r\n";
            conn.out.write(req.getBytes(StandardCharsets.US_ASCII));
            conn.out.flush();
            // read until end of HTTP response headers; leftover bytes are frames
            int end = -1;
            while (end < 0) {
                // If the headers fill the whole buffer without a blank line, this asks for zero
                // bytes, gets 0 and fails the handshake.
                int read = conn.in.read(conn.buf, conn.n, conn.buf.length - conn.n);
                if (read <= 0) {
                    throw new Exception("closed during handshake");
                }
                conn.n += read;
                // Each pass rescans from the start of the buffer for the CRLFCRLF that ends the
                // headers.
                for (int i = 0; i + 3 < conn.n; i++) {
                    if (conn.buf[i] == '\r' && conn.buf[i + 1] == '\n'
                            && conn.buf[i + 2] == '\r' && conn.buf[i + 3] == '\n') {
                        end = i + 4;
                        break;
                    }
                }
            }
            // The check looks only at the first 12 bytes, which is exactly "HTTP/1.1 101" for a
            // successful upgrade.
            String status = new String(conn.buf, 0, Math.min(conn.n, 12),
                    StandardCharsets.US_ASCII);
            if (!status.contains(" 101")) {
                throw new Exception("upgrade refused: " + status);
            }
            // Moves any frame bytes that arrived with the handshake to the start of buf for recv.
            System.arraycopy(conn.buf, end, conn.buf, 0, conn.n - end);
            conn.n -= end;
            synchronized (WsBridge.class) {
                int id = nextId++;
                connections.put(id, conn);
                return id;
            }
        } catch (Exception ex) {
            try {
                if (conn.socket != null) {
                    conn.socket.close();
                }
            } catch (Exception ignored) {
            }
            return 0;
        }
    }

    private static synchronized Conn get(int id) {
        return connections.get(id);
    }

    /**
     * Writes one unfragmented frame with FIN set. Client frames are always masked, so the length
     * byte carries 0x80. Example: a 300-byte payload is encoded as 0xFE, 0x01, 0x2C, then the 4
     * key bytes, then the XORed payload.
     */
    private static void frame(Conn conn, int opcode, byte[] payload) throws Exception {
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        // 14 is the largest possible header: 2 bytes, 8 length bytes and 4 mask bytes.
        ByteArrayOutputStream f = new ByteArrayOutputStream(payload.length + 14);
        f.write(0x80 | opcode); // FIN + opcode
        if (payload.length < 126) {
            f.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            f.write(0x80 | 126);
            f.write(payload.length >> 8);
            f.write(payload.length & 0xFF);
        } else {
            f.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                f.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
            }
        }
        f.write(mask);
        for (int i = 0; i < payload.length; i++) {
            f.write(payload[i] ^ mask[i & 3]);
        }
        // Locking on the connection keeps frames written by send and the pongs written by recv
        // from interleaving.
        synchronized (conn) {
            conn.out.write(f.toByteArray());
            conn.out.flush();
        }
    }

    /**
     * Returns false for an unknown or closed id. A write failure marks the connection closed.
     */
    static boolean send(int id, String text) {
        Conn conn = get(id);
        if (conn == null || conn.closed) {
            return false;
        }
        try {
            frame(conn, 0x1, text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            conn.closed = true;
            return false;
        }
    }

    /** "" = closed, null = timeout, otherwise one complete message. */
    static String recv(int id, int timeoutMs) {
        // The deadline is absolute, so the time spent answering pings or parsing frames counts
        // against timeoutMs.
        Conn conn = get(id);
        if (conn == null || conn.closed) {
            return "";
        }
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (true) {
            try {
                // try to parse one frame out of the buffer
                while (conn.n >= 2) {
                    int b0 = conn.buf[0] & 0xFF;
                    int b1 = conn.buf[1] & 0xFF;
                    int opcode = b0 & 0x0F;
                    boolean fin = (b0 & 0x80) != 0;
                    boolean masked = (b1 & 0x80) != 0;
                    long len = b1 & 0x7F;
                    int h = 2;
                    if (len == 126) {
                        if (conn.n < 4) break;
                        // 126 means a 16-bit big-endian length follows, and 127 means a 64-bit
                        // length follows.
                        len = ((conn.buf[2] & 0xFF) << 8) | (conn.buf[3] & 0xFF);
                        h = 4;
                    } else if (len == 127) {
                        if (conn.n < 10) break;
                        len = 0;
                        for (int i = 0; i < 8; i++) {
                            len = (len << 8) | (conn.buf[2 + i] & 0xFF);
                        }
                        h = 10;
                    }
                    if (masked) h += 4;
                    // Frames longer than 16777216 bytes (1 << 24) close the connection instead of
                    // being buffered.
                    if (len > (1 << 24)) {
                        conn.closed = true;
                        return "";
                    }
                    // The buffer is grown before the payload arrives so the whole frame fits, with
                    // 1024 bytes to spare.
                    if (h + len > conn.buf.length) {
                        byte[] grown = new byte[(int) (h + len) + 1024];
                        System.arraycopy(conn.buf, 0, grown, 0, conn.n);
                        conn.buf = grown;
                    }
                    if (conn.n < h + len) break;
                    byte[] payload = new byte[(int) len];
                    System.arraycopy(conn.buf, h, payload, 0, (int) len);
                    // Masked server frames are unmasked using the 4 key bytes that sit just before
                    // the payload.
                    if (masked) {
                        for (int i = 0; i < len; i++) {
                            payload[i] = (byte) (payload[i] ^ conn.buf[h - 4 + (i & 3)]);
                        }
                    }
                    int used = h + (int) len;
                    System.arraycopy(conn.buf, used, conn.buf, 0, conn.n - used);
                    conn.n -= used;
                    // The pong is sent immediately, and parsing continues without returning to the
                    // caller.
                    if (opcode == 0x9) { // ping -> pong
                        frame(conn, 0xA, payload);
                        continue;
                    }
                    // The close is echoed on a best-effort basis, and the connection is then
                    // marked closed.
                    if (opcode == 0x8) { // close
                        try {
                            frame(conn, 0x8, new byte[0]);
                        } catch (Exception ignored) {
                        }
                        conn.closed = true;
                        return "";
                    }
                    // Continuation, text and binary payloads are all appended and decoded as
                    // UTF-8. Other opcodes, such as pong, are consumed and dropped.
                    if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
                        conn.msg.write(payload);
                        if (fin) {
                            String text = new String(conn.msg.toByteArray(),
                                    StandardCharsets.UTF_8);
                            conn.msg.reset();
                            return text;
                        }
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // At least 1 ms is used, because a socket timeout of 0 would block without limit.
                conn.socket.setSoTimeout((int) Math.max(1, left));
                // The buffer doubles only when completely full, so a read always has room.
                if (conn.n == conn.buf.length) {
                    byte[] grown = new byte[conn.buf.length * 2];
                    System.arraycopy(conn.buf, 0, grown, 0, conn.n);
                    conn.buf = grown;
                }
                try {
                    int read = conn.in.read(conn.buf, conn.n, conn.buf.length - conn.n);
                    if (read <= 0) {
                        conn.closed = true;
                        return "";
                    }
                    conn.n += read;
                } catch (SocketTimeoutException timeout) {
                    return null;
                }
            } catch (Exception ex) {
                conn.closed = true;
                return "";
            }
        }
    }

    /**
     * The id is removed under the lock first, so later calls see it as unknown. A close frame is
     * sent only if the peer has not already closed, and failures are ignored.
     */
    static void close(int id) {
        Conn conn;
        synchronized (WsBridge.class) {
            conn = connections.remove(id);
        }
        if (conn == null) {
            return;
        }
        try {
            if (!conn.closed) {
                frame(conn, 0x8, new byte[0]);
            }
        } catch (Exception ignored) {
        }
        try {
            conn.socket.close();
        } catch (Exception ignored) {
        }
    }
}
