package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evvinia.MonitorThread;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class StartUiAndProvidersTest {

    /**
     * The http prefix and a trailing slash, so a media list file name can be appended.
     */
    private static final String SAMPLE = "http live/_definst_/smil:sample.smil/";

    @Test
    void startReadsTheSettingsAndStopEndsTheMonitorAndTheUi() throws Exception {
        int port = freePort();
        // Taken before the host starts, so the set difference is only the monitor this host
        // started, even if other monitors are still running.
        Set<Thread> monitorsBefore = monitorThreads();
        try (HostFixture f = new HostFixture(settings(port))) {
            assertEquals("rtmp 1: accepted\n", f.send("connect rtmp 1 10.0.0.1 live/s?t=abc"));
            assertEquals(200, new Ui(port).awaitUp().call("GET", "/wrench/login", null).status);
        }
        Set<Thread> started = monitorThreads();
        started.removeAll(monitorsBefore);
        assertEquals(1, started.size());
        Thread monitor = started.iterator().next();
        // Closing the host must end the monitor within 5 s.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
        // The UI port must also stop accepting connections.
        awaitRefused(port);
    }

    @Test
    void loginWithAdminPasswordReachesTheSettingsPageAndLogoutEndsTheSession() throws Exception {
        int port = freePort();
        try (HostFixture f = new HostFixture(settings(port))) {
            Ui ui = new Ui(port).awaitUp();
            assertRedirectsToLogin(ui.call("GET", "/wrench/main", null));
            // A path under manage/kick that ends in login still needs a login.
            assertRedirectsToLogin(ui.call("GET", "/wrench/manage/kick/login", null));
            assertEquals(403, ui.login("admin", "wrong").status);
            // A refused login sets no session cookie.
            assertNull(ui.cookie);
            assertEquals(200, ui.login("admin", "admin").status);
            Answer main = ui.call("GET", "/wrench/main", null);
            assertEquals(200, main.status);
            for (String group : new String[] {"Database Settings", "Token Settings", "Token Checking", "Lifecycle Hooks",
                    "Switchable Public Mode", "Pay Per View or Minute", "Miscellaneous", "wrench.token.url.parameter"}) {
                assertTrue(main.body.contains(group), group);
            }
            Answer logout = ui.call("GET", "/wrench/logout", null);
            assertEquals(302, logout.status);
            // Logout redirects to the login page with the loggedOut marker in the fragment.
            assertTrue(logout.header("Location").endsWith("/wrench/login#/?loggedOut"));
            assertRedirectsToLogin(ui.call("GET", "/wrench/main", null));
        }
    }

    @Test
    void mediaListProviderAnswersTheSmilWithBothRenditions() throws Exception {
        try (HostFixture f = new HostFixture(settings())) {
            String answer = f.send(SAMPLE + "medialist.smil?x=1");
            assertTrue(answer.startsWith("HTTP 200\n<?xml"), answer);
            assertTrue(answer.contains("<video src=\"mp4:sample_720p.mp4\" width=\"1280\" height=\"720\" system-bitrate=\"2500000\"/>"), answer);
            assertTrue(answer.contains("<video src=\"mp4:sample_360p.mp4\" width=\"640\" height=\"360\" system-bitrate=\"896000\"/>"), answer);
        }
    }

    @Test
    void wrenchHttpProviderOnlyLogsTheQueryString() throws Exception {
        try (HostFixture f = new HostFixture(settings())) {
            ByteArrayOutputStream captured = new ByteArrayOutputStream();
            PrintStream original = System.out;
            String answer;
            // Output is captured in UTF-8 with autoflush, so it is complete when read.
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            try {
                answer = f.send("http wrenchlog?user=ann&id=7");
            } finally {
                // Restored in finally so later tests keep the real console even if send throws.
                System.setOut(original);
            }
            assertEquals("HTTP 200\n", answer);
            // Only the query string follows the prefix in the log line.
            assertTrue(new String(captured.toByteArray(), StandardCharsets.UTF_8).contains("Wrench: onHTTPRequest user=ann&id=7"));
        }
    }

    @Test
    void changedSettingsAreShownExportedSavedUnderTheirOwnNamesAndReadOnTheNextStart() throws Exception {
        int port = freePort();
        // Insertion order is kept. verbose is a Boolean so it round-trips through JSON as a
        // boolean and compares equal after Gson reads it.
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put("wrench.token.url.parameter", "key");
        changes.put("wrench.logging.verbose", false);
        changes.put("wrench.user.agent.whitelist", "^Good");
        changes.put("wrench.user.agent.blacklist", "Evil");
        changes.put("wrench.duplicate.drop.sql", "DELETE FROM dropped");
        Path conf;
        // Set at start and never changed, to show that saving keeps settings the UI did not touch.
        try (HostFixture f = new HostFixture(settings(port, "wrench.duplicate.check.sql", "SELECT 1 FROM checked"))) {
            conf = f.conf;
            Path xml = conf.resolve("live/Application.xml");
            // Read before saving, to compare with the .bak file.
            byte[] original = Files.readAllBytes(xml);
            Ui ui = new Ui(port).awaitUp();
            ui.login("admin", "admin");
            assertEquals(200, ui.call("POST", "/wrench/config", new Gson().toJson(changes)).status);
            assertChanged(ui.config(), changes);

            Answer export = ui.call("GET", "/wrench/export/xml", null);
            assertTrue(export.header("Content-Type").startsWith("text/xml"));
            assertTrue(export.body.startsWith("<Properties>\n<Property>\n"), export.body);
            assertTrue(export.body.contains("<Name>wrench.token.url.parameter</Name>\n  <Value>key</Value>"), export.body);
            assertTrue(export.body.contains("<Name>wrench.duplicate.drop.sql</Name>\n  <Value>DELETE FROM dropped</Value>"), export.body);

            assertEquals(200, ui.call("POST", "/wrench/save", null).status);
            assertEquals(new String(original, StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(conf.resolve("live/Application.xml.bak")), StandardCharsets.UTF_8));
            Map<String, String> saved = savedProperties(xml);
            changes.forEach((name, value) -> assertEquals(String.valueOf(value), saved.get(name), name));
            assertEquals("SELECT 1 FROM checked", saved.get("wrench.duplicate.check.sql"));
        }
        // The old UI must release the port before the restarted host binds it again.
        awaitRefused(port);
        // Output is discarded. This host is not a fixture, so it is stopped in finally.
        ExampleHost restarted = new ExampleHost(conf.toFile(), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        try {
            Ui ui = new Ui(port).awaitUp();
            ui.login("admin", "admin");
            Map<String, Object> read = ui.config();
            assertChanged(read, changes);
            // The config JSON names keys with underscores instead of dots.
            assertEquals("SELECT 1 FROM checked", read.get("wrench_duplicate_check_sql"));
        } finally {
            restarted.module.onAppStop(restarted.instance);
        }
    }

    @Test
    void saveKeepsASettingWithoutValueAtItsDefaultAndReportsAFileItCannotSave() throws Exception {
        int port = freePort();
        try (HostFixture f = new HostFixture(settings(port, "wrench.token.url.parameter", "t"))) {
            Path xml = f.conf.resolve("live/Application.xml");
            Ui ui = new Ui(port).awaitUp();
            ui.login("admin", "admin");
            // A null value must leave the setting at its value from start.
            assertEquals(200, ui.call("POST", "/wrench/config", "{\"wrench.token.url.parameter\":null}").status);
            assertEquals(200, ui.call("POST", "/wrench/save", null).status);
            assertEquals("t", savedProperties(xml).get("wrench.token.url.parameter"));

            // A file without a Properties element to write to, so the save must fail.
            Files.write(xml, "<Root><Application><Name>live</Name></Application></Root>\n".getBytes(StandardCharsets.UTF_8));
            Answer failed = ui.call("POST", "/wrench/save", null);
            // The failure is reported as 500 with the reason in the body.
            assertEquals(500, failed.status);
            assertTrue(failed.body.contains("Could not find"), failed.body);
        }
    }

    @Test
    void sessionsPageListsConnectionsAndKickDisconnectsThem() throws Exception {
        int port = freePort();
        try (HostFixture f = new HostFixture(settings(port))) {
            f.send("connect rtmp 1 10.0.0.7 live/s?t=abc", "connect http 2 10.0.0.8 live/s/playlist.m3u8?t=abc");
            Ui ui = new Ui(port).awaitUp();
            ui.login("admin", "admin");
            Answer sessions = ui.call("GET", "/wrench/manage/sessions", null);
            assertEquals(200, sessions.status);
            List<?> listed = new Gson().fromJson(sessions.body, List.class);
            assertEquals(2, listed.size(), sessions.body);
            Map<String, String> ipOfSession = new HashMap<>();
            for (Object entry : listed) {
                Map<?, ?> session = (Map<?, ?>) entry;
                // No database is configured, so every session is anonymous.
                assertEquals("anonymous", session.get("username"));
                ipOfSession.put(String.valueOf(session.get("sessionid")), String.valueOf(session.get("ip")));
            }
            assertTrue(ipOfSession.containsValue("10.0.0.7") && ipOfSession.containsValue("10.0.0.8"), sessions.body);

            Answer kick = ui.call("GET", "/wrench/manage/kick/anonymous", null);
            // Gson reads JSON numbers as Double, hence 2.0.
            assertEquals(2.0, new Gson().fromJson(kick.body, Map.class).get("kickCount"), kick.body);
            // Waits for the last close, so the reported text covers both sessions.
            String reported = f.await("http 2: closed by the server", 2000);
            assertTrue(reported.contains("rtmp 1: shut down") && reported.contains("rtmp 1: closed by the server"), reported);
            assertTrue(reported.contains("http 2: closed by the server"), reported);
            assertEquals("no sessions\n", f.send("sessions"));
        }
    }

    @Test
    void basicAuthTakesTheConfiguredUserOrElseTheAdminPasswordFile() throws Exception {
        int port = freePort();
        try (HostFixture f = new HostFixture(settings(port, "wrench.ui.auth.basic", "true",
                "wrench.ui.auth.basic.user", "api", "wrench.ui.auth.basic.password", "secret"))) {
            Ui ui = new Ui(port).awaitUp();
            Answer none = ui.call("GET", "/wrench/config", null);
            assertEquals(401, none.status);
            assertEquals("Basic", none.header("WWW-Authenticate"));
            // basic() sets the header for every later call on this Ui.
            assertEquals(401, ui.basic("api", "wrong").call("GET", "/wrench/config", null).status);
            // Once a basic user is configured, the admin password is refused.
            assertEquals(401, new Ui(port).basic("admin", "admin").call("GET", "/wrench/config", null).status);
            // The login page stays open without basic credentials.
            assertEquals(200, new Ui(port).call("GET", "/wrench/login", null).status);
            Answer granted = new Ui(port).basic("api", "secret").call("GET", "/wrench/config", null);
            assertEquals(200, granted.status);
            assertTrue(granted.body.contains("\"wrench_ui_auth_basic_user\":\"api\""), granted.body);
        }
        // The second host binds the same port only after the first has let go.
        awaitRefused(port);
        try (HostFixture f = new HostFixture(settings(port, "wrench.ui.auth.basic", "true"))) {
            // Without a configured user, the basic credentials are admin and the admin password.
            assertEquals(401, new Ui(port).awaitUp().basic("api", "secret").call("GET", "/wrench/config", null).status);
            assertEquals(200, new Ui(port).basic("admin", "admin").call("GET", "/wrench/config", null).status);
        }
    }

    @Test
    void withoutRestApiAuthenticationTheApiAnswersAndOptionsGetsTheCorsHeaders() throws Exception {
        int port = freePort();
        try (HostFixture f = new HostFixture(settings(port, "wrench.rest.api.authentication", "false"))) {
            Ui ui = new Ui(port).awaitUp();
            Answer config = ui.call("GET", "/wrench/config", null);
            assertEquals(200, config.status);
            assertEquals("*", config.header("Access-Control-Allow-Origin"));
            String preflight;
            // HttpURLConnection drops the Origin and Access-Control-Request-* headers, so the preflight goes over a plain socket
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getOutputStream().write(("OPTIONS /wrench/config HTTP/1.1\r\nHost: localhost\r\nOrigin: http://player.example\r\n"
                        + "Access-Control-Request-Method: PUT\r\nAccess-Control-Request-Headers: X-Token\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                preflight = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
            }
            // The preflight echoes the requested method and headers back as the allowed ones.
            assertTrue(preflight.startsWith("HTTP/1.1 200"), preflight);
            assertTrue(preflight.contains("Access-Control-Allow-Origin: *\r\n"), preflight);
            assertTrue(preflight.contains("Access-Control-Allow-Methods: PUT\r\n"), preflight);
            assertTrue(preflight.contains("Access-Control-Allow-Headers: X-Token\r\n"), preflight);
        }
    }

    @Test
    void mediaListFormatsCarryTheirBitrateUnitsAndExtraQueryParameters() throws Exception {
        try (HostFixture f = new HostFixture(settings())) {
            String f4m = f.send(SAMPLE + "manifest-rtmp.f4m?x=1&y=2");
            assertTrue(f4m.startsWith("HTTP 200\n"), f4m);
            // The extra query parameters follow the base URL, with & escaped as &amp; in the XML.
            assertTrue(f4m.contains("<baseURL>rtmp://localhost:1935/live/_definst_?x=1&amp;y=2</baseURL>"), f4m);
            // f4m gives bitrates in kbit/s: 2500000 / 1000 = 2500, 896000 / 1000 = 896.
            assertTrue(f4m.contains("<media url=\"mp4:sample_720p.mp4\" bitrate=\"2500\" width=\"1280\" height=\"720\"/>"), f4m);
            assertTrue(f4m.contains("<media url=\"mp4:sample_360p.mp4\" bitrate=\"896\" width=\"640\" height=\"360\"/>"), f4m);

            String smil = f.send(SAMPLE + "jwplayer.smil?x=1");
            assertTrue(smil.contains("<meta base=\"rtmp://localhost:1935/live/_definst_?x=1\" />"), smil);
            assertTrue(smil.contains("<video src=\"mp4:sample_720p.mp4\" system-bitrate=\"2500000\" width=\"1280\" height=\"720\"/>"), smil);
            assertTrue(smil.contains("<video src=\"mp4:sample_360p.mp4\" system-bitrate=\"896000\" width=\"640\" height=\"360\"/>"), smil);

            String rss = f.send(SAMPLE + "jwplayer.rss?x=1");
            assertTrue(rss.contains("<title>sample.smil</title>"), rss);
            assertTrue(rss.contains("<jwplayer:streamer>rtmp://localhost:1935/live/_definst_?x=1</jwplayer:streamer>"), rss);
            assertTrue(rss.contains("<media:content url=\"mp4:sample_720p.mp4\" bitrate=\"2500\" width=\"1280\" height=\"720\"/>"), rss);

            // A copy whose name has an ampersand checks that the stream name is escaped too.
            Files.copy(f.conf.resolve("content/sample.smil"), f.conf.resolve("content/a&b.smil"));
            assertTrue(f.send("http live/_definst_/smil:a&b.smil/manifest-rtmp.f4m?x=1").contains("<id>a&amp;b.smil</id>"));
            assertTrue(f.send("http live/_definst_/smil:a&b.smil/jwplayer.rss?x=1").contains("<title>a&amp;b.smil</title>"));

            // The query form may override the protocol and domain. Then no extra query parameters
            // reach the base URL.
            String byQuery = f.send("http medialist?streamname=smil:sample.smil&application=live/_definst_&format=smil.jwplayer"
                    + "&protocol=rtmps&domain=cdn.example");
            assertTrue(byQuery.contains("<meta base=\"rtmps://cdn.example/live/_definst_\" />"), byQuery);
            assertTrue(byQuery.contains("system-bitrate=\"896000\""), byQuery);

            assertEquals("HTTP 200\n<?xml version=\"1.0\"?>\n<cross-domain-policy>\n\t<allow-access-from domain=\"*\" />\n"
                    + "</cross-domain-policy>\n", f.send("http crossdomain.xml?x=1"));
        }
    }

    @Test
    void mediaListRequestsThatCannotBeResolvedGet404() throws Exception {
        try (HostFixture f = new HostFixture(settings())) {
            // Answered with 404: no query string, an unknown application, an unknown instance, a
            // non-smil stream and a missing smil file.
            for (String request : new String[] {SAMPLE + "medialist.smil", "http crossdomain.xml",
                    "http other/_definst_/smil:sample.smil/medialist.smil?x=1", "http live/other/smil:sample.smil/medialist.smil?x=1",
                    "http live/_definst_/mp4:sample.mp4/medialist.smil?x=1", "http live/_definst_/smil:missing.smil/medialist.smil?x=1"}) {
                assertEquals("HTTP 404\n", f.send(request), request);
            }
        }
    }

    @Test
    void uiServesHttpsWithTheKeystoreOfTheSecureHostPort() throws Exception {
        int port = freePort();
        // The UI takes its keystore from the conf folder next to the fixture's conf. The assertion
        // below checks that this is the same folder.
        Path keystoreFolder = Paths.get(System.getProperty("java.io.tmpdir"), "conf");
        Path keystore = keystoreFolder.resolve("keystore.jks");
        Files.createDirectories(keystoreFolder);
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "wrench", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Drains the keytool output so a full pipe cannot block it before waitFor.
        readAll(keytool.getInputStream());
        assertEquals(0, keytool.waitFor());
        try (HostFixture f = new HostFixture(settings(port, "wrench.ui.ssl.enabled", "true"))) {
            // Proves the keystore was written where the host looks for it.
            assertEquals(keystoreFolder.toRealPath(), f.conf.toRealPath().resolveSibling("conf"));
            Ui ui = new Ui(port);
            ui.https = true;
            assertEquals(200, ui.awaitUp().call("GET", "/wrench/login", null).status);
        } finally {
            Files.deleteIfExists(keystore);
            // Deletes the folder only if it is empty.
            new File(keystoreFolder.toString()).delete();
        }
    }

    /**
     * Names are used as given, without a prefix. An odd count throws on the missing value.
     */
    private static Map<String, String> settings(String... pairs) {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("wrench.db.url", "");
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    private static Map<String, String> settings(int uiPort, String... pairs) {
        Map<String, String> settings = settings(pairs);
        // Put after the pairs, so the UI flags and port always win.
        settings.put("wrench.ui.enabled", "true");
        settings.put("wrench.ui.port", String.valueOf(uiPort));
        return settings;
    }

    private static int freePort() throws IOException {
        // The socket is closed before returning, so the host can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Set<Thread> monitorThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MonitorThread).collect(Collectors.toSet());
    }

    private static void awaitRefused(int port) throws InterruptedException {
        // Retries every 100 ms for up to 10 s while the port still accepts connections.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                continue;
            } catch (IOException refused) {
                return;
            }
        }
        fail("port " + port + " still accepts connections");
    }

    private static void assertRedirectsToLogin(Answer answer) {
        assertEquals(302, answer.status);
        assertTrue(answer.header("Location").endsWith("/wrench/login"), answer.header("Location"));
    }

    private static void assertChanged(Map<String, Object> config, Map<String, Object> changes) {
        // The config JSON uses underscores where setting names have dots.
        changes.forEach((name, value) -> assertEquals(value, config.get(name.replace('.', '_')), name));
    }

    private static Map<String, String> savedProperties(Path xml) throws Exception {
        Map<String, String> properties = new HashMap<>();
        for (Node property : ExampleHost.nodes(ExampleHost.parse(xml.toFile()), "/Root/Application/Properties/Property")) {
            // Fails if a property name is saved more than once.
            assertNull(properties.put(ExampleHost.text(property, "Name"), ExampleHost.text(property, "Value")));
        }
        return properties;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream, so the source must close or end.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static final class Answer {
        final int status;
        final String body;
        final Map<String, List<String>> headers;

        Answer(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value, and null when the header is absent.
            return values == null ? null : values.get(0);
        }
    }

    /** A browser of the web UI that keeps its JSESSIONID cookie. */
    private static final class Ui {
        final int port;
        boolean https;
        String cookie;
        String authorization;

        Ui(int port) {
            this.port = port;
        }

        Ui awaitUp() throws Exception {
            // Only a refused connection is retried; any other I/O error is thrown at once. Gives
            // up after 15 s.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return this;
                } catch (ConnectException notYet) {
                    continue;
                }
            }
            throw new AssertionError("UI not up on port " + port);
        }

        Ui basic(String user, String password) {
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Answer login(String user, String password) throws Exception {
            // The JSON is built by concatenation, so user and password must not contain quotes.
            return call("POST", "/wrench/login", "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> config() throws Exception {
            Answer answer = call("GET", "/wrench/config", null);
            assertEquals(200, answer.status, answer.body);
            return new Gson().fromJson(answer.body, Map.class);
        }

        Answer call(String method, String path, String body) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL((https ? "https" : "http") + "://localhost:" + port + path).openConnection();
            if (https) {
                SSLContext trustAll = SSLContext.getInstance("TLS");
                trustAll.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) { }
                    public void checkServerTrusted(X509Certificate[] chain, String type) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustAll.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            // Tests assert on 302 responses and their Location, so redirects are not followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Responses of 400 and above come on the error stream, which may be null; that gives
            // an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Keeps only the name=value part before the first semicolon. Other cookies leave the
            // stored one as it is.
            if (setCookie != null && setCookie.startsWith("JSESSIONID=")) {
                cookie = setCookie.split(";")[0];
            }
            return new Answer(status, text, connection.getHeaderFields());
        }
    }
}
