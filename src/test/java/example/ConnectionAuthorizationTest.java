package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Connection, play and publish authorization and disconnect through the example host. */
class ConnectionAuthorizationTest {

    /**
     * Looks the row up by the stored digest. "created as" is the text a test replaces to feed
     * issued instead.
     */
    private static final String RESOLVER = "select username, ip, created as timestamp, encoder, bitratelimit from tokens where token = :hashedtoken";
    private static final String GRANTED = "select 1 from grants where username = :username and stream = :stream and encoder = :encoder";
    private static final String REFUSED = "insert into log (what, username) values ('refused', :username)";
    private static final String VIDEO = "http://cdn.example/failed.mp4";
    /**
     * Every database gets its own name. With DB_CLOSE_DELAY=-1 an in-memory H2 database lives
     * until the JVM ends, so a reused name would share rows between tests.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /**
     * Builds the three tables all tests expect, then runs the extra statements in the order given.
     */
    private static String database(String... statements) {
        List<String> all = new ArrayList<>(Arrays.asList(
                "create table tokens (token varchar(128), username varchar(64), ip varchar(45), created timestamp default localtimestamp,"
                        + " issued bigint, encoder boolean default false, bitratelimit int default 0, used int default 0)",
                "create table log (what varchar(32), username varchar(64), token varchar(128), hashedtoken varchar(128), ip varchar(45),"
                        + " clientid varchar(32), extra varchar(128), elapsed double)",
                "create table grants (username varchar(64), stream varchar(64), encoder boolean default false)"));
        all.addAll(Arrays.asList(statements));
        return HostFixture.database("authorization" + DATABASES.incrementAndGet(), all.toArray(new String[0]));
    }

    /**
     * Stores the MD5 hex of the raw token. With no wrench.token.hashing setting, this is the form
     * the module matches, as these tests rely on.
     */
    private static String token(String raw, String username) throws Exception {
        return stored(digest("MD5", raw), username);
    }

    private static String stored(String token, String username) {
        // Values go in as SQL literals, so a token or name must not contain a quote.
        return "insert into tokens (token, username) values ('" + token + "', '" + username + "')";
    }

    /** A token bound to an IP and issued the given seconds ago (null: no timestamp), as a date and as Unix seconds. */
    private static String token(String raw, String username, String ip, Long age) throws Exception {
        // Both columns mark the same moment, age seconds back: created by the database clock,
        // issued in Unix seconds by the JVM clock. E.g. age 3000 gives now minus 3000.
        String created = age == null ? "null" : "localtimestamp - interval '" + age + "' second";
        String issued = age == null ? "null" : String.valueOf(System.currentTimeMillis() / 1000 - age);
        return "insert into tokens (token, username, ip, created, issued) values ('" + digest("MD5", raw) + "', '" + username + "', "
                + (ip == null ? "null" : "'" + ip + "'") + ", " + created + ", " + issued + ")";
    }

    private static String digest(String algorithm, String raw) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(raw.getBytes(StandardCharsets.UTF_8));
        // Pads to two hex digits a byte, e.g. 32 for MD5's 16 bytes and 128 for SHA-512, since
        // BigInteger drops leading zeros.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    /**
     * Takes name, value pairs; an odd count throws on the last name. LinkedHashMap keeps the
     * order, which becomes the order of the properties written.
     */
    private static Map<String, String> settings(String... pairs) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /** The SQL token resolver over the database, with further settings. */
    private static Map<String, String> sql(String url, String... pairs) {
        Map<String, String> settings = settings(pairs);
        // A test may pass its own resolver SQL, but the database url is always set here.
        settings.putIfAbsent("wrench.token.resolver.sql", RESOLVER);
        settings.put("wrench.db.url", url);
        return settings;
    }

    /** No database and no resolver: every token is user "anonymous". */
    private static Map<String, String> anonymous(String... pairs) {
        Map<String, String> settings = settings(pairs);
        // This is put after the pairs, so the empty url wins over any url given.
        settings.put("wrench.db.url", "");
        return settings;
    }

