/*
 * Fetches a URL with a plain GET and returns its body as UTF-8 text. read() is shared with
 * HttpPostTask, which uses it to take the reply after its POST, so both apply the same status and
 * empty-body rules.
 */
package app.crypto.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Synchronous HTTP GET; call it off the main thread. */
public class HttpGetUtil {

    /** Returns the reply body, or null on failure, a non-2xx status or an empty body. */
    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The 15 s limit applies to connecting and to each read, so a silent host yields null
            // rather than blocking the calling thread without end.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            return read(conn);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String read(HttpURLConnection conn) throws IOException {
        // Integer division maps 200 to 299 onto 2, so any other status (for example 404 / 100 = 4)
        // gives null without reading the body.
        if (conn.getResponseCode() / 100 != 2) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return body.isEmpty() ? null : body;
    }
}
