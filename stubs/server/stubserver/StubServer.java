package stubserver;

/*
 * STAND-IN for the app's servers (outside code that cannot be had): the management gateway, the
 * LiveUpdate / upgrade file servers, the URL reputation service and the collector's upload and
 * LiveUpdate servers. Test code only (test source root stubs/server). It serves only what a run
 * gives it; nothing is canned.
 *
 * Use from a test:
 *   StubServer server = StubServer.start();   // 127.0.0.1, two free ports; stop() at the end
 *   server.gatewayHost()    "127.0.0.1:PORT" of the HTTPS gateway: what the user types at enrollment
 *                           (CommonUtils.appendPort keeps an explicit port) and the stored account id.
 *   server.httpBase()       "http://127.0.0.1:PORT2" for plain HTTP (LiveUpdate ServerName, luServer,
 *                           collector_url ...). server.gatewayBase() is "https://127.0.0.1:PORT".
 * The HTTPS client trusts the gateway through the JVM's javax.net.ssl.trustStore, which the build's
 *   surefire argLine sets to stubs/server/gateway.p12 (self-signed, CN/SAN 127.0.0.1, password
 *   changeit, PKCS12). start() sets http.proxyHost/http.proxyPort (only if not set already) to the
 *   first running server's HTTP port, so a fixed host the code names (http://reputation.example/...) reaches it
 *   (127.* and localhost still go direct). stop() clears the proxy settings it set.
 *
 * Gateway (HTTPS), paths under /MobileSecurityGateway/:
 *   POST EnrollmentService.svc/EnrollDevice  <enrollrequest><deviceid/><devicetype/><username/><password/>
 *        account given by addAccount(user, password): 200 <enrollresponse><enrollmentID>KEY</...>, KEY is
 *        a new account key (now known); other accounts: 401. enrolledKey(user) reads the last KEY.
 *   GET  PolicyService.svc/Policies/{key}/{serial}   unknown key: 404 ("unknown device");
 *        setPolicy(serial, xml): 304 when {serial} equals it ("not modified"), else 200 with xml;
 *        no policy set: 304.
 *   GET  ActionService.svc/PendingCommands/{key}     unknown key: 404; else 200
 *        <commands xmlns=...>queued command elements</commands>; queueCommand(key, "<command cmdid=.. cmd=..>..")
 *        entries are served once each, then an empty <commands/> list.
 *   POST NSEService.svc/ProcessNSE/{key}             unknown key: 404; else 200 (empty body), kept.
 *   addDevice(key) makes a key known without enrollment; forgetDevice(key) makes it unknown.
 * Files: putFile("/path/name", bytes) is served by GET on both ports; anything else is 404.
 *   (A JDK client sends a URL with raw spaces unencoded; the server then sees the path cut at the
 *   first space: encode spaces as %20.)
 * Reputation (HTTP, any host through the proxy): GET /brief?url=U answers <BRIEF><PHISH cnt="1"/></BRIEF>
 *   when U was given to addUnsafeUrl(U), else <BRIEF/>.
 * Uploads (HTTP): acceptUploads("/path") makes POST to that path answer 200 (kept); redirectOnce("/a",
 *   "/b", 301|302|307) makes the next POST to /a answer that code with Location http://127.0.0.1:PORT2/b.
 *   Other POSTs: 404.
 * Every request is kept: requests(pathPart) lists those whose path contains pathPart (method, path,
 *   query, body), e.g. requests("ProcessNSE"), requests("/upload"), requests("Policies/").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** A request the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final String GW = "/MobileSecurityGateway/";
    private static final String PASSWORD = "changeit";

    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean proxySet;

    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, String> enrolledKeys = new HashMap<String, String>();
    private final Set<String> devices = new HashSet<String>();
    private final Map<String, List<String>> commands = new HashMap<String, List<String>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Set<String> unsafeUrls = new HashSet<String>();
    private final Set<String> uploadPaths = new HashSet<String>();
    private final Map<String, String[]> redirects = new HashMap<String, String[]>();
    private final List<Request> requests = new ArrayList<Request>();
    private String policySerial;
    private String policyXml;

    private StubServer() throws Exception {
        File keyFile = keyStoreFile();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyFile);
        try {
            keyStore.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", this::handleGateway);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handlePlain);
        http.setExecutor(executor);
    }

    /** The committed self-signed key store of the gateway (also the client's trust store). */
    public static File keyStoreFile() {
        return new File(System.getProperty("basedir", "."), "stubs/server/gateway.p12");
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.https.start();
        server.http.start();
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
            server.proxySet = true;
        }
        return server;
    }

    public void stop() {
        if (proxySet) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    public String gatewayHost() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    public String gatewayBase() {
        return "https://" + gatewayHost();
    }

    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public synchronized String enrolledKey(String user) {
        return enrolledKeys.get(user);
    }

    public synchronized void addDevice(String accountKey) {
        devices.add(accountKey);
    }

    public synchronized void forgetDevice(String accountKey) {
        devices.remove(accountKey);
    }

    public synchronized void setPolicy(String serial, String xml) {
        policySerial = serial;
        policyXml = xml;
    }

    public synchronized void queueCommand(String accountKey, String commandXml) {
        List<String> list = commands.get(accountKey);
        if (list == null) {
            list = new ArrayList<String>();
            commands.put(accountKey, list);
        }
        list.add(commandXml);
    }

    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public synchronized void addUnsafeUrl(String url) {
        unsafeUrls.add(url);
    }

    public synchronized void acceptUploads(String path) {
        uploadPaths.add(path);
    }

    public synchronized void redirectOnce(String fromPath, String toPath, int code) {
        redirects.put(fromPath, new String[] {toPath, String.valueOf(code)});
    }

    public synchronized List<Request> requests(String pathPart) {
        List<Request> result = new ArrayList<Request>();
        for (Request r : requests) {
            if (r.path.contains(pathPart)) {
                result.add(r);
            }
        }
        return result;
    }

    private synchronized Request record(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                ex.getRequestURI().getRawQuery(), body);
        requests.add(r);
        return r;
    }

    private void handleGateway(HttpExchange ex) throws IOException {
        try {
            Request r = record(ex);
            if (!r.path.startsWith(GW)) {
                sendFile(ex, r);
                return;
            }
            String rest = r.path.substring(GW.length());
            String[] parts = rest.split("/");
            if ("POST".equals(r.method) && rest.equals("EnrollmentService.svc/EnrollDevice")) {
                enroll(ex, r.bodyText());
            } else if ("GET".equals(r.method) && rest.startsWith("PolicyService.svc/Policies/") && parts.length == 4) {
                policy(ex, parts[2], parts[3]);
            } else if ("GET".equals(r.method) && rest.startsWith("ActionService.svc/PendingCommands/")
                    && parts.length == 3) {
                pendingCommands(ex, parts[2]);
            } else if ("POST".equals(r.method) && rest.startsWith("NSEService.svc/ProcessNSE/") && parts.length == 3) {
                send(ex, isKnown(parts[2]) ? 200 : 404, "");
            } else {
                sendFile(ex, r);
            }
        } finally {
            ex.close();
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    private void enroll(HttpExchange ex, String body) throws IOException {
        String user = element(body, "username");
        String password = element(body, "password");
        String key = null;
        synchronized (this) {
            if (user != null && password != null && password.equals(accounts.get(user))
                    && element(body, "deviceid") != null) {
                key = UUID.randomUUID().toString();
                devices.add(key);
                enrolledKeys.put(user, key);
            }
        }
        if (key == null) {
            send(ex, 401, "");
        } else {
            send(ex, 200, "<enrollresponse xmlns=\"http://lanretro.com/MobileSecurity\"><enrollmentID>" + key
                    + "</enrollmentID></enrollresponse>");
        }
    }

    private synchronized boolean isKnown(String key) {
        return devices.contains(key);
    }

    private void policy(HttpExchange ex, String key, String serial) throws IOException {
        String xml;
        synchronized (this) {
            xml = (policyXml == null || policySerial.equals(serial)) ? null : policyXml;
        }
        if (!isKnown(key)) {
            send(ex, 404, "");
        } else if (xml == null) {
            ex.sendResponseHeaders(304, -1);
        } else {
            send(ex, 200, xml);
        }
    }

    private void pendingCommands(HttpExchange ex, String key) throws IOException {
        if (!isKnown(key)) {
            send(ex, 404, "");
            return;
        }
        StringBuilder xml = new StringBuilder("<commands xmlns=\"http://lanretro.com/MobileSecurity\">");
        synchronized (this) {
            List<String> list = commands.remove(key);
            if (list != null) {
                for (String c : list) {
                    xml.append(c);
                }
            }
        }
        send(ex, 200, xml.append("</commands>").toString());
    }

    private void handlePlain(HttpExchange ex) throws IOException {
        try {
            Request r = record(ex);
            if ("GET".equals(r.method) && "/brief".equals(r.path)) {
                String url = "";
                String q = r.query == null ? "" : r.query;
                for (String pair : q.split("&")) {
                    if (pair.startsWith("url=")) {
                        url = URLDecoder.decode(pair.substring(4), "UTF-8");
                    }
                }
                boolean unsafe;
                synchronized (this) {
                    unsafe = unsafeUrls.contains(url);
                }
                send(ex, 200, unsafe ? "<BRIEF><PHISH cnt=\"1\"/></BRIEF>" : "<BRIEF/>");
            } else if ("POST".equals(r.method)) {
                String[] redirect;
                boolean accepted;
                synchronized (this) {
                    redirect = redirects.remove(r.path);
                    accepted = uploadPaths.contains(r.path);
                }
                if (redirect != null) {
                    ex.getResponseHeaders().add("Location", httpBase() + redirect[0]);
                    send(ex, Integer.parseInt(redirect[1]), "");
                } else {
                    send(ex, accepted ? 200 : 404, "");
                }
            } else {
                sendFile(ex, r);
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, Request r) throws IOException {
        byte[] content;
        synchronized (this) {
            content = files.get(r.path);
        }
        if (!"GET".equals(r.method) || content == null) {
            send(ex, 404, "");
            return;
        }
        ex.sendResponseHeaders(200, content.length);
        OutputStream out = ex.getResponseBody();
        out.write(content);
        out.close();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
