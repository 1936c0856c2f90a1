// Stand-in for the Google Drive REST v3 service (www.googleapis.com, drive/v3) that the served
// google-api-services-drive client of sync/DriveApi calls: a small HTTP server on localhost with the
// calls DriveApi makes (files list with its q filter, create with metadata only or with content by
// multipart, media or resumable upload, get with alt=media, update of the metadata, delete). Each file
// is kept in a folder on this machine as "<id>.json" (its metadata) and "<id>" (its content). A request
// without a bearer token (the client gets it from GoogleAuthUtil, the sign-in stand-in) is refused with
// 401; any token is taken, as the stand-in accounts have no server to check them. The system
// property "drive.rest" (DriveRestServer.SETTING) names its root address; DriveApi sets it on its
// Drive.Builder when it is set, and talks to the real service when it is not.
package driverest;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveRestServer {

    public static final String SETTING = "drive.rest";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + "\\s+in\\s+parents");
    private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*" + QUOTED);
    private static final Pattern MIME_TYPE = Pattern.compile("\\bmimeType\\s*=\\s*" + QUOTED);
    private static final Pattern TRASHED = Pattern.compile("\\btrashed\\s*=\\s*(true|false)");

    private final JsonFactory json = GsonFactory.getDefaultInstance();
    private final HttpServer server;
    private final java.io.File dir;
    // resumable uploads begun and not yet sent: upload id -> metadata
    private final Map<String, File> uploads = new HashMap<>();

    private DriveRestServer(java.io.File dir, int port) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException | IOException e) {
                    error(exchange, 500, String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Serves the files of dir on port (0 = any free port) until stop(). */
    public static DriveRestServer start(java.io.File dir, int port) throws IOException {
        return new DriveRestServer(dir, port);
    }

    /** The root address to put in the setting, e.g. http://127.0.0.1:40123/ */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            error(exchange, 401, "Login Required");
            return;
        }
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/download/drive/v3/files/")) {
            // media downloads may come by this path
            path = path.substring("/download".length());
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        // the client gzips the bodies it sends
        byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
        if (path.startsWith("/upload/drive/v3/files")) {
            upload(exchange, method, query, body);
        } else if (path.equals("/drive/v3/files") && "GET".equals(method)) {
            list(exchange, query.get("q"));
        } else if (path.equals("/drive/v3/files") && "POST".equals(method)) {
            send(exchange, 200, store(parse(body), null));
        } else if (path.startsWith("/drive/v3/files/")) {
            String id = path.substring("/drive/v3/files/".length());
            // Drive answers a get of the root alias with that folder's own generated id, but here
            // the id stays "root".
            File file = "root".equals(id)
                    ? new File().setId("root").setName("My Drive").setMimeType(FOLDER).setTrashed(false)
                    : meta(id);
            if (file == null) {
                error(exchange, 404, "File not found: " + id);
            } else if ("GET".equals(method) && "media".equals(query.get("alt"))) {
                byte[] content = Files.readAllBytes(new java.io.File(dir, id).toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
            } else if ("GET".equals(method)) {
                send(exchange, 200, file);
            } else if ("PATCH".equals(method)) {
                File change = parse(body);
                for (Map.Entry<String, Object> field : change.entrySet()) {
                    if (!"id".equals(field.getKey())) {
                        file.set(field.getKey(), field.getValue());
                    }
                }
                file.setModifiedTime(new DateTime(System.currentTimeMillis()));
                write(file, null);
                send(exchange, 200, file);
            } else if ("DELETE".equals(method)) {
                // Only this file's own two files are removed, and the children of a deleted folder
                // stay with its old id as parent, whereas Drive also deletes everything inside a
                // deleted folder.
                new java.io.File(dir, id).delete();
                new java.io.File(dir, id + ".json").delete();
                exchange.sendResponseHeaders(204, -1);
            } else {
                error(exchange, 405, method + " not supported");
            }
        } else {
            error(exchange, 404, "Not found: " + path);
        }
    }

    private void upload(HttpExchange exchange, String method, Map<String, String> query, byte[] body) throws IOException {
        String type = query.get("uploadType");
        if ("resumable".equals(type) && "POST".equals(method)) {
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            synchronized (uploads) {
                uploads.put(uploadId, body.length == 0 ? new File() : parse(body));
            }
            exchange.getResponseHeaders().set("Location",
                    address() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            exchange.sendResponseHeaders(200, -1);
        } else if ("resumable".equals(type) && "PUT".equals(method)) {
            File metadata;
            synchronized (uploads) {
                metadata = uploads.remove(query.get("upload_id"));
            }
            if (metadata == null) {
                error(exchange, 404, "No upload " + query.get("upload_id"));
            } else {
                send(exchange, 200, store(metadata, body));
            }
        } else if ("multipart".equals(type) && "POST".equals(method)) {
            List<byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (parts.size() != 2) {
                error(exchange, 400, "A multipart upload has a metadata part and a media part");
            } else {
                send(exchange, 200, store(parse(parts.get(0)), parts.get(1)));
            }
        } else if ("media".equals(type) && "POST".equals(method)) {
            send(exchange, 200, store(new File(), body));
        } else {
            // New content for an existing file, which Drive takes by PATCH on this path, ends here
            // with 400.
            error(exchange, 400, "Unsupported upload " + method + " " + type);
        }
    }

    private void list(HttpExchange exchange, String q) throws IOException {
        String parent = null;
        String name = null;
        String mimeType = null;
        Boolean trashed = null;
        // Each of the four clauses is searched for on its own, the first match of each counts, and
        // all that are found must hold; or, not, != and the other terms of Drive's query language
        // are ignored.
        if (q != null) {
            Matcher m = IN_PARENTS.matcher(q);
            parent = m.find() ? unquote(m.group(1)) : null;
            m = NAME.matcher(q);
            name = m.find() ? unquote(m.group(1)) : null;
            m = MIME_TYPE.matcher(q);
            mimeType = m.find() ? unquote(m.group(1)) : null;
            m = TRASHED.matcher(q);
            trashed = m.find() ? Boolean.valueOf(m.group(1)) : null;
        }
        // All matches come in one answer with no nextPageToken, and pageSize is not read, whereas
        // Drive splits its results into pages.
        List<File> hits = new ArrayList<>();
        for (File file : all()) {
            if ((parent == null || (file.getParents() != null && file.getParents().contains(parent)))
                    && (name == null || name.equals(file.getName()))
                    && (mimeType == null || mimeType.equals(file.getMimeType()))
                    && (trashed == null || trashed.equals(file.getTrashed()))) {
                hits.add(file);
            }
        }
        send(exchange, 200, new FileList().setFiles(hits));
    }

    private File store(File metadata, byte[] content) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        File file = new File().setId(id).setName(metadata.getName() == null ? "Untitled" : metadata.getName())
                .setMimeType(metadata.getMimeType() == null ? "application/octet-stream" : metadata.getMimeType())
                .setParents(metadata.getParents() == null ? Collections.singletonList("root") : metadata.getParents())
                .setTrashed(false)
                .setCreatedTime(new DateTime(System.currentTimeMillis()))
                .setModifiedTime(new DateTime(System.currentTimeMillis()));
        write(file, content == null && !FOLDER.equals(file.getMimeType()) ? new byte[0] : content);
        return file;
    }

    private synchronized void write(File file, byte[] content) throws IOException {
        if (content != null) {
            Files.write(new java.io.File(dir, file.getId()).toPath(), content);
        }
        Files.write(new java.io.File(dir, file.getId() + ".json").toPath(), json.toString(file).getBytes(UTF8));
    }

    private synchronized File meta(String id) throws IOException {
        java.io.File file = new java.io.File(dir, id + ".json");
        return file.isFile() ? parse(Files.readAllBytes(file.toPath())) : null;
    }

    private List<File> all() throws IOException {
        List<File> files = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".json")) {
                    File file = meta(name.substring(0, name.length() - 5));
                    if (file != null) {
                        files.add(file);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.getCreatedTime().getValue(), b.getCreatedTime().getValue());
            }
        });
        return files;
    }

    private File parse(byte[] body) throws IOException {
        return json.fromString(new String(body, UTF8), File.class);
    }

    /**
     * Every answer carries all stored metadata because the fields parameter is not read; Drive v3
     * returns only kind, id, name and mimeType unless fields asks for more.
     */
    private void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] data = json.toString(answer).getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        byte[] data = ("{\"error\":{\"code\":" + status + ",\"message\":\"" + message.replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\"}}").getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }

    private static String unquote(String value) {
        return value.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // The bodies of a multipart/related request, without their headers.
    private static List<byte[]> parts(String contentType, byte[] body) {
        List<byte[]> parts = new ArrayList<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(UTF8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            byte[] part = Arrays.copyOfRange(body, start, next);
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(UTF8), 0);
            int end = part.length >= 2 && part[part.length - 2] == '\r' && part[part.length - 1] == '\n'
                    ? part.length - 2 : part.length;
            parts.add(Arrays.copyOfRange(part, headersEnd < 0 ? 0 : headersEnd + 4, Math.max(end, headersEnd + 4)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