    /** Connects each "kind id ip target [ua=...] [ref=...]" and asserts the decision that follows it. */
    private static void connect(HostFixture host, String... connectionsAndDecisions) {
        List<String> commands = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < connectionsAndDecisions.length; i += 2) {
            String[] words = connectionsAndDecisions[i].split(" ");
            // The text after "connect" goes to the host as written, ua= and ref= parts included.
            commands.add("connect " + connectionsAndDecisions[i]);
            // words[0] and words[1] are the kind and the id, giving e.g. "rtmp 1: accepted", the
            // form assertDecisions matches.
            expected.add(words[0] + " " + words[1] + ": " + connectionsAndDecisions[i + 1]);
        }
        assertDecisions(host.send(commands.toArray(new String[0])), expected.toArray(new String[0]));
    }

    /** Each expected "kind id: decision" is the only decision printed for that connection. */
    private static void assertDecisions(String printed, String... expected) {
        for (String line : expected) {
            // The prefix keeps ": ", so "rtmp 1: " never matches a line of "rtmp 10".
            String connection = line.substring(0, line.indexOf(": ") + 2);
            List<String> decisions = Arrays.stream(printed.split("\n"))
                    .filter(l -> l.startsWith(connection) && l.matches(".*: (accepted|rejected|redirected to .*|no decision)"))
                    .distinct().collect(Collectors.toList());
            assertEquals(Collections.singletonList(line), decisions, printed);
        }
    }

    private static void assertPrinted(String printed, String... lines) {
        for (String line : lines) {
            // The newline anchors the end of the line, not its start, so the text is also found at
            // the tail of a longer line.
            assertTrue(printed.contains(line + "\n"), () -> "expected '" + line + "' in:\n" + printed);
        }
    }

    private static int refusals(String url, String username) {
        // Counts the rows REFUSED writes each time a drop SQL runs.
        return HostFixture.jdbc(url).queryForObject("select count(*) from log where what = 'refused' and username = ?", Integer.class, username);
    }

    @Test
    void knownTokenIsAcceptedOverEveryTransportWhileUnknownAndMissingTokensAreRejected() throws Exception {
        try (HostFixture host = new HostFixture(sql(database(token("good", "alice"))))) {
            // The last connection has no t= at all and is rejected like the unknown token.
            connect(host, "rtmp 1 10.0.0.1 live?t=good", "accepted", "http s1 10.0.0.2 live/cam/playlist.m3u8?t=good", "accepted",
                    "rtp r1 10.0.0.3 live/cam?t=good", "accepted", "webrtc w1 10.0.0.4 live/cam?t=good", "accepted",
                    "rtmp 2 10.0.0.1 live?t=bad", "rejected", "http s2 10.0.0.2 live/cam/playlist.m3u8", "rejected");
        }
    }

    @Test
    void playIsHandedOnOnlyForStreamsTheConnectAuthorizationSqlGrants() throws Exception {
        // GRANTED also compares :encoder; alice's grant and her token both have false.
        String db = database(token("good", "alice"), "insert into grants values ('alice', 'open', false)");
        try (HostFixture host = new HostFixture(sql(db, "wrench.connect.authorization.sql", GRANTED))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=good", "accepted");
            assertPrinted(host.send("play 1 open"), "1: play handed on to the server");
            // A refused play shuts the rtmp connection down, while a refused publish (next test)
            // prints rejected.
            assertPrinted(host.send("play 1 closed"), "1: play not handed on", "rtmp 1: shut down");
        }
    }

    @Test
    void publishIsHandedOnOnlyForStreamsThePublishAuthorizationSqlGrants() throws Exception {
        String db = database(token("good", "alice"), "insert into grants values ('alice', 'own', false)");
        try (HostFixture host = new HostFixture(sql(db, "wrench.publish.authorization.sql",
                "select 1 from grants where username = :username and stream = :stream"))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=good", "accepted");
            assertPrinted(host.send("publish 1 own"), "1: publish handed on to the server");
            assertPrinted(host.send("publish 1 foreign"), "1: publish not handed on", "rtmp 1: rejected");
        }
    }

    @Test
    void disconnectRunsTheLogTimeSqlAndPostsTheDisconnectEventToTheAuthorizationWebservice() throws Exception {
        String db = database(token("good", "alice"));
        try (HostFixture.Webservice webservice = new HostFixture.Webservice();
             HostFixture host = new HostFixture(sql(db,
                     "wrench.disconnect.log.time.sql", "insert into log (what, username, extra, elapsed) values ('disconnect', :username, :session, :elapsedtime)",
                     "wrench.disconnect.publish", "true",
                     "wrench.connect.authorization.url", webservice.url()))) {
            assertPrinted(host.send("connect rtmp 1 10.0.0.1 live?t=good", "disconnect 1"), "rtmp 1: accepted", "rtmp 1: disconnected");
            Map<String, Object> row = HostFixture.jdbc(db).queryForMap("select username, extra, elapsed from log where what = 'disconnect'");
            assertEquals("alice", row.get("username"));
            assertTrue(String.valueOf(row.get("extra")).matches("[0-9a-f]{32}") && ((Number) row.get("elapsed")).doubleValue() >= 0, row::toString);
            // Waits up to 5 s; if nothing was posted this is null, which the assertion reports.
            String event = webservice.next(5000);
            assertTrue(event != null && event.contains("\"event\":\"Disconnect\"") && event.contains("\"userName\":\"alice\"")
                    && event.contains("\"ip\":\"10.0.0.1\""), event);
        }
    }

    @Test
    void tokenIsReadFromTheConfiguredParameterWithoutTrailingSlashOrInstanceName() throws Exception {
        try (HostFixture host = new HostFixture(sql(database(token("good", "alice")), "wrench.token.url.parameter", "key"))) {
            // The token is read from key=, with a trailing '/' or '/_definst_' stripped; t= is
            // ignored once the parameter is key.
            connect(host, "rtmp 1 10.0.0.1 live?a=1&key=good/", "accepted", "rtmp 2 10.0.0.1 live?key=good/_definst_", "accepted",
                    "rtmp 3 10.0.0.1 live?t=good", "rejected");
        }
    }

    @Test
    void bypassListAcceptsItsAddressesAndSubnetWithoutTokenAndLetsThemPlayAndPublish() throws Exception {
        try (HostFixture host = new HostFixture(sql(database(),
                "wrench.bypass.ip", "10.9.9.9, 172.16.5.64/26", "wrench.bypass.play.allowed", "true",
                "wrench.bypass.publish.allowed", "true", "wrench.stream.blacklist", ".*",
                "wrench.publish.authorization.sql", "select 1 from grants"))) {
            connect(host, "rtmp 1 10.9.9.9 live", "accepted", "rtmp 2 172.16.5.126 live", "accepted",
                    "rtmp 3 172.16.5.129 live", "rejected", "rtmp 4 172.16.5.62 live", "rejected");
            assertPrinted(host.send("play 2 cam", "publish 2 feed"), "2: play handed on to the server", "2: publish handed on to the server");
        }
    }

    @Test
    void tokenStoredByEachHasherIsAccepted() throws Exception {
        String raw = "tok431"; // its sha512 digest starts with a zero digit
        // plain stores the raw text; sha512 stores the 128-digit hex with its leading zero kept.
        String[][] forms = {{"sha512", digest("SHA-512", raw)}, {"plain", raw}};
        for (String[] form : forms) {
            // Each form gets a new database and host, so only one stored token exists per run.
            try (HostFixture host = new HostFixture(sql(database(stored(form[1], "alice")), "wrench.token.hashing", form[0]))) {
                connect(host, "rtmp 1 10.0.0.1 live?t=" + raw, "accepted");
            }
        }
    }

    @Test
    void sqlResolverRowDrivesIpCheckAndExpiryAndTheInvalidateSqlRuns() throws Exception {
        // Runs once with the timestamp as a date (created) and once as Unix seconds (issued). A
        // new database each time keeps alice's count per run.
        for (String timestamp : new String[] {"created", "issued"}) {
            // With expiry 3600, fresh is 3000 s old and passes, while stale is 4000 s old and
            // fails. unbound has no IP for the check and undated has no timestamp, so both are
            // rejected.
            String db = database(token("fresh", "alice", "10.0.0.1", 3000L), token("stale", "bob", "10.0.0.1", 4000L),
                    token("unbound", "carol", null, 0L), token("undated", "dave", "10.0.0.1", null));
            try (HostFixture host = new HostFixture(sql(db,
                    "wrench.token.resolver.sql", RESOLVER.replace("created as", timestamp + " as"),
                    "wrench.token.ip.check", "true", "wrench.token.expiry.sec", "3600",
                    "wrench.token.invalidate.sql", "update tokens set used = used + 1 where token = :hashedtoken and username = :username"))) {
                connect(host, "rtmp 1 10.0.0.1 live?t=fresh", "accepted", "rtmp 2 10.0.0.2 live?t=fresh", "rejected",
                        "rtmp 3 10.0.0.1 live?t=stale", "rejected", "rtmp 4 10.0.0.1 live?t=unbound", "rejected",
                        "rtmp 5 10.0.0.1 live?t=undated", "rejected", "rtmp 6 10.0.0.1 live?t=unknown", "rejected");
                // Only connections 1 and 2 present fresh, one accepted and one refused on IP. So
                // the count of 2 comes from invalidate runs on those two.
                assertEquals(2, HostFixture.jdbc(db).queryForObject("select used from tokens where username = 'alice'", Integer.class));
            }
        }
    }

    @Test
    void httpResolverNamesTheUserAndWithoutResolverEveryTokenIsAnonymous() throws Exception {
        try (HostFixture.Webservice webservice = new HostFixture.Webservice();
             HostFixture host = new HostFixture(anonymous("wrench.token.resolver.url", webservice.url()))) {
            // The answer is read per request, so it is set before the connect it applies to.
            webservice.answer = "{\"username\":\"bob\"}";
            connect(host, "rtmp 1 10.0.0.1 live?t=good", "accepted");
            assertPrinted(host.send("sessions"), "rtmp 1 bob 10.0.0.1 live");
            String request = webservice.next(1000);
            // The resolver posts the raw token and the application name.
            assertTrue(request.contains("\"token\":\"good\"") && request.contains("\"applicationName\":\"live\""), request);
            // A 404 from the resolver rejects the connection.
            webservice.status = 404;
            connect(host, "rtmp 2 10.0.0.1 live?t=other", "rejected");
        }
        try (HostFixture host = new HostFixture(anonymous())) {
            // With neither database nor resolver, any token is accepted.
            connect(host, "rtmp 1 10.0.0.1 live?t=anything", "accepted");
            assertPrinted(host.send("sessions"), "rtmp 1 anonymous 10.0.0.1 live");
        }
    }

    @Test
    void encoderTokenIsAcceptedAndOnlyEncodersMayPublishUnderTheEncoderFlagCheck() throws Exception {
        // Only studio's token carries the encoder flag; "secret" is the configured encoder token.
        String db = database(token("good", "alice"), token("cam", "studio"), "update tokens set encoder = true where username = 'studio'");
        try (HostFixture host = new HostFixture(sql(db, "wrench.encoder.token", "secret", "wrench.publish.encoder.flag.check", "true"))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=secret", "accepted", "rtmp 2 10.0.0.2 live?t=cam", "accepted",
                    "rtmp 3 10.0.0.3 live?t=good", "accepted");
            // alice is neither, so her publish is refused under the flag check.
            assertPrinted(host.send("publish 1 one", "publish 2 two", "publish 3 three"),
                    "1: publish handed on to the server", "2: publish handed on to the server", "3: publish not handed on", "rtmp 3: rejected");
        }
    }

    @Test
    void secondHttpSessionFromTheSameIpWithTheSameTokenIsAutoAcceptedUpToTheTicketCount() throws Exception {
        String db = database(token("good", "alice"));
        try (HostFixture host = new HostFixture(sql(db,
                "wrench.http.autoaccept.ticket.count", "2",
                "wrench.token.invalidate.sql", "delete from tokens where token = :hashedtoken"))) {
            // With a ticket count of 2 and the token deleted on first accept, s2 and s4 get in by
            // IP and token alone. s3 has another IP, rtmp 1 is not http, and s5 exceeds the count.
            connect(host, "http s1 10.0.0.1 live/cam?t=good", "accepted",
                    "http s2 10.0.0.1 live/cam/chunklist.m3u8?t=good", "accepted",
                    "http s3 10.0.0.2 live/cam?t=good", "rejected", "rtmp 1 10.0.0.1 live?t=good", "rejected",
                    "http s4 10.0.0.1 live/cam?t=good", "accepted",
                    "http s5 10.0.0.1 live/cam?t=good", "rejected");
            // The auto-accepted session is listed under alice with its own target.
            assertPrinted(host.send("sessions"), "http s2 alice 10.0.0.1 live/cam/chunklist.m3u8");
        }
    }

    @Test
    void inMemoryConcurrencyCheckCountsByUsernameOrTokenUpToTheLimitOrDropsTheOlderSession() throws Exception {
        String db = database(token("a1", "alice"), token("a2", "alice"), token("a3", "alice"), token("b1", "bob"));
        // The limit is 2 per username: alice's third token is refused, while bob is counted on his
        // own.
        try (HostFixture host = new HostFixture(sql(db, "wrench.duplicate.check", "true", "wrench.duplicate.limit", "2", "wrench.duplicate.drop.sql", REFUSED))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=a1", "accepted", "rtmp 2 10.0.0.2 live?t=a2", "accepted",
                    "rtmp 3 10.0.0.3 live?t=a3", "rejected", "rtmp 4 10.0.0.4 live?t=b1", "accepted");
            // The refusal of rtmp 3 ran the drop SQL once.
            assertEquals(1, refusals(db, "alice"));
        }
        // Same database, new host. In token mode two tokens of one user pass but a1 twice does
        // not, so without a limit one session per token is allowed.
        try (HostFixture host = new HostFixture(sql(db, "wrench.duplicate.check", "true", "wrench.duplicate.check.mode", "token"))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=a1", "accepted", "rtmp 2 10.0.0.2 live?t=a2", "accepted",
                    "rtmp 3 10.0.0.3 live?t=a1", "rejected");
        }
        try (HostFixture host = new HostFixture(sql(db, "wrench.duplicate.check", "true", "wrench.duplicate.drop.other", "true"))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=a1", "accepted");
            // Only the output of this send is checked: rtmp 2 gets in, and the older rtmp 1 is
            // dropped, printed as rejected.
            assertDecisions(host.send("connect rtmp 2 10.0.0.2 live?t=a2"), "rtmp 2: accepted", "rtmp 1: rejected");
        }
    }

    @Test
    void sqlConcurrencyCheckCountsPlayersElsewhereRunsTheDropSqlAndSkipsTheRefusedOnesDisconnectSql() throws Exception {
        // alice already has a players row, so the SQL count finds her playing elsewhere.
        String db = database(token("a1", "alice"), token("a2", "alice"), token("b1", "bob"),
                "create table players (username varchar(64))", "insert into players values ('alice')");
        try (HostFixture host = new HostFixture(sql(db,
                "wrench.duplicate.check", "true",
                "wrench.duplicate.check.sql", "select count(*) from players where username = :username",
                "wrench.duplicate.drop.sql", REFUSED,
                "wrench.disconnect.log.time.sql", "delete from players where username = :username"))) {
            connect(host, "rtmp 1 10.0.0.1 live?t=a1", "rejected", "rtmp 2 10.0.0.2 live?t=a2", "rejected",
                    "rtmp 3 10.0.0.3 live?t=b1", "accepted");
            // Both refusals ran the drop SQL.
            assertEquals(2, refusals(db, "alice"));
        }
    }

    @Test
    void userAgentAndReferrerMustMatchTheirWhitelistsAndMissTheirBlacklists() throws Exception {
        try (HostFixture host = new HostFixture(anonymous(
                "wrench.user.agent.whitelist", "VLC.*", "wrench.user.agent.blacklist", ".*Bad.*",
                "wrench.http.referrer.whitelist", "https://good\\.example/.*", "wrench.http.referrer.blacklist", ".*/banned/.*"))) {
            // "VLC Bad/1" matches both user agent lists and is refused, so the blacklist wins.
            // s4's referrer misses the whitelist and s5's hits the blacklist.
            connect(host, "http s1 10.0.0.1 live/cam?t=1 ua=VLC/3.0 ref=https://good.example/", "accepted",
                    "http s2 10.0.0.1 live/cam?t=2 ua=Mozilla/5.0 ref=https://good.example/", "rejected",
                    "http s3 10.0.0.1 live/cam?t=3 ua=VLC Bad/1 ref=https://good.example/", "rejected",
                    "http s4 10.0.0.1 live/cam?t=4 ua=VLC/3.0 ref=https://other.example/", "rejected",
                    "http s5 10.0.0.1 live/cam?t=5 ua=VLC/3.0 ref=https://good.example/banned/page", "rejected");
        }
    }

    @Test
    void streamNameMustMatchTheWhitelistAndMissTheBlacklistOnConnectAndOnPlay() throws Exception {
        try (HostFixture host = new HostFixture(anonymous("wrench.stream.whitelist", "cam.*", "wrench.stream.blacklist", ".*secret.*"))) {
            // The stream comes from the http path. rtmp names none at connect, so its stream is
            // checked on play instead.
            connect(host, "http s1 10.0.0.1 live/cam1?t=1", "accepted", "http s2 10.0.0.1 live/camsecret?t=2", "rejected",
                    "http s3 10.0.0.1 live/other?t=3", "rejected", "rtmp 1 10.0.0.1 live?t=4", "accepted");
            assertPrinted(host.send("play 1 cam2"), "1: play handed on to the server");
            assertPrinted(host.send("play 1 other"), "1: play not handed on", "rtmp 1: shut down");
        }
    }

    @Test
    void authorizationSqlAndWebserviceDecideConnectPlayAndPublishWithTheDefaultResultOnFailure() throws Exception {
        String db = database(token("good", "alice"), "insert into grants values ('alice', 'cam', false)");
        try (HostFixture host = new HostFixture(sql(db, "wrench.connect.authorization.sql", GRANTED))) {
            // GRANTED allows alice only the stream cam.
            connect(host, "http s1 10.0.0.1 live/cam?t=good", "accepted", "http s2 10.0.0.2 live/other?t=good", "rejected");
        }
        try (HostFixture.Webservice webservice = new HostFixture.Webservice();
             HostFixture host = new HostFixture(anonymous("wrench.connect.authorization.url", webservice.url(),
                     "wrench.connect.authorization.url.default.result", "true"))) {
            webservice.answer = "{\"result\":\"allow\"}";
            connect(host, "http s1 10.0.0.1 live/cam?t=one", "accepted", "rtmp 1 10.0.0.1 live?t=five", "accepted");
            assertPrinted(host.send("publish 1 feed"), "1: publish handed on to the server");
            String request = webservice.next(1000);
            assertTrue(request.contains("\"userName\":\"anonymous\"") && request.contains("\"streamName\":\"cam\"") && request.contains("\"token\":\"one\""), request);
            // The rtmp connect posted nothing ahead of the publish event.
            assertTrue(webservice.next(1000).contains("\"event\":\"Publish\""));
            webservice.answer = "{\"result\":\"deny\"}";
            connect(host, "http s2 10.0.0.1 live/cam?t=two", "rejected");
            // deny also refuses play on the already accepted rtmp 1.
            assertPrinted(host.send("play 1 cam"), "1: play not handed on");
            webservice.status = 500;
            // Status 500 falls back to the default result, true.
            connect(host, "http s3 10.0.0.1 live/cam?t=three", "accepted");
        }
    }

    @Test
    void acceptSqlGetsUserTokensAddressClientAndServerName() throws Exception {
        String db = database(token("good", "alice"));
        try (HostFixture host = new HostFixture(sql(db, "wrench.server.logical.name", "edge1", "wrench.connect.accept.sql",
                "insert into log (what, username, token, hashedtoken, ip, clientid, extra) values ('accept', :username, :token, :hashedtoken, :ip, :clientid, :servername)"))) {
            connect(host, "rtmp 7 10.0.0.7 live?t=good", "accepted");
            Map<String, Object> row = HostFixture.jdbc(db).queryForMap("select username, token, hashedtoken, ip, clientid, extra from log");
            // queryForMap keeps the column order of the select, which this list follows. clientid
            // is the connection id as text.
            assertEquals(Arrays.asList("alice", "good", digest("MD5", "good"), "10.0.0.7", "7", "edge1"), new ArrayList<>(row.values()));
        }
    }

    @Test
    void forcedSecureTransportRefusesPlainConnections() throws Exception {
        try (HostFixture host = new HostFixture(anonymous("wrench.force.secure.transport", "true"))) {
            // Only the secure form of the transport passes.
            connect(host, "rtmp 1 10.0.0.1 live?t=1", "rejected", "rtmps 2 10.0.0.1 live?t=2", "accepted");
        }
    }

    @Test
    void refusedHttpPlayerIsRedirectedToTheFailureVideoWhileRtmpIsRejected() throws Exception {
        // No tokens exist, so every token fails. Only the http player is redirected, though an
        // rtmp url is set too.
        try (HostFixture host = new HostFixture(sql(database(), "wrench.auth.failed.video.http.url", VIDEO, "wrench.auth.failed.video.rtmp.url", VIDEO))) {
            connect(host, "http s1 10.0.0.1 live/cam?t=bad", "redirected to " + VIDEO,
                    "http s2 10.0.0.1 live/cam", "redirected to " + VIDEO,
                    "rtmp 1 10.0.0.1 live?t=bad", "rejected");
        }
    }
}
