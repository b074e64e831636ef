// Stand-in for the app's content server: a small local HTTP server that serves the sample files beside it (stubs/server/files).
/*
 * What it serves (paths under stubs/server/files, read from the working directory, which is the
 * project root when Maven runs the tests; {base} in text files becomes http://127.0.0.1:<port>):
 *   /config.xml                       app config (ConfigDto), fetched first by conf.SyncService
 *   /adv/mapping_android.json         ADV multitag mapping (ads.DfpManager.initialize)
 *   /version/rules.xml                version rules (model.dto.version); no rule matches "1.0"
 *   /themes/themes.zip                themes archive (css/js), unzipped to staging/template
 *   /structure/spy.xml                structure spy (SpyDto): points at structure.xml and index.xml
 *   /structure/structure.xml          sections, groups and pages (StructureDto)
 *   /structure/index.xml              pdeip index (IndexPdeipDto) used by PathTranslator
 *   /pages/...                        page contents (html, xml) and page resources (json)
 *   /templates/article.xsl            page template (fetched from config "templatesFolder")
 *   /ux/app_ux.xml, /ui/app_ui.xml    navigation bar (UxDto) and drawer/bar style (StyleDto)
 *   /messages/messages.xml            texts (MessageUrlXmlDto)
 *   /img/*.png                        navigation bar icons
 *   /b/ss/...                         analytics hits (the Adobe library's POSTs), taken with 200
 *   /search?text=&product=&issue=     the PDF SDK's search (global.xml's iPadUrlSearch): the pages of
 *                                     newsstand/<product>/<issue>/issue.xml whose section or title
 *                                     holds the text, as <results><result .../></results>
 * Other endpoints (subscription, login, newsstand) answer 404 until a test or the start command
 * sets them with setResponse. Every request is recorded. Files are answered with ETag and
 * Last-Modified, and conditional GETs get 304.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FILES_ROOT = "stubs/server/files";

    /** One recorded request. Header names are looked up without regard to case. */
    public static final class Request {
        public final String method;
        /** Path with the query, if any, e.g. "/config.xml?x=1". */
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** First value of the header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String bodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    private static final class CannedResponse {
        final int status;
        final byte[] body;
        final String contentType;

        CannedResponse(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final int requestedPort;
    private final Path filesRoot;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, CannedResponse> responses = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer() {
        this(DEFAULT_PORT);
    }

    /** Port 0 picks a free port; getBaseUrl then reports it. */
    public StandInServer(int port) {
        this(port, Paths.get(DEFAULT_FILES_ROOT));
    }

    public StandInServer(int port, Path filesRoot) {
        this.requestedPort = port;
        this.filesRoot = filesRoot.toAbsolutePath().normalize();
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // The port of a server just stopped can take a moment to free up.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            awaitClientsIdle();
        }
    }

    /**
     * Waits (at most 30 s) until the app under test no longer runs calls to this server, or their
     * answers, in its background threads, so that none of that work runs on into the next test's
     * app (a test's end stands for the end of the app's process).
     */
    private static void awaitClientsIdle() {
        long end = System.currentTimeMillis() + 30000;
        while (clientsBusy() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean clientsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (thread.getKey() == Thread.currentThread() || state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.belnodex.") || name.startsWith("com.lansano.") || name.startsWith("it.rcs.")
                        || name.startsWith("okhttp3.RealCall")) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("server not started");
        }
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Path getFilesRoot() {
        return filesRoot;
    }

    /** A copy of the requests received so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The recorded requests whose path (query left out) equals the given path. */
    public List<Request> getRequests(String path) {
        List<Request> res = new ArrayList<>();
        for (Request r : getRequests()) {
            if (stripQuery(r.path).equals(path)) {
                res.add(r);
            }
        }
        return res;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Waits up to timeoutMillis for a request to the path; returns it, or null on timeout. */
    public Request awaitRequest(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            List<Request> found = getRequests(path);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Answers the path (matched with its query first, then without) with this status and body, for
     * any method, instead of a file. {base} in the body is replaced. The content type is guessed
     * from the body: JSON when it starts with { or [, XML when it starts with <, else text.
     */
    public void setResponse(String path, int status, String body) {
        setResponse(path, status, body, null);
    }

    public void setResponse(String path, int status, String body, String contentType) {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        responses.put(path, new CannedResponse(status, bytes, contentType != null ? contentType : guessType(body)));
    }

    public void removeResponse(String path) {
        responses.remove(path);
    }

    public void clearResponses() {
        responses.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String pathWithQuery = query == null ? rawPath : rawPath + "?" + query;
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            requests.add(new Request(exchange.getRequestMethod(), pathWithQuery,
                    Collections.unmodifiableMap(headers), body));

            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            CannedResponse canned = responses.get(pathWithQuery);
            if (canned == null) {
                canned = responses.get(rawPath);
            }
            if (canned != null) {
                byte[] out = replaceBase(canned.body);
                send(exchange, canned.status, canned.contentType, out, head);
                return;
            }

            // The analytics collection server: a hit is recorded above and taken.
            if (rawPath.startsWith("/b/ss/")) {
                send(exchange, 200, "text/plain; charset=utf-8", new byte[0], head);
                return;
            }

            if (rawPath.equals("/search")) {
                send(exchange, 200, "application/xml; charset=utf-8", search(query), head);
                return;
            }

            Path file = filesRoot.resolve(rawPath.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(filesRoot) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain; charset=utf-8",
                        ("Not found: " + rawPath).getBytes(StandardCharsets.UTF_8), head);
                return;
            }
            serveFile(exchange, file, head);
        } catch (RuntimeException | IOException e) {
            try {
                send(exchange, 500, "text/plain; charset=utf-8",
                        String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
            } catch (IOException | RuntimeException ignored) {
                // the response may already be under way
            }
        } finally {
            exchange.close();
        }
    }

    /** The search's answer: a result for each page of the asked issue whose section or title holds the text. */
    private byte[] search(String query) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String text = params.getOrDefault("text", "").toLowerCase(Locale.ROOT);
        Path issueFile = filesRoot.resolve("newsstand").resolve(params.getOrDefault("product", ""))
                .resolve(params.getOrDefault("issue", "")).resolve("issue.xml").normalize();
        StringBuilder out = new StringBuilder("<results>");
        if (!text.isEmpty() && issueFile.startsWith(filesRoot) && Files.isRegularFile(issueFile)) {
            try {
                Element issue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(issueFile.toFile()).getDocumentElement();
                NodeList pages = issue.getElementsByTagName("document");
                for (int i = 0; i < pages.getLength(); i++) {
                    Element page = (Element) pages.item(i);
                    if ((page.getAttribute("section") + " " + page.getAttribute("title")).toLowerCase(Locale.ROOT).contains(text)) {
                        out.append("<result").append(attribute("date", issue.getAttribute("title")))
                                .append(attribute("dateString", issue.getAttribute("name")))
                                .append(attribute("section", page.getAttribute("section")))
                                .append(attribute("page", page.getAttribute("name")))
                                .append(attribute("pageString", page.getAttribute("name")))
                                .append(attribute("title", page.getAttribute("title"))).append("/>");
                    }
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return out.append("</results>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String attribute(String name, String value) {
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"";
    }

    private void serveFile(HttpExchange exchange, Path file, boolean head) throws IOException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        byte[] bytes = Files.readAllBytes(file);
        if (isText(name)) {
            bytes = replaceBase(bytes);
        }
        // HTTP dates have one-second precision.
        long modifiedSeconds = Files.getLastModifiedTime(file).toMillis() / 1000;
        String lastModified = HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modifiedSeconds), ZoneOffset.UTC));
        String etag = "\"" + sha1(bytes) + "\"";

        Headers rh = exchange.getResponseHeaders();
        rh.set("ETag", etag);
        rh.set("Last-Modified", lastModified);

        // As in RFC 7232, If-None-Match decides when present; If-Modified-Since only without it.
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified;
        if (ifNoneMatch != null) {
            notModified = etagMatches(ifNoneMatch, etag);
        } else if (ifModifiedSince != null) {
            Long since = parseHttpDate(ifModifiedSince);
            notModified = since != null && since >= modifiedSeconds;
        } else {
            notModified = false;
        }
        if (notModified) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, contentType(name), bytes, head);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean head) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (head || status == 204 || status == 304) {
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // A fixed length makes the JDK server send the exact Content-Length (0 means chunked).
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private byte[] replaceBase(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (!text.contains("{base}")) {
            return bytes;
        }
        return text.replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    private static boolean etagMatches(String header, String etag) {
        for (String candidate : header.split(",")) {
            String c = candidate.trim();
            if (c.startsWith("W/")) {
                c = c.substring(2);
            }
            if (c.equals("*") || c.equals(etag) || ("\"" + c + "\"").equals(etag)) {
                return true;
            }
        }
        return false;
    }

    private static Long parseHttpDate(String value) {
        try {
            return ZonedDateTime.parse(value.trim(), HTTP_DATE).toEpochSecond();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String stripQuery(String path) {
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    private static boolean isText(String name) {
        return name.endsWith(".xml") || name.endsWith(".json") || name.endsWith(".html") || name.endsWith(".htm")
                || name.endsWith(".css") || name.endsWith(".js") || name.endsWith(".txt") || name.endsWith(".xsl");
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (name.endsWith(".xsl")) return "application/xslt+xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static String guessType(String body) {
        String t = body == null ? "" : body.trim();
        if (t.startsWith("{") || t.startsWith("[")) return "application/json; charset=utf-8";
        if (t.startsWith("<")) return "application/xml; charset=utf-8";
        return "text/plain; charset=utf-8";
    }
}
