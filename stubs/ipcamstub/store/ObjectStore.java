/*
 * Stand-in for the cloud object storage that keeps the cameras' cloud recordings (Huawei OBS and
 * Alibaba OSS), which cannot be had here. A small working replacement on the JDK's HTTP server,
 * bound to 127.0.0.1 and backed by a folder: each sub-folder of the root is a bucket and the files
 * under it are its objects. It answers the S3-style calls the served OBS and OSS clients make
 * (path-style, as both use for an IP endpoint): list a bucket (prefix, delimiter), get, put, copy
 * (x-amz-/x-obs-/x-oss-copy-source) and presigned GETs. Objects are public-read, as the app's
 * unsigned segment URLs need; listing, put and copy need credentials (an Authorization header or a
 * signature in the query), and an expired presigned URL is refused. Signatures are not checked.
 *
 * Start: new ObjectStore(folder, port).start(), or
 *   java -cp <classes> ipcamstub.store.ObjectStore <folder> 18081
 * and point the app at it with -Dipcam.obs.endpoint / -Dipcam.oss.endpoint = http://127.0.0.1:18081
 * and -Dipcam.obs.bucketurl = http://127.0.0.1:18081/%s (the segment URL template).
 */
package ipcamstub.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Serves a folder over HTTP as S3-style buckets: handle splits each request path into a bucket and
 * a key, then lists, reads, writes or copies files under the root. The reads go through etag, type
 * and list, and every reply is written by send or error.
 */
public class ObjectStore {
    private final File root;
    private final int port;
    private HttpServer http;

    public ObjectStore(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public ObjectStore start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                error(ex, 500, "InternalError", String.valueOf(e));
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        System.out.println("[object-store] listening on http://127.0.0.1:" + http.getAddress().getPort() + " over " + root);
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        new ObjectStore(new File(args.length > 0 ? args[0] : "object-store"), args.length > 1 ? Integer.parseInt(args[1]) : 18081).start();
    }

    private void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String method = ex.getRequestMethod();
        boolean signed = ex.getRequestHeaders().containsKey("Authorization") || q.containsKey("Signature");
        if (q.containsKey("Expires") && q.get("Expires").matches("\\d+") && Long.parseLong(q.get("Expires")) < System.currentTimeMillis() / 1000) {
            error(ex, 403, "AccessDenied", "Request has expired");
            return;
        }
        File dir = new File(root, bucket);
        if (bucket.isEmpty() || bucket.contains("..") || key.contains("..") || !dir.isDirectory()) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        if (key.isEmpty() && "GET".equals(method)) {
            if (!signed) {
                error(ex, 403, "AccessDenied", "Anonymous listing is not allowed");
                return;
            }
            send(ex, 200, "application/xml", list(dir, bucket, q.getOrDefault("prefix", ""), q.getOrDefault("delimiter", "")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(dir, key);
        if ("GET".equals(method) || "HEAD".equals(method)) {
            if (!file.isFile()) {
                error(ex, 404, "NoSuchKey", "The specified key does not exist");
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
            // The Range header is ignored, so a ranged GET gets the whole object with 200, unlike
            // the real services, which answer with 206 and only the requested bytes. Content-Type
            // comes from the key's extension here, not from the type stored at upload.
            send(ex, 200, type(key), "HEAD".equals(method) ? null : body);
        } else if ("PUT".equals(method)) {
            if (!signed) {
                error(ex, 403, "AccessDenied", "Anonymous writes are not allowed");
                return;
            }
            String source = null;
            for (String h : new String[]{"x-amz-copy-source", "x-obs-copy-source", "x-oss-copy-source"}) {
                source = source != null ? source : ex.getRequestHeaders().getFirst(h);
            }
            file.getParentFile().mkdirs();
            if (source != null) {
                source = URLDecoder.decode(source, StandardCharsets.UTF_8).replaceFirst("^/", "");
                File from = new File(root, source);
                if (source.contains("..") || !from.isFile()) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist");
                    return;
                }
                Files.copy(from.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                byte[] body = Files.readAllBytes(file.toPath());
                String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><LastModified>" + Instant.now()
                        + "</LastModified><ETag>" + etag(body) + "</ETag></CopyObjectResult>";
                send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                Files.write(file.toPath(), body);
                ex.getResponseHeaders().set("ETag", etag(body));
                send(ex, 200, null, new byte[0]);
            }
        } else {
            // DELETE and POST calls end here with 405, whereas the real services delete objects
            // and accept POST requests.
            error(ex, 405, "MethodNotAllowed", method);
        }
    }

    private String list(File dir, String bucket, String prefix, String delimiter) throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> keys.add(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
        }
        StringBuilder contents = new StringBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        for (String k : keys) {
            if (!k.startsWith(prefix)) {
                continue;
            }
            int d = delimiter.isEmpty() ? -1 : k.indexOf(delimiter, prefix.length());
            if (d >= 0) {
                prefixes.add(k.substring(0, d + delimiter.length()));
            } else {
                File f = new File(dir, k);
                // The ETag in a listing is the file length in quotes, not the MD5 that GET and PUT
                // report, so it differs from both the real services and this stub's own object
                // ETag.
                contents.append("<Contents><Key>").append(xml(k)).append("</Key><LastModified>").append(Instant.ofEpochMilli(f.lastModified()))
                        .append("</LastModified><ETag>\"").append(f.length()).append("\"</ETag><Size>").append(f.length())
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        for (String p : prefixes) {
            contents.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
        }
        // Every matching key comes back in one reply. IsTruncated is always false and max-keys and
        // marker are ignored, whereas the real services return at most 1000 keys per page and
        // continue from the marker.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + xml(bucket) + "</Name><Prefix>" + xml(prefix)
                + "</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><Delimiter>" + xml(delimiter) + "</Delimiter><IsTruncated>false</IsTruncated>"
                + contents + "</ListBucketResult>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String type(String key) {
        return key.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : key.endsWith(".ts") ? "video/mp2t"
                : key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    private static String etag(byte[] body) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            sb.append(String.format("%02x", b));
        }
        return sb.append('"').toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void error(HttpExchange ex, int code, String error, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + xml(message)
                + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(ex, code, "application/xml", "HEAD".equals(ex.getRequestMethod()) ? null : xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("x-obs-request-id", "0");
        ex.getResponseHeaders().set("x-oss-request-id", "0");
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
