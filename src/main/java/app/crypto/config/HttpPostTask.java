/*
 * Sends a form-encoded POST on a shared background thread and hands the reply to a Handler.
 * execute captures the url, params and headers maps and queues post on the executor. post builds
 * the body, writes it and reads the reply through HttpGetUtil.read. The Message's obj is the body
 * or null, so the handler has to allow for null.
 */
package app.crypto.config;

import android.os.Handler;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Form POST off the main thread. execute(urlMap, params[, headers]): urlMap holds the address
 * under "url", params are sent form-encoded (values via toString()), headers are request
 * headers. The reply body, or null on any failure, goes to the handler as a Message with the
 * given what. Tasks run one after another, in the order they were started.
 */
public class HttpPostTask {
    /**
     * A single daemon thread serves every task in start order, and because it is a daemon it does
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "HttpPostTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler;
    private final int what;

    public HttpPostTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void execute(Map<?, ?>... maps) {
        // maps[0] must exist. A missing "url" key turns into the text "null" through
        // String.valueOf, new URL then throws, and the handler gets null.
        final Object url = maps[0].get("url");
        final Map<?, ?> params = maps.length > 1 ? maps[1] : null;
        final Map<?, ?> headers = maps.length > 2 ? maps[2] : null;
        EXECUTOR.execute(() -> handler.obtainMessage(what, post(String.valueOf(url), params, headers)).sendToTarget());
    }

    private static String post(String url, Map<?, ?> params, Map<?, ?> headers) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<?, ?> entry : params.entrySet()) {
                    // The separator goes before every pair but the first, so pairs a=1 and b="x y"
                    // give a=1&b=x+y, in the map's iteration order.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Headers are set after Content-Type, so a "Content-Type" entry here replaces the form
            // type.
            if (headers != null) {
                for (Map.Entry<?, ?> entry : headers.entrySet()) {
                    conn.setRequestProperty(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString());
                }
            }
            // Content-Length comes from the byte count, not the char count, so non-ASCII values
            // are sized right. It has to be set before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // A non-2xx reply also comes back as null here, just as in GET.
            return HttpGetUtil.read(conn);
        } catch (Exception e) {
            Log.w("HttpPostTask", "POST failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
