// Stand-in for the portal (test double, not app code). The app talks to an outside portal server
// on many https .example hosts; this small server plays that portal on 127.0.0.1:443 for tests and
// local runs. It keeps real state in memory (accounts and keys, one-use pairing codes, board
// sessions, messages, heartbeats, events, reports ...), seeded from stubs/portal/seed.json, and
// answers every request the app makes with the JSON shapes the app reads.
//
// Use: PortalStandIn.start() (idempotent), PortalStandIn.trustItInThisJvm() before the first TLS
// call, and run the JVM with -Djdk.net.hosts.file=stubs/portal/hosts. On its own:
//   javac -d /tmp/portalstub stubs/portal/portalstub/*.java
//   java -cp /tmp/portalstub portalstub.PortalStandIn      (as root: it listens on port 443)
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class PortalStandIn {

    /** Every host the app names; all of them are served alike (see also stubs/portal/hosts). */
    public static final String[] HOSTS = {
        "live.portal-host.example", "portal-host.example", "board.portal.example", "live.portal.example",
        "portal.example", "mirror.portal.example", "live.board.example", "server.example",
        "api.board-service.example", "live.board-service.example", "board-service.example",
        "alpha.example", "beta.example", "gamma.example", "live.board-portal.example",
        "www.shop.example", "shop.northwind-sensors.example", "northwind-sensors.example",
    };
    public static final String SESSION_COOKIE = "airlert_board_session";
    public static final String PROBE_BODY = "OK airlert php";

    private static final String API = "/php/api/v1/";
    private static final String LB = API + "live_board/";
    private static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private static PortalStandIn running;

    private final HttpsServer server;
    private final PortalCert cert;
    private final Path seedFile;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();

    // ---- state (guarded by lock) ----
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> pairingCodes = new LinkedHashMap<>();   // code -> key id
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();       // cookie -> key id
    private final Map<String, Map<String, Object>> homeWifiByDevice = new LinkedHashMap<>();
    private final List<Map<String, Object>> heartbeats = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> crashReports = new ArrayList<>();
    private final List<Map<String, Object>> contactMessages = new ArrayList<>();
    private final List<Map<String, Object>> firstRuns = new ArrayList<>();
    private final List<Map<String, Object>> sensorLogs = new ArrayList<>();
    private final List<Map<String, Object>> homeWifiReports = new ArrayList<>();
    private final List<Map<String, Object>> signIns = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Set<String> downHosts = new HashSet<>();
    private final Set<String> failingPaths = new HashSet<>();
    private final Set<String> heldPaths = new HashSet<>();
    private List<Object> suppliers = new ArrayList<>();
    private List<Object> lookupGroups = new ArrayList<>();
    private Map<String, Object> appVersion = new LinkedHashMap<>();
    private String boardBuild = "";
    private long nextId;

    /** One account (one device key) of the portal. */
    static final class Account {
        String keyId, secret, label, username, password, role;
        List<Map<String, Object>> hubs = new ArrayList<>(), contacts = new ArrayList<>();
        List<Map<String, Object>> messages = new ArrayList<>(), outbound = new ArrayList<>();
        Map<String, Object> groups = new LinkedHashMap<>(), arc = new LinkedHashMap<>();
        List<String> ssids = new ArrayList<>();
        boolean paused;
        int pollOk, pollFail;
        String lastError = "", createdAt;
        Long lastHeartbeatMs;
        Map<String, Object> lastDevice = new LinkedHashMap<>();
    }

    private static final class Req {
        String method, host, path, body;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> cookies = new LinkedHashMap<>();
        HttpExchange ex;

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }
    }

    private static final class Resp extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type, body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, String body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Route { Resp handle(Req r) throws Exception; }

    // ------------------------------------------------------------------ start / stop

    /** Starts the stand-in once per JVM (class loader) and returns the running instance. */
    public static synchronized PortalStandIn start() {
        if (running != null) return running;
        try {
            running = new PortalStandIn(Integer.getInteger("portalstub.port", 443));
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("portal stand-in failed to start: " + e, e);
        }
    }

    /** Listens where the JVM's hosts file (jdk.net.hosts.file) points the portal's names, else on loopback. */
    private static InetAddress bindAddress() throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(hosts))) {
                String t = line.trim();
                if (!t.isEmpty() && !t.startsWith("#")) return InetAddress.getByName(t.split("\\s+")[0]);
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    private PortalStandIn(int port) throws Exception {
        seedFile = findSeed();
        cert = PortalCert.generate(HOSTS);
        server = HttpsServer.create(new InetSocketAddress(bindAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(cert.serverContext()));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "portal-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        defineRoutes();
        reset();
        // The server's dispatcher thread takes its daemon flag from the thread that starts it, so
        // start it from a daemon thread: a test JVM is never held open by the stand-in.
        Thread starter = new Thread(server::start, "portal-standin-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The trust store (PKCS12, password PortalCert.PASSWORD) holding the stand-in's certificate. */
    public Path trustStore() { return cert.trustStore; }

    /**
     * Starts the stand-in if needed and makes this JVM trust it (javax.net.ssl.trustStore*). Call
     * before the first TLS connection of the JVM: default TLS contexts read these once.
     */
    public static PortalStandIn trustItInThisJvm() {
        PortalStandIn p = start();
        System.setProperty("javax.net.ssl.trustStore", p.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PortalCert.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return p;
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn p = start();
        System.out.println("Portal stand-in listening on https://127.0.0.1:"
            + p.server.getAddress().getPort() + " for: " + String.join(" ", HOSTS));
        System.out.println("Seed: " + p.seedFile);
        System.out.println("Trust store: " + p.trustStore() + " (PKCS12, password " + PortalCert.PASSWORD + ")");
        System.out.flush();
        Thread.currentThread().join();
    }

    private static Path findSeed() {
        String prop = System.getProperty("portalstub.seed");
        if (prop != null && !prop.isBlank()) return Path.of(prop);
        Path rel = Path.of("stubs", "portal", "seed.json");
        if (Files.isRegularFile(rel)) return rel.toAbsolutePath();
        try {
            Path p = Path.of(PortalStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; p != null; p = p.getParent()) {
                if (Files.isRegularFile(p.resolve(rel))) return p.resolve(rel);
            }
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("seed.json not found: set -Dportalstub.seed=<path>");
    }

    // ------------------------------------------------------------------ seed state

    /** Puts every piece of state back to what the seed file says. */
    @SuppressWarnings("unchecked")
    public void reset() {
        Map<String, Object> seed;
        try {
            seed = (Map<String, Object>) Json.parse(Files.readString(seedFile));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + seedFile, e);
        }
        synchronized (lock) {
            accounts.clear(); pairingCodes.clear(); usedCodes.clear(); sessions.clear();
            homeWifiByDevice.clear(); heartbeats.clear(); events.clear(); crashReports.clear();
            contactMessages.clear(); firstRuns.clear(); sensorLogs.clear(); homeWifiReports.clear();
            signIns.clear(); requests.clear(); downHosts.clear(); failingPaths.clear(); heldPaths.clear();
            lock.notifyAll();
            boardBuild = "";
            nextId = 1000;
            long now = System.currentTimeMillis();
            for (Object o : list(seed.get("accounts"))) {
                Map<String, Object> m = (Map<String, Object>) o;
                Account a = new Account();
                a.keyId = str(m.get("key_id"));
                a.secret = str(m.get("secret"));
                a.label = str(m.get("label"));
                a.username = str(m.get("username"));
                a.password = str(m.get("password"));
                a.role = str(m.get("role"));
                a.createdAt = ISO.format(Instant.ofEpochMilli(now - 30L * 86_400_000L));
                for (Object h : list(m.get("hubs"))) a.hubs.add((Map<String, Object>) h);
                for (Object c : list(m.get("contacts"))) a.contacts.add((Map<String, Object>) c);
                for (Object x : list(m.get("messages"))) a.messages.add(stamped((Map<String, Object>) x, now));
                for (Object x : list(m.get("outbound_logs"))) a.outbound.add(stamped((Map<String, Object>) x, now));
                a.groups = copy(map(m.get("groups")));
                a.arc = copy(map(m.get("arc")));
                Map<String, Object> wifi = map(m.get("home_wifi"));
                for (Object s : list(wifi.get("ssids"))) a.ssids.add(str(s));
                a.paused = Boolean.TRUE.equals(wifi.get("paused"));
                accounts.put(a.keyId, a);
            }
            for (Object o : list(seed.get("pairing_codes"))) {
                Map<String, Object> m = (Map<String, Object>) o;
                pairingCodes.put(str(m.get("code")), str(m.get("key_id")));
            }
            suppliers = list(seed.get("suppliers"));
            lookupGroups = list(seed.get("lookup_groups"));
            appVersion = map(seed.get("app_version"));
        }
    }

    /** A seeded message/log row gets an id and a creation time age_s seconds before now. */
    private Map<String, Object> stamped(Map<String, Object> row, long nowMs) {
        Map<String, Object> m = copy(row);
        long age = m.get("age_s") instanceof Number ? ((Number) m.remove("age_s")).longValue() : 0L;
        long ts = nowMs / 1000L - age;
        m.put("id", "m" + (nextId++));
        m.put("ts", ts);
        m.put("created_at", ISO.format(Instant.ofEpochSecond(ts)));
        return m;
    }

    // ------------------------------------------------------------------ accessors for tests

    /** Issues a fresh six-digit pairing code for the account; it can be claimed once. */
    public String issuePairingCode(String keyId) {
        synchronized (lock) {
            if (!accounts.containsKey(keyId)) throw new IllegalArgumentException("no account " + keyId);
            String code;
            do {
                code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            } while (pairingCodes.containsKey(code) || usedCodes.contains(code));
            pairingCodes.put(code, keyId);
            return code;
        }
    }

    public boolean pairingCodeUsed(String code) {
        synchronized (lock) { return usedCodes.contains(code); }
    }

    /** Adds a new alert message (newest) for the account and gives its id. */
    public String addMessage(String keyId, String hubName, String message, String severity) {
        synchronized (lock) {
            Map<String, Object> m = stamped(Json.obj("hub_name", hubName, "message", message,
                "severity", severity, "location", "", "device_code", ""), System.currentTimeMillis());
            account(keyId).messages.add(m);
            return str(m.get("id"));
        }
    }

    public String secretFor(String keyId) { synchronized (lock) { return account(keyId).secret; } }

    public String usernameFor(String keyId) { synchronized (lock) { return account(keyId).username; } }

    public String labelFor(String keyId) { synchronized (lock) { return account(keyId).label; } }

    /** The group the account's board session last picked ("" when none). */
    public String activeGroup(String keyId) { synchronized (lock) { return str(account(keyId).groups.get("active")); } }

    /** Makes every request to [host] answer 503 (to drive host failover), or serves it again. */
    public void setHostDown(String host, boolean down) {
        synchronized (lock) { if (down) downHosts.add(host.toLowerCase(Locale.ROOT)); else downHosts.remove(host.toLowerCase(Locale.ROOT)); }
    }

    /** The board page's build id, sent as _cb in the bridge's board_url ("" sends none). */
    public void setBoardBuild(String build) { synchronized (lock) { boardBuild = build; } }

    /** Takes every hub off the account (a new account with nothing set up yet). */
    public void clearHubs(String keyId) { synchronized (lock) { account(keyId).hubs.clear(); } }

    /** Makes the account's board login ask for a group pick (or not). */
    public void setNeedPick(String keyId, boolean needPick) { synchronized (lock) { account(keyId).groups.put("need_pick", needPick); } }

    /** Makes every request whose path ends with [path] answer 500 (one failing endpoint), or serves it again. */
    public void setPathFailing(String path, boolean failing) {
        synchronized (lock) { if (failing) failingPaths.add(path); else failingPaths.remove(path); }
    }

    /** Holds every request whose path ends with [path] unanswered (a request in flight) until released. */
    public void setPathHeld(String path, boolean held) {
        synchronized (lock) { if (held) heldPaths.add(path); else heldPaths.remove(path); lock.notifyAll(); }
    }

    /** Publishes another app build on the update page (downloads/AIRlert-LIVE-VERSION.txt). */
    public void setAppVersion(String versionName, long versionCode) {
        synchronized (lock) { appVersion = Json.obj("versionName", versionName, "versionCode", versionCode); }
    }

    // Each received row: key_id (or ""), at (epoch ms), body (the parsed JSON sent).
    public List<Map<String, Object>> heartbeats() { return snapshot(heartbeats); }
    public List<Map<String, Object>> events() { return snapshot(events); }
    public List<Map<String, Object>> crashReports() { return snapshot(crashReports); }
    public List<Map<String, Object>> contactMessages() { return snapshot(contactMessages); }
    public List<Map<String, Object>> firstRuns() { return snapshot(firstRuns); }
    public List<Map<String, Object>> sensorLogs() { return snapshot(sensorLogs); }
    public List<Map<String, Object>> homeWifiReports() { return snapshot(homeWifiReports); }
    public List<Map<String, Object>> signIns() { return snapshot(signIns); }

    /** Every request seen, as "METHOD host path?query". */
    public List<String> requests() { synchronized (lock) { return new ArrayList<>(requests); } }

    private List<Map<String, Object>> snapshot(List<Map<String, Object>> l) {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : l) out.add(copy(m));
            return out;
        }
    }

    private Account account(String keyId) {
        Account a = accounts.get(keyId);
        if (a == null) throw new IllegalArgumentException("no account " + keyId);
        return a;
    }

    // ------------------------------------------------------------------ routes

    private void defineRoutes() {
        // live_board API: X-Airlert-Key-Id / X-Airlert-Key-Secret headers, JSON in and out.
        routes.put(LB + "claim.php", this::claim);
        routes.put(LB + "sign_in.php", this::signIn);
        routes.put(LB + "whoami.php", r -> json(whoAmI(auth(r))));
        routes.put(LB + "session_bridge.php", this::sessionBridge);
        routes.put(LB + "arc_status.php", this::arcStatus);
        routes.put(LB + "home_wifi.php", this::homeWifi);
        routes.put(LB + "messages.php", this::messages);
        routes.put(LB + "outbound_logs.php", this::outboundLogs);
        routes.put(LB + "hubs.php", r -> json(Json.obj("ok", true, "hubs", auth(r).hubs)));
        routes.put(LB + "contacts.php", this::contacts);
        routes.put(LB + "diag.php", r -> json(diag(auth(r))));
        routes.put(LB + "heartbeat.php", this::heartbeat);
        routes.put(LB + "event.php", this::event);
        routes.put(LB + "crash_report.php", this::crashReport);
        // sensor_ble helpers (same key headers).
        routes.put(API + "sensor_ble/whoami.php", r -> json(whoAmI(auth(r))));
        routes.put(API + "sensor_ble/last_log.php", this::sensorLastLog);
        routes.put(API + "sensor_ble/log.php", this::sensorLog);
        // Groups: pick uses the board session cookie; lookup and first_run are open.
        routes.put(API + "groups/pick.php", this::groupPick);
        routes.put(API + "groups/lookup.php", this::groupLookup);
        routes.put(API + "groups/first_run.php", r -> record(r, firstRuns, null));
        routes.put(API + "app_suppliers/list.php", r -> json(Json.obj("ok", true, "suppliers", suppliers)));
        routes.put(API + "app_contact/send.php", r -> record(r, contactMessages, null));
        // Probes and plain files.
        routes.put("/php/airlert_php_ok.php", r -> new Resp(200, "text/plain; charset=utf-8", PROBE_BODY));
        routes.put("/healthz", r -> new Resp(200, "text/plain; charset=utf-8", "ok"));
        routes.put("/php/downloads/AIRlert-LIVE-VERSION.txt", r -> new Resp(200, "text/plain; charset=utf-8",
            "versionName=" + str(appVersion.get("versionName")) + "\nversionCode=" + str(appVersion.get("versionCode")) + "\n"));
        // Pages the WebViews open.
        routes.put("/php/login.php", this::loginPage);
        routes.put("/php/live_board_pair_quick.php", this::pairQuickPage);
        routes.put("/php/iot_live/live_board.php", this::boardPage);
        routes.put("/php/iot_live/saved-messages.html", r -> page("Saved messages", "<p>Saved messages.</p>"));
        routes.put("/php/user_dashboard.php", r -> page("Dashboard", "<p>Signed in.</p>"));
        routes.put("/php/get_airlert_live_apk.php", r -> page("Download", "<p>APK download page.</p>"));
        routes.put("/php/careshow_demo/", r -> page("Demo", "<p>Demo board.</p>"));
        routes.put("/delete-account", r -> page("Delete account", "<p>Ask the portal team to delete your account.</p>"));
        routes.put("/php/", r -> page("Portal", "<p>Portal stand-in.</p>"));
        routes.put("/", r -> page("Portal", "<p>Portal stand-in.</p>"));
    }

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            try (InputStream in = ex.getRequestBody()) {
                r.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String cookie = r.header("Cookie");
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) r.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            synchronized (lock) {
                String raw = ex.getRequestURI().getRawQuery();
                requests.add(r.method + " " + r.host + " " + r.path + (raw == null ? "" : "?" + raw));
                while (heldPaths.stream().anyMatch(r.path::endsWith)) lock.wait();
                if (downHosts.contains(r.host)) throw error(503, "host down (stand-in)");
                for (String p : failingPaths) if (r.path.endsWith(p)) throw error(500, "failing (stand-in)");
                Route route = routes.get(r.path);
                if (route == null) {
                    resp = new Resp(404, "text/plain; charset=utf-8", "File not found.");
                } else {
                    resp = route.handle(r);
                }
            }
        } catch (Resp e) {
            resp = e;
        } catch (Exception e) {
            resp = new Resp(500, "application/json", Json.write(Json.obj("ok", false, "error", "stand-in: " + e)));
        }
        byte[] bytes = resp.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.type);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(resp.status, "HEAD".equals(ex.getRequestMethod()) ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!"HEAD".equals(ex.getRequestMethod())) out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ live_board API

    private Account auth(Req r) {
        String id = r.header("X-Airlert-Key-Id");
        String secret = r.header("X-Airlert-Key-Secret");
        if (id.isEmpty() || secret.isEmpty()) throw error(401, "Missing key id or secret");
        Account a = accounts.get(id);
        if (a == null) throw error(401, "Unknown key id");
        if (!a.secret.equals(secret)) throw error(401, "Wrong key secret");
        return a;
    }

    private Resp claim(Req r) {
        requirePost(r);
        String code = str(Json.object(r.body).get("code")).trim();
        String keyId = pairingCodes.get(code);
        if (code.isEmpty() || keyId == null) {
            String msg = usedCodes.contains(code) ? "That pairing code has already been used." : "Unknown pairing code.";
            return json(Json.obj("ok", false, "message", msg));
        }
        pairingCodes.remove(code);
        usedCodes.add(code);
        Account a = accounts.get(keyId);
        return json(Json.obj("ok", true, "key_id", a.keyId, "secret", a.secret, "label", a.label,
            "message", "Paired"));
    }

    private Resp signIn(Req r) {
        requirePost(r);
        Map<String, Object> b = Json.object(r.body);
        String user = str(b.get("username")).trim();
        String pass = str(b.get("password"));
        signIns.add(row("", Json.obj("username", user, "install_id", str(b.get("install_id")),
            "device", str(b.get("device")))));
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(user) && a.password.equals(pass)) {
                return json(Json.obj("ok", true, "key_id", a.keyId, "secret", a.secret, "label", a.label,
                    "username", a.username, "role", a.role, "message", "Signed in"));
            }
        }
        Resp resp = json(Json.obj("ok", false, "error", "bad_credentials", "message", "Wrong username or password"));
        return new Resp(401, resp.type, resp.body);
    }

    private Map<String, Object> whoAmI(Account a) {
        return Json.obj("ok", true, "key_id", a.keyId, "label", a.label,
            "bound_user", Json.obj("username", a.username, "role", a.role),
            "hubs", a.hubs, "hub_count", a.hubs.size());
    }

    private Resp sessionBridge(Req r) {
        Account a = auth(r);
        String token = newToken();
        sessions.put(token, a.keyId);
        String host = r.host.isEmpty() ? HOSTS[0] : r.host;
        String cb = boardBuild.isEmpty() ? "" : "&_cb=" + boardBuild;
        Resp resp = json(Json.obj("ok", true, "board_url", "https://" + host + "/php/iot_live/live_board.php?embed=1" + cb,
            "key_id", a.keyId, "label", a.label, "bound_user", Json.obj("username", a.username, "role", a.role)));
        resp.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
        return resp;
    }

    private Resp arcStatus(Req r) {
        Account a = auth(r);
        Map<String, Object> o = Json.obj("ok", true);
        o.putAll(a.arc);
        o.put("bound_user", Json.obj("username", a.username, "role", a.role));
        return json(o);
    }

    private Resp messages(Req r) {
        Account a = auth(r);
        long from = longParam(r, "from_ts", 0L);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = a.messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = a.messages.get(i);
            if (from <= 0L || ((Number) m.get("ts")).longValue() > from) rows.add(m);
        }
        return json(Json.obj("ok", true, "messages", page(rows, r), "total", rows.size()));
    }

    private Resp outboundLogs(Req r) {
        Account a = auth(r);
        String ch = r.query.getOrDefault("channels", "");
        List<String> channels = ch.isBlank() ? List.of() : List.of(ch.toLowerCase(Locale.ROOT).split(","));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = a.outbound.size() - 1; i >= 0; i--) {
            Map<String, Object> m = copy(a.outbound.get(i));
            if (!channels.isEmpty() && !channels.contains(str(m.get("channel")).toLowerCase(Locale.ROOT))) continue;
            m.put("channel_label", str(m.get("channel")).toUpperCase(Locale.ROOT));
            rows.add(m);
        }
        return json(Json.obj("ok", true, "logs", page(rows, r), "total", rows.size()));
    }

    private List<Map<String, Object>> page(List<Map<String, Object>> rows, Req r) {
        int skip = (int) Math.max(0, longParam(r, "skip", 0));
        int limit = (int) Math.max(0, longParam(r, "limit", 200));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = skip; i < rows.size() && out.size() < limit; i++) {
            Map<String, Object> m = copy(rows.get(i));
            m.remove("ts");
            out.add(m);
        }
        return out;
    }

    private Resp contacts(Req r) {
        Account a = auth(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : a.contacts) {
            Map<String, Object> m = copy(c);
            String d = str(c.get("destination"));
            m.put("destination_masked", d.length() > 4 ? "*".repeat(d.length() - 4) + d.substring(d.length() - 4) : d);
            out.add(m);
        }
        return json(Json.obj("ok", true, "contacts", out));
    }

    private Map<String, Object> diag(Account a) {
        Map<String, Object> device = new LinkedHashMap<>();
        for (String k : List.of("apk_version", "android_release", "device_manufacturer", "device_model",
            "battery_pct", "charging", "bg_ok")) {
            if (a.lastDevice.containsKey(k)) device.put(k, a.lastDevice.get(k));
        }
        String last = a.lastHeartbeatMs == null ? "" : ISO.format(Instant.ofEpochMilli(a.lastHeartbeatMs));
        List<Map<String, Object>> recent = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0 && recent.size() < 10; i--) {
            Map<String, Object> e = events.get(i);
            if (!a.keyId.equals(e.get("key_id"))) continue;
            Map<String, Object> body = map(e.get("body"));
            recent.add(Json.obj("created_at", ISO.format(Instant.ofEpochMilli(((Number) e.get("at")).longValue())),
                "event_type", str(body.get("event_type")), "message", str(body.get("message"))));
        }
        return Json.obj("ok", true,
            "key", Json.obj("connection", a.lastHeartbeatMs == null ? "new" : "connected",
                "needs_rotate", false, "needs_reconnect", false, "key_id", a.keyId, "label", a.label,
                "status", "active", "created_at", a.createdAt, "rotated_at", "", "expires_at", "",
                "rotate_due_at", "", "support_email", "support@portal.example"),
            "bound_user", Json.obj("username", a.username, "role", a.role),
            "device", device,
            "traffic", Json.obj("last_heartbeat_at", last, "last_seen_at", last,
                "poll_ok_count", a.pollOk, "poll_fail_count", a.pollFail, "last_error", a.lastError),
            "recent_events", recent);
    }

    private Resp heartbeat(Req r) {
        requirePost(r);
        Account a = auth(r);
        Map<String, Object> body = Json.object(r.body);
        heartbeats.add(row(a.keyId, body));
        a.lastHeartbeatMs = System.currentTimeMillis();
        a.lastDevice = body;
        if (Boolean.TRUE.equals(body.get("poll_ok"))) a.pollOk++;
        return json(Json.obj("ok", true, "diag", diag(a)));
    }

    private Resp event(Req r) {
        requirePost(r);
        Account a = auth(r);
        Map<String, Object> body = Json.object(r.body);
        events.add(row(a.keyId, body));
        if ("bg_fail".equals(body.get("event_type"))) {
            a.pollFail++;
            a.lastError = str(body.get("message"));
        }
        return json(Json.obj("ok", true));
    }

    private Resp crashReport(Req r) {
        requirePost(r);
        // Reports may come before any key is saved; a key that is sent must be right.
        String keyId = r.header("X-Airlert-Key-Id").isEmpty() ? "" : auth(r).keyId;
        int n = 0;
        for (Object o : list(Json.object(r.body).get("reports"))) {
            crashReports.add(row(keyId, map(o)));
            n++;
        }
        return json(Json.obj("ok", true, "stored", n));
    }

    // ------------------------------------------------------------------ home Wi-Fi

    private Resp homeWifi(Req r) {
        Account a = auth(r);
        if ("GET".equals(r.method)) {
            String action = r.query.getOrDefault("action", "status");
            if ("history".equals(action)) {
                long days = Math.max(1, longParam(r, "days", 7));
                long since = System.currentTimeMillis() - days * 86_400_000L;
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> rep : homeWifiReports) {
                    if (!a.keyId.equals(rep.get("key_id")) || ((Number) rep.get("at")).longValue() < since) continue;
                    Map<String, Object> b = map(rep.get("body"));
                    rows.add(Json.obj("at", ISO.format(Instant.ofEpochMilli(((Number) rep.get("at")).longValue())),
                        "device_id", str(b.get("device_id")), "ssid", str(b.get("ssid")),
                        "state", str(map(rep.get("presence")).get("state"))));
                }
                return json(Json.obj("ok", true, "days", days, "history", rows));
            }
            return json(homeWifiStatus(a));
        }
        requirePost(r);
        Map<String, Object> b = Json.object(r.body);
        String action = str(b.get("action"));
        if ("save".equals(action)) {
            if (b.containsKey("ssids")) {
                a.ssids.clear();
                for (Object s : list(b.get("ssids"))) if (!str(s).isBlank()) a.ssids.add(str(s).trim());
            }
            if (b.containsKey("paused")) a.paused = Boolean.TRUE.equals(b.get("paused"));
            return json(homeWifiStatus(a));
        }
        if (!"report".equals(action)) throw error(400, "Unknown action");
        Map<String, Object> presence = presenceFor(a, b);
        Map<String, Object> rep = row(a.keyId, b);
        rep.put("presence", presence);
        homeWifiReports.add(rep);
        Map<String, Object> dev = copy(b);
        dev.put("key_id", a.keyId);
        dev.put("at", rep.get("at"));
        homeWifiByDevice.put(str(b.get("device_id")), dev);
        return json(homeWifiStatus(a));
    }

    /** Where a device's report puts it: off, none (not at home), no_ssid, or home. */
    private static Map<String, Object> presenceFor(Account a, Map<String, Object> b) {
        String ssid = str(b.get("ssid")).trim();
        String state, why = "";
        if (!Boolean.TRUE.equals(b.get("feature_on"))) state = "off";
        else if (!Boolean.TRUE.equals(b.get("on_wifi"))) state = "none";
        else if (ssid.isEmpty()) {
            state = "no_ssid";
            why = str(b.get("why_not")).isBlank() ? "The phone could not read the Wi-Fi name" : str(b.get("why_not"));
        } else state = a.ssids.stream().anyMatch(s -> s.equalsIgnoreCase(ssid)) ? "home" : "none";
        return Json.obj("state", state, "why", why);
    }

    /** The account's home Wi-Fi state, worked out from its newest device report and settings. */
    private Map<String, Object> homeWifiStatus(Account a) {
        Map<String, Object> latest = null;
        boolean featureOn = false;
        for (Map<String, Object> d : homeWifiByDevice.values()) {
            if (!a.keyId.equals(d.get("key_id"))) continue;
            featureOn |= Boolean.TRUE.equals(d.get("feature_on"));
            if (latest == null || ((Number) d.get("at")).longValue() >= ((Number) latest.get("at")).longValue()) latest = d;
        }
        Map<String, Object> presence = latest == null ? Json.obj("state", "none", "why", "") : presenceFor(a, latest);
        return Json.obj("ok", true, "in_use", featureOn || !a.ssids.isEmpty(), "ssids", new ArrayList<>(a.ssids),
            "paused", a.paused, "holding_back", "home".equals(presence.get("state")) && !a.paused,
            "presence", presence);
    }

    // ------------------------------------------------------------------ sensor_ble

    private Resp sensorLastLog(Req r) {
        Account a = auth(r);
        String serial = r.query.getOrDefault("serial", "").trim();
        Map<String, Object> last = null;
        for (Map<String, Object> l : sensorLogs) {
            if (a.keyId.equals(l.get("key_id")) && serial.equalsIgnoreCase(str(map(l.get("body")).get("serial")))) last = l;
        }
        Map<String, Object> log = null;
        if (last != null) {
            log = copy(map(last.get("body")));
            log.put("id", last.get("id"));
            log.put("received_at", ISO.format(Instant.ofEpochMilli(((Number) last.get("at")).longValue())));
        }
        return json(Json.obj("ok", true, "serial", serial, "found", last != null, "log", log));
    }

    private Resp sensorLog(Req r) {
        requirePost(r);
        Account a = auth(r);
        Map<String, Object> row = row(a.keyId, Json.object(r.body));
        long id = nextId++;
        row.put("id", id);
        sensorLogs.add(row);
        return json(Json.obj("ok", true, "id", id,
            "received_at", ISO.format(Instant.ofEpochMilli(((Number) row.get("at")).longValue()))));
    }

    // ------------------------------------------------------------------ groups

    @SuppressWarnings("unchecked")
    private Resp groupPick(Req r) {
        String keyId = sessions.get(r.cookies.getOrDefault(SESSION_COOKIE, ""));
        if (keyId == null) throw error(401, "No board session");
        Map<String, Object> g = accounts.get(keyId).groups;
        if ("GET".equals(r.method)) return json(Json.obj("ok", true, "login", g));
        requirePost(r);
        Map<String, Object> b = Json.object(r.body);
        String id = str(b.get("group_id")).trim();
        boolean useFp = Boolean.TRUE.equals(b.get("use_fp_default"));
        String picked = null;
        for (Object o : list(g.get("choices"))) {
            Map<String, Object> c = (Map<String, Object>) o;
            boolean fpPick = useFp && Boolean.TRUE.equals(g.get("can_use_fp_default")) && Boolean.TRUE.equals(c.get("is_fp"));
            if (str(c.get("id")).equals(id) || (fpPick && id.isEmpty())) picked = str(c.get("id"));
        }
        if (picked == null) return json(Json.obj("ok", false, "error", "Unknown group"));
        g.put("active", picked);
        g.put("need_pick", false);
        g.put("use_fp_default", useFp && Boolean.TRUE.equals(g.get("can_use_fp_default")));
        return json(Json.obj("ok", true, "active", picked));
    }

    @SuppressWarnings("unchecked")
    private Resp groupLookup(Req r) {
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String slug = r.query.getOrDefault("slug", "").trim().toLowerCase(Locale.ROOT);
        List<Object> matches = new ArrayList<>();
        for (Object o : lookupGroups) {
            Map<String, Object> g = (Map<String, Object>) o;
            String s = str(g.get("slug")).toLowerCase(Locale.ROOT);
            String n = str(g.get("name")).toLowerCase(Locale.ROOT);
            boolean hit = !slug.isEmpty() ? s.equals(slug) : q.length() >= 3 && (s.contains(q) || n.contains(q));
            if (hit && matches.size() < 3) matches.add(g);
        }
        return json(Json.obj("ok", true, "matches", matches));
    }

    private Resp record(Req r, List<Map<String, Object>> into, String keyId) {
        requirePost(r);
        Map<String, Object> row = row(keyId == null ? "" : keyId, Json.object(r.body));
        long id = nextId++;
        row.put("id", id);
        into.add(row);
        return json(Json.obj("ok", true, "id", id));
    }

    // ------------------------------------------------------------------ pages

    private Resp loginPage(Req r) {
        String next = r.query.getOrDefault("next", "/php/user_dashboard.php");
        String error = "";
        if ("POST".equals(r.method)) {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(r.body, form);
            next = form.getOrDefault("next", next);
            for (Account a : accounts.values()) {
                if (a.username.equalsIgnoreCase(form.getOrDefault("username", "").trim())
                    && a.password.equals(form.getOrDefault("password", ""))) {
                    String token = newToken();
                    sessions.put(token, a.keyId);
                    Resp resp = new Resp(302, "text/plain", "");
                    resp.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly");
                    resp.headers.put("Location", next.startsWith("/") ? next : "/php/user_dashboard.php");
                    return resp;
                }
            }
            error = "<p class=\"error\">Wrong username or password.</p>";
        }
        return page("Sign in", error + "<form method=\"post\" action=\"/php/login.php\">"
            + "<input type=\"hidden\" name=\"next\" value=\"" + esc(next) + "\">"
            + "<input name=\"username\" placeholder=\"Username\"><input name=\"password\" type=\"password\">"
            + "<button type=\"submit\">Sign in</button></form>");
    }

    private Resp pairQuickPage(Req r) {
        String keyId = sessions.get(r.cookies.getOrDefault(SESSION_COOKIE, ""));
        if (keyId == null) {
            Resp resp = new Resp(302, "text/plain", "");
            resp.headers.put("Location", "/php/login.php?next=%2Fphp%2Flive_board_pair_quick.php%3Fembed%3D1");
            return resp;
        }
        String code = issuePairingCode(keyId);
        return page("Pair this device", "<p>Pairing code: <b id=\"pairCode\">" + code + "</b></p>"
            + "<button onclick=\"window.AirlertPair&&AirlertPair.onPairingCode('" + code + "')\">Use this code</button>");
    }

    private Resp boardPage(Req r) {
        String keyId = sessions.get(r.cookies.getOrDefault(SESSION_COOKIE, ""));
        String who = keyId == null ? "Not signed in" : esc(accounts.get(keyId).label);
        return page("Live board", "<h1>Live board</h1><p id=\"who\">" + who + "</p>");
    }

    private static Resp page(String title, String body) {
        return new Resp(200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>"
            + esc(title) + "</title></head><body>" + body + "</body></html>");
    }

    // ------------------------------------------------------------------ helpers

    private static Resp json(Map<String, Object> o) {
        return new Resp(200, "application/json; charset=utf-8", Json.write(o));
    }

    private static Resp error(int status, String message) {
        return new Resp(status, "application/json; charset=utf-8", Json.write(Json.obj("ok", false, "error", message)));
    }

    private static void requirePost(Req r) {
        if (!"POST".equals(r.method)) throw error(405, "Use POST");
    }

    private static Map<String, Object> row(String keyId, Map<String, Object> body) {
        return Json.obj("key_id", keyId, "at", System.currentTimeMillis(), "body", body);
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static long longParam(Req r, String name, long dflt) {
        try {
            return Long.parseLong(r.query.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(Object o) { return o == null ? "" : o instanceof Double || o instanceof Long ? Json.write(o) : o.toString(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    /** Deep copy of a JSON map (maps and lists copied, leaves shared). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> m) {
        return m == null ? null : (Map<String, Object>) Json.parse(Json.write(m));
    }
}
