/*
 * Starts in its constructor on a loopback port the system picks, so tests put bytes into files and
 * build addresses with url. Each request's path and headers are recorded before the file lookup,
 * so a 404 is counted too.
 */
package app.welberel.tv;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server for the player and the thumbnails: serves its files, answers Range
 *  with 206 when ranges is on, and keeps each request's path and headers. */
final class MediaServer extends NanoHTTPD {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
    final boolean ranges;

    MediaServer(boolean ranges) throws Exception {
        super("127.0.0.1", 0);
        this.ranges = ranges;
        // A 5000 ms socket read timeout, on daemon threads so that a running server cannot keep
        // the JVM alive.
        start(5000, true);
    }

    String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    @Override
    public Response serve(IHTTPSession session) {
        paths.add(session.getUri());
        headers.add(session.getHeaders());
        byte[] body = files.get(session.getUri());
        if (body == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no");
        // NanoHTTPD stores header names in lower case, hence "range" here and "x-token" in the
        // tests.
        String range = session.getHeaders().get("range");
        if (!ranges || range == null) {
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                    new ByteArrayInputStream(body), body.length);
        }
        // Example: a 3-byte file asked for "bytes=1-10" gives from 1 and to min(10, 2) = 2, so the
        // body is 2 bytes.
        String[] span = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(span[0]);
        int to = Math.min(Integer.parseInt(span[1]), body.length - 1);
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream",
                new ByteArrayInputStream(body, from, to - from + 1), to - from + 1);
    }
}
