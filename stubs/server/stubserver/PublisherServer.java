// Stand-in for the publisher's servers. Every host in the app's URLs resolves to this machine through
// stubs/server/hosts (-Djdk.net.hosts.file); this server answers them all on port 80 (http) and 443
// (https, self-signed certificate made with keytool), building each answer from the sample
// publications under stubs/data: <code>/publication.properties and one folder per issue,
// <code>/<hash>/ with issue.properties, <hash>.pdf, <hash>_toc.xml, <hash>_toc.html, cover.png and an
// optional media/ folder. JDK only, so it also compiles on its own with javac.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PublisherServer {

    /** Only when a test sets this does purchase_validate.php answer verified=1. */
    public static volatile boolean paid = false;

    /** Tests set it to cut the app off: every connection then drops unanswered. */
    public static volatile boolean offline = false;

    /** Tests set it to answer as a server that ignores Range (the whole body, 200) or sends no length (chunked). */
    public static volatile boolean ignoreRange = false;
    public static volatile boolean chunked = false;

    /** Codes (issue hashes) of the contentdone reports received, in order. */
    public static final List<String> contentDone = Collections.synchronizedList(new ArrayList<String>());

    static final File DATA = new File("stubs/data");
    static final File KEYSTORE = new File("target/stub-server/keystore.p12");
    static final String PASSWORD = "stubserver";
    /** Hosts the app reaches over https: the certificate names them all. */
    static final String[] HTTPS_HOSTS = {"api.reader-service.example", "api.publisher.example", "api.reader-catalog.example",
            "api.publishlike.com"};
    /** Fixed entry time, so the same data always gives the same zip bytes (Range resumes rely on it). */
    static final long ZIP_TIME = 1735732800000L;
    static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,12})-(\\d{0,12})");

    private static boolean started;

    private PublisherServer() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            makeKeystore();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            InetAddress local = InetAddress.getByName("api.publisher.example"); // this machine, by the hosts file
            final HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
            final HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "publisher-stub");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", PublisherServer::handle);
                server.setExecutor(pool);
            }
            // The servers' dispatcher threads take the daemon flag of the thread that starts them.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("publisher server stand-in did not start", e);
        }
    }

    /** Self-signed key pair for the https hosts, written once (to a temporary name, then moved). */
    private static void makeKeystore() throws Exception {
        if (KEYSTORE.isFile()) {
            return;
        }
        KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
        File tmp = new File(KEYSTORE.getPath() + "." + ProcessHandle.current().pid());
        tmp.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HTTPS_HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stubserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HTTPS_HOSTS[0], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", tmp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !tmp.isFile()) {
            throw new IOException("keytool failed: " + out);
        }
        Files.move(tmp.toPath(), KEYSTORE.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    static void handle(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close(); // the connection drops with no answer, as with no network
            return;
        }
        try {
            byte[] body = readAll(ex.getRequestBody());
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> form = post ? parse(new String(body, StandardCharsets.UTF_8)) : q;
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/v2/") ? path.substring(4) : "";
            if (!answer(ex, name, post, q, form)) {
                send(ex, 404, "text/plain", bytes("not found"));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Sends the answer for a known request and returns true; false means 404. */
    private static boolean answer(HttpExchange ex, String name, boolean post, Map<String, String> q,
                                  Map<String, String> form) throws Exception {
        String code = q.getOrDefault("code", "");
        String type = q.getOrDefault("type", "");
        File pub = publication(code);
        File issue = issue(code);
        switch (name) {
            case "catalog.api.php":
            case "publishlike.api.php":
                return type.equals("xmllist") && pub != null && send(ex, 200, XML, catalogue(pub));
            case "download2.php":
                if (type.equals("magazineslist_xml")) {
                    return send(ex, 200, XML, publicationList());
                }
                return type.equals("one_xml_toc") && issue != null
                        && send(ex, 200, XML, read(new File(issue, issue.getName() + "_toc.xml")));
            case "issues.api.php":
                return type.equals("zip") && issue != null && send(ex, 200, ZIP, zip(issue, issueFiles(issue)));
            case "media.api.php":
                return type.equals("mmzip2") && issue != null
                        && send(ex, 200, ZIP, zip(new File(issue, "media"), files(new File(issue, "media"))));
            case "solteto.api.php":
                if (type.equals("bigcover")) {
                    return issue != null && send(ex, 200, "image/png", read(new File(issue, "cover.png")));
                }
                return type.equals("toc") && pub != null && send(ex, 200, ZIP, zip(null, previews(pub)));
            case "getIssueHash.php": {
                File asked = issue(form.getOrDefault("issueID", ""));
                if (!post || asked == null || !"get".equals(form.get("action"))) {
                    return false;
                }
                String token = sha256(asked.getName() + "|" + form.getOrDefault("DeviceID", "")).substring(0, 32);
                return send(ex, 200, XML, bytes(XML_HEAD + "<response><issueId>" + asked.getName()
                        + "</issueId><hashToken>" + token + "</hashToken></response>"));
            }
            case "purchase_validate.php": {
                if (!post) {
                    return false;
                }
                StringBuilder json = new StringBuilder("[");
                Matcher m = PRODUCT_ID.matcher(form.getOrDefault("purchases_list", ""));
                while (m.find()) {
                    json.append(json.length() > 1 ? "," : "").append("{\"productId\":\"").append(m.group(1))
                            .append("\",\"verified\":").append(paid ? 1 : 0).append('}');
                }
                return send(ex, 200, "application/json", bytes(json.append(']').toString()));
            }
            case "analytics.php": {
                File asked = publication(form.getOrDefault("izd_hash", ""));
                String id = asked == null ? null : props(new File(asked, "publication.properties")).getProperty("analytics_id");
                return post && id != null && send(ex, 200, "text/plain", bytes(id));
            }
            case "reader.api.php":
                if (type.equals("contentdone") && post && issue != null) {
                    contentDone.add(code);
                    return send(ex, 200, "text/plain", bytes("ok"));
                }
                return type.equals("advest") && !post && issue != null && send(ex, 200, HTML, advertisers(issue));
            case "redirect.php": {
                String url = q.getOrDefault("url", "");
                if (url.isEmpty()) {
                    return false;
                }
                ex.getResponseHeaders().set("Location", url);
                ex.sendResponseHeaders(302, -1);
                return true;
            }
            case "subscriptions.php":
                // check_subscription, check_quittance, get_issues, registration: no subscription.
                return post && send(ex, 200, "text/plain", bytes("false"));
            default:
                return false;
        }
    }

    static final String XML = "text/xml; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";
    static final String ZIP = "application/zip";
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /** The catalogue, newest issue first, without white space between tags. */
    static byte[] catalogue(File pub) throws IOException {
        Properties pp = props(new File(pub, "publication.properties"));
        StringBuilder x = new StringBuilder(XML_HEAD + "<catalogue><publication id=\"" + pub.getName() + "\"><title>")
                .append(esc(pp.getProperty("name", ""))).append("</title>");
        List<File> issues = issues(pub);
        Map<File, Properties> all = new HashMap<>();
        for (File f : issues) {
            all.put(f, props(new File(f, "issue.properties")));
        }
        issues.sort((a, b) -> all.get(b).getProperty("date", "").compareTo(all.get(a).getProperty("date", "")));
        for (File f : issues) {
            Properties p = all.get(f);
            x.append("<issue><id>").append(f.getName()).append("</id>");
            for (String tag : new String[] {"title", "price", "month", "year", "headline", "story", "issuenum",
                    "sort_direct", "date"}) {
                x.append('<').append(tag).append('>').append(esc(p.getProperty(tag, ""))).append("</").append(tag).append('>');
            }
            x.append("</issue>");
        }
        return bytes(x.append("</publication></catalogue>").toString());
    }

    static byte[] publicationList() throws IOException {
        StringBuilder x = new StringBuilder(XML_HEAD + "<publications>");
        for (File pub : dirs(DATA)) {
            File f = new File(pub, "publication.properties");
            if (f.isFile()) {
                Properties p = props(f);
                x.append("<publication><id>").append(pub.getName()).append("</id><name>")
                        .append(esc(p.getProperty("name", ""))).append("</name><editor_email>")
                        .append(esc(p.getProperty("editor_email", ""))).append("</editor_email></publication>");
            }
        }
        return bytes(x.append("</publications>").toString());
    }

    static byte[] advertisers(File issue) throws IOException {
        Properties p = props(new File(issue, "issue.properties"));
        StringBuilder x = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Advertisers</title>"
                + "</head><body><h1>Advertisers in ").append(esc(p.getProperty("title", ""))).append("</h1><ul>");
        for (String a : p.getProperty("advertisers", "").split(",")) {
            if (!a.trim().isEmpty()) {
                x.append("<li>").append(esc(a.trim())).append("</li>");
            }
        }
        return bytes(x.append("</ul></body></html>").toString());
    }

    /** The issue zip: its PDF (a name containing "pdf", which the app unpacks as <hash>.fty) and toc xml. */
    static List<File> issueFiles(File issue) {
        List<File> out = new ArrayList<>();
        for (File f : files(issue)) {
            if (f.getParentFile().equals(issue) && (f.getName().endsWith(".pdf") || f.getName().endsWith("_toc.xml"))) {
                out.add(f);
            }
        }
        return out;
    }

    static List<File> previews(File pub) {
        List<File> out = new ArrayList<>();
        for (File issue : issues(pub)) {
            File f = new File(issue, issue.getName() + "_toc.html");
            if (f.isFile()) {
                out.add(f);
            }
        }
        return out;
    }

    /** Entries are named by their path under base (a media zip keeps its folders), or flat when base is null. */
    static byte[] zip(File base, List<File> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                ZipEntry e = new ZipEntry(base == null ? f.getName()
                        : base.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
                e.setTime(ZIP_TIME);
                zip.putNextEntry(e);
                zip.write(read(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Sends body (or the part a "Range: bytes=N-[M]" header asks for, as 206); always returns true. */
    static boolean send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        int from = 0;
        int to = body.length;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && !ignoreRange) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                long a = Long.parseLong(m.group(1));
                long b = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
                if (a > b) {
                    h.set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    return true;
                }
                status = 206;
                from = (int) a;
                to = (int) b + 1;
                h.set("Content-Range", "bytes " + a + "-" + b + "/" + body.length);
            }
        }
        h.set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, to == from ? -1 : chunked ? 0 : to - from);
        if (to > from) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, to - from);
            }
        }
        return true;
    }

    /** The publication folder for a code, or null. */
    static File publication(String code) {
        File dir = new File(DATA, code);
        return new File(dir, "publication.properties").isFile() ? dir : null;
    }

    /** The issue folder for a hash, in whichever publication holds it, or null. */
    static File issue(String hash) {
        for (File pub : dirs(DATA)) {
            File dir = new File(pub, hash);
            if (new File(dir, "issue.properties").isFile()) {
                return dir;
            }
        }
        return null;
    }

    static List<File> issues(File pub) {
        List<File> out = new ArrayList<>();
        for (File dir : dirs(pub)) {
            if (new File(dir, "issue.properties").isFile()) {
                out.add(dir);
            }
        }
        return out;
    }

    static List<File> dirs(File parent) {
        List<File> out = new ArrayList<>();
        File[] list = parent.listFiles(File::isDirectory);
        if (list != null) {
            Collections.addAll(out, list);
        }
        Collections.sort(out);
        return out;
    }

    /** Every file under dir, sorted by path (none when dir is missing). */
    static List<File> files(File dir) {
        List<File> out = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    out.addAll(files(f));
                } else {
                    out.add(f);
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    static Properties props(File f) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    /** Query or form fields; the first value of a name wins. */
    static Map<String, String> parse(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null) {
            return out;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // left as sent
            }
            out.putIfAbsent(key, value);
        }
        return out;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes(s))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
