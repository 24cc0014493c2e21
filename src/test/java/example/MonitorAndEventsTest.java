package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** HTTP streamer request check, stream events, monitor and switchable public mode through the example host. */
class MonitorAndEventsTest {

    /**
     * Starts with a space because it is appended straight after the IP in a host command.
     */
    private static final String HLS = " live/s1/playlist.m3u8";
    /**
     * Makes each probe session id unique, because a tokenless check may connect many times before
     * the verdict appears.
     */
    private int probes;

    /** tokens: alice (10.0.0.1, 1 Mbit/s), bob (10.0.0.2, no limit), carol (10.0.0.3, 1 Mbit/s); raw tokens "<name>-token". */
    private static String database(String name, String... statements) {
        List<String> all = new ArrayList<>();
        all.add("CREATE TABLE tokens (token VARCHAR(64), username VARCHAR(64), ip VARCHAR(45), bitratelimit INT)");
        all.add("INSERT INTO tokens VALUES ('alice-token', 'alice', '10.0.0.1', 1000000), ('bob-token', 'bob', '10.0.0.2', 0),"
                + " ('carol-token', 'carol', '10.0.0.3', 1000000)");
        for (String statement : statements) {
            all.add(statement);
        }
        return HostFixture.database(name, all.toArray(new String[0]));
    }

    /** Plain tokens resolved from the database, a monitor pass every second, and the wrench.* settings given as name/value pairs without the prefix. */
    private static Map<String, String> settings(String database, String... pairs) {
        Map<String, String> settings = new HashMap<>();
        settings.put("wrench.db.url", database);
        settings.put("wrench.token.hashing", "plain");
        settings.put("wrench.token.resolver.sql", "SELECT username, ip, bitratelimit FROM tokens WHERE token = :hashedtoken");
        settings.put("wrench.monitor.period", "1");
        // Pairs are name then value, so an odd count throws on the missing value. Each name gets
        // the wrench. prefix, and a later pair overrides one of the defaults above.
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put("wrench." + pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /**
     * Polls every 50 ms until the deadline. It then checks once more, so a condition that turns
     * true at the last moment still passes and a zero wait still checks once.
     */
    private static boolean eventually(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** Connects fresh HTTP sessions without a token until one gets the verdict (the public mode checker works on its own). */
    private boolean tokenlessConnectionGets(HostFixture host, String verdict, String userAgent) throws InterruptedException {
        return eventually(() -> {
            String id = "p" + (++probes);
            return host.send("connect http " + id + " 10.0.0.7" + HLS + (userAgent == null ? "" : " ua=" + userAgent)).contains("http " + id + ": " + verdict);
        }, 6000);
    }

    /** What the host printed, then what it reports until the text appears (unless it already has), then its session list. */
    private static String reportedUntil(HostFixture host, String printed, String text) throws InterruptedException {
        // Skips the 4 s wait when the text is already in what the commands printed.
        return printed + (printed.contains(text) ? "" : host.await(text, 4000)) + host.send("sessions");
    }

    /**
     * Gathers bodies until the deadline passes or a wait returns nothing. The timeout never drops
     * below 1 ms as the deadline nears.
     */
    private static List<String> postedWithin(HostFixture.Webservice webservice, long millis) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        for (String body; (body = webservice.next(Math.max(1, end - System.currentTimeMillis()))) != null; ) {
            bodies.add(body);
        }
        return bodies;
    }

    private static void assertPublicationEvent(HostFixture.Webservice webservice, String event, String user, String stream) throws InterruptedException {
        // Takes only the next posted body, so events must be asserted in the order they are
        // posted.
        String body = webservice.next(3000);
        assertNotNull(body, "no " + event + " event posted");
        assertTrue(body.contains("\"event\":\"" + event + "\"") && body.contains("\"" + user + "\"") && body.contains("\"" + stream + "\""),
                "expected " + event + " of " + user + " on " + stream + ": " + body);
    }

    /**
     * The query must yield a non-null integer, because unboxing a NULL throws. Aggregates over an
     * empty table need COALESCE.
     */
    private static int count(String database, String sql) {
        return HostFixture.jdbc(database).queryForObject(sql, Integer.class);
    }

    @Test
    void httpStreamerRequestRefusesAnotherTokenAndAnotherIp() throws Exception {
        String db = database("streamerRequest");
        try (HostFixture host = new HostFixture(settings(db, "http.streamer.request.check.enable", "true", "token.ip.check", "true"))) {
            assertTrue(host.send("connect http h1 10.0.0.1" + HLS + "?t=alice-token").contains("http h1: accepted"));
            // A request without a token gets no decision. One with a token other than the connect
            // token is refused.
            assertTrue(host.send("request h1 2").contains("http h1: no decision"));
            assertTrue(host.send("request h1 2 t=bob-token").contains("http h1: rejected"));

            assertTrue(host.send("connect http h2 10.0.0.2" + HLS + "?t=bob-token").contains("http h2: accepted"));
            // bob's own token from an IP other than the connect IP is also refused.
            assertTrue(host.send("request h2 2 ip=10.0.0.99").contains("http h2: rejected"));
        }
    }

    @Test
    void streamActionsPostPublicationEventsAndRtpPublishersAreCheckedBySql() throws Exception {
        String db = database("streamEvents", "CREATE TABLE publishers (username VARCHAR(64), stream VARCHAR(64))",
                "INSERT INTO publishers VALUES ('alice', 'news'), ('bob', 'cam')");
        try (HostFixture.Webservice events = new HostFixture.Webservice();
             HostFixture host = new HostFixture(settings(db, "publish.http.url", events.url(),
                     "publish.authorization.sql", "SELECT 1 FROM publishers WHERE username = :username AND stream = :stream"))) {
            assertTrue(host.send("connect rtmp 1 10.0.0.1 live?t=alice-token").contains("rtmp 1: accepted"));
            host.send("play 1 show");
            assertPublicationEvent(events, "Play", "alice", "show");
            host.send("pause show");
            assertPublicationEvent(events, "Pause", "alice", "show");
            host.send("pauseraw show");
            assertPublicationEvent(events, "PauseRaw", "alice", "show");
            host.send("resume show");
            // A resume is posted as Start, not as a Resume event.
            assertPublicationEvent(events, "Start", "alice", "show");
            host.send("stop show");
            assertPublicationEvent(events, "Stop", "alice", "show");
            host.send("publish 1 news");
            assertPublicationEvent(events, "Publish", "alice", "news");
            host.send("stop news");
            assertPublicationEvent(events, "Unpublish", "alice", "news");

            assertTrue(host.send("connect rtp r1 10.0.0.2 live/cam?t=bob-token").contains("rtp r1: accepted"));
            assertFalse(host.send("publish r1 cam").contains("rtp r1: rejected"));
            assertPublicationEvent(events, "Publish", "bob", "cam");

            assertTrue(host.send("connect rtp r2 10.0.0.3 live/cam2?t=carol-token").contains("rtp r2: accepted"));
            // carol has no publishers row, so the SQL check refuses her.
            assertTrue(host.send("publish r2 cam2").contains("rtp r2: rejected"));
            // Waits half a second so that a late Publish for the refused stream would still be
            // caught.
            for (String body : postedWithin(events, 500)) {
                assertFalse(body.contains("\"event\":\"Publish\""), "refused RTP publisher announced: " + body);
            }
        }
    }

    @Test
    void monitorUpdatesPlayingTimeEachPeriodAfterInsertingItOnce() throws Exception {
        String db = database("ppm", "CREATE TABLE ppm (username VARCHAR(64), sess VARCHAR(128), total DOUBLE, passes INT)");
        try (HostFixture host = new HostFixture(settings(db,
                "ppm.update.sql", "UPDATE ppm SET total = :elapsedtime, passes = passes + 1 WHERE sess = :session",
                "ppm.insert.sql", "INSERT INTO ppm (username, sess, total, passes) VALUES (:username, :session, :elapsedtime, 1)"))) {
            assertTrue(host.send("connect rtmp 1 10.0.0.1 live?t=alice-token").contains("rtmp 1: accepted"));
            // With a 1 s period, three passes within 5 s show the update runs every period.
            // COALESCE covers the table still being empty.
            assertTrue(eventually(() -> count(db, "SELECT COALESCE(MAX(passes), 0) FROM ppm") >= 3, 5000), "PPM update did not run each period");
            // One row after three or more passes means the insert ran once and later passes only
            // updated it.
            assertEquals(1, count(db, "SELECT COUNT(*) FROM ppm WHERE username = 'alice' AND sess IS NOT NULL"));
            assertTrue(HostFixture.jdbc(db).queryForObject("SELECT total FROM ppm", Double.class) >= 1.0);
        }
    }

    @Test
    void publicModeAcceptsMissingUnknownAndFailingTokens() throws Exception {
        String db = database("publicConstant");
        try (HostFixture host = new HostFixture(settings(db, "switchable.public", "true", "switchable.public.check.mode", "Constant",
                "token.ip.check", "true"))) {
            assertTrue(tokenlessConnectionGets(host, "accepted", null), "no token, yet refused in public mode");
            assertTrue(host.send("connect http h1 10.0.0.1" + HLS + "?t=unknown").contains("http h1: accepted"));
            assertTrue(host.send("connect http h2 10.0.0.9" + HLS + "?t=alice-token").contains("http h2: accepted"));
        }
    }

    @Test
    void requestLimitDropsTheSessionOnlyWhenOnAndOnlyWithinTheWindow() throws Exception {
        String db = database("requestLimit", "CREATE TABLE exceeded (ip VARCHAR(45), sess VARCHAR(64))");
        try (HostFixture host = new HostFixture(settings(db, "http.streamer.request.check.enable", "true",
                "http.request.limit", "2", "http.request.limit.time.window", "1", "http.request.limit.drop.session", "true",
                "http.request.limit.exceed.sql", "INSERT INTO exceeded (ip, sess) VALUES (:ip, :sessionId)"))) {
            assertTrue(host.send("connect http h1 10.0.0.1" + HLS + "?t=alice-token").contains("http h1: accepted"));
            // Limit 2 per 1 s window: two requests are allowed.
            assertFalse(host.send("request h1 2", "request h1 2").contains("rejected"));
            // Sleeps past the 1 s window so the next two requests fall in a new one.
            Thread.sleep(1100);
            assertFalse(host.send("request h1 2", "request h1 2").contains("rejected"), "requests of a past window counted");
            assertEquals(0, count(db, "SELECT COUNT(*) FROM exceeded"));

            // A third request in the same window goes over the limit. It drops the session and
            // runs the exceed SQL once, with the session IP and id.
            assertTrue(host.send("request h1 2").contains("http h1: rejected"));
            assertEquals(1, count(db, "SELECT COUNT(*) FROM exceeded WHERE ip = '10.0.0.1' AND sess = 'h1'"));
        }
        // Same database, but drop.session is not set. Three requests over a limit of 1 must then
        // not be refused.
        try (HostFixture host = new HostFixture(settings(db, "http.streamer.request.check.enable", "true", "http.request.limit", "1"))) {
            assertTrue(host.send("connect http h1 10.0.0.1" + HLS + "?t=alice-token").contains("http h1: accepted"));
            assertFalse(host.send("request h1 2", "request h1 2", "request h1 2").contains("rejected"), "dropped with drop.session off");
        }
    }

    @Test
    void fileModeIsPublicOnlyWhileTheFileExists() throws Exception {
        // The file exists from the start, so public mode begins on.
        Path flag = Files.createTempFile("public", ".flag");
        try (HostFixture host = new HostFixture(settings(database("publicFile"), "switchable.public", "true",
                "switchable.public.check.mode", "file", "switchable.public.check.file", flag.toString(), "switchable.public.check.period", "1"))) {
            assertTrue(tokenlessConnectionGets(host, "accepted", null), "refused while the file exists");
            Files.delete(flag);
            assertTrue(tokenlessConnectionGets(host, "rejected", null), "still public after the file was removed");
        } finally {
            Files.deleteIfExists(flag);
        }
    }

    @Test
    void sqlModeIsPublicOnlyWhileTheQueryReturnsRows() throws Exception {
        String db = database("publicSql", "CREATE TABLE switches (application VARCHAR(64))");
        try (HostFixture host = new HostFixture(settings(db, "switchable.public", "true", "switchable.public.check.mode", "sql",
                "switchable.public.check.sql", "SELECT 1 FROM switches WHERE application = :application", "switchable.public.check.period", "1"))) {
            // The switches table starts empty, so the first tokenless connect is refused without
            // retrying.
            assertTrue(host.send("connect http h1 10.0.0.7" + HLS).contains("http h1: rejected"));
            // The application name live is what :application is matched against.
            HostFixture.jdbc(db).update("INSERT INTO switches VALUES ('live')");
            assertTrue(tokenlessConnectionGets(host, "accepted", null), "refused while the query returns a row");
            HostFixture.jdbc(db).update("DELETE FROM switches");
            assertTrue(tokenlessConnectionGets(host, "rejected", null), "still public after the query returned no row");
        }
    }

    @Test
    void publicModeFilteringStillAppliesTheUserAgentList() throws Exception {
        try (HostFixture host = new HostFixture(settings(database("publicFiltering"), "switchable.public", "true",
                "switchable.public.check.mode", "constant", "switchable.public.mode.filtering", "true", "user.agent.blacklist", "curl.*"))) {
            assertTrue(tokenlessConnectionGets(host, "accepted", "Mozilla/5.0"));
            // Filtering keeps applying the blacklist in public mode; curl/8.1 matches curl.*.
            assertTrue(host.send("connect http h1 10.0.0.7" + HLS + " ua=curl/8.1").contains("http h1: rejected"));
        }
    }

    @Test
    void ppvChargesOnceAfterTheGracePeriodUpdatingOrElseInserting() throws Exception {
        String db = database("ppv", "CREATE TABLE views (username VARCHAR(64), charges INT)", "INSERT INTO views VALUES ('alice', 5)",
                "CREATE TABLE passes (n INT)", "INSERT INTO passes VALUES (0)");
        try (HostFixture host = new HostFixture(settings(db, "ppv.grace.period", "3",
                "ppv.update.sql", "UPDATE views SET charges = charges + 1 WHERE username = :username",
                "ppv.insert.sql", "INSERT INTO views VALUES (:username, 1)", "ppm.update.sql", "UPDATE passes SET n = n + 1"))) {
            long connected = System.currentTimeMillis();
            host.send("connect rtmp 1 10.0.0.1 live?t=alice-token", "connect rtmp 2 10.0.0.2 live?t=bob-token");
            assertTrue(eventually(() -> count(db, "SELECT COUNT(*) FROM views WHERE username = 'bob'") > 0, 6000), "PPV never charged");
            // No charge may come before the 3 s grace period has passed.
            assertTrue(System.currentTimeMillis() - connected > 3000, "charged within the grace period");
            int passes = count(db, "SELECT n FROM passes");
            // Four more passes after the first charge give time for a second charge to show up if
            // one were made.
            assertTrue(eventually(() -> count(db, "SELECT n FROM passes") >= passes + 4, 4000));
            // alice already had 5, so she was updated to 6 rather than given a new row.
            assertEquals(6, count(db, "SELECT charges FROM views WHERE username = 'alice'"));
            // bob had no row, so one was inserted with 1. A sum above 1 would mean he was charged
            // again.
            assertEquals(1, count(db, "SELECT SUM(charges) FROM views WHERE username = 'bob'"));
        }
    }

    @Test
    void disconnectQueryDropsUsersWithoutRowsButSkipsBypassedConnections() throws Exception {
        String db = database("ppmDisconnect", "CREATE TABLE credit (username VARCHAR(64), amount INT)",
                "INSERT INTO credit VALUES ('alice', 10), ('bob', 0)");
        try (HostFixture host = new HostFixture(settings(db, "bypass.ip", "10.9.9.9",
                "ppm.disconnect.sql", "SELECT 1 FROM credit WHERE username = :username AND amount > 0"))) {
            // Connection 1 comes from the bypass IP with no token, so it has no credit row. bob's
            // amount is 0, so the query returns no row for him.
            String reported = reportedUntil(host, host.send("connect rtmp 1 10.9.9.9 live", "connect rtmp 2 10.0.0.1 live?t=alice-token",
                    "connect rtmp 3 10.0.0.2 live?t=bob-token"), "rtmp 3: shut down");
            assertTrue(reported.contains("rtmp 3: accepted") && reported.contains("rtmp 3: shut down"), "bob kept without a row: " + reported);
            // The bypassed connection and alice (amount 10) stay listed.
            assertTrue(reported.contains("rtmp 1 bypassuser") && reported.contains("rtmp 2 alice"), reported);
        }
    }

    @Test
    void bitrateAboveTheLimitDropsTheConnectionAndPostsLimitExceed() throws Exception {
        String db = database("bitrate");
        try (HostFixture.Webservice events = new HostFixture.Webservice();
             HostFixture host = new HostFixture(settings(db, "publish.http.url", events.url()))) {
            String reported = reportedUntil(host, host.send("connect rtmp 1 10.0.0.1 live?t=alice-token", "connect rtmp 2 10.0.0.2 live?t=bob-token",
                    "rate 1 125000", "rate 2 1000000000", "connect rtmp 3 10.0.0.3 live?t=carol-token", "rate 3 125001"), "rtmp 3: shut down");
            assertTrue(reported.contains("rtmp 3: accepted") && reported.contains("rtmp 3: shut down"), "carol above her limit kept: " + reported);
            assertTrue(reported.contains("rtmp 1 alice") && reported.contains("rtmp 2 bob"), reported);
            String body = events.next(3000);
            assertTrue(body != null && body.contains("\"event\":\"LimitExceed\"") && body.contains("\"carol\""), "event: " + body);
        }
    }

    @Test
    void repeatedAuthorizationDropsWhenTheWebserviceDeniesAfterTimeToLive() throws Exception {
        String db = database("repeatedAuthorization");
        try (HostFixture.Webservice authorizer = new HostFixture.Webservice();
             HostFixture host = new HostFixture(settings(db, "connect.authorization.url", authorizer.url()))) {
            // No timeToLive, so bob is never asked again.
            authorizer.answer = "{\"result\":\"allow\"}";
            assertTrue(host.send("connect http h1 10.0.0.2" + HLS + "?t=bob-token").contains("http h1: accepted"));
            // alice gets a 1 s timeToLive, so she is asked again after a second.
            authorizer.answer = "{\"result\":\"allow\",\"timeToLive\":1}";
            String connected = host.send("connect http h2 10.0.0.1" + HLS + "?t=alice-token");
            // Set only after h2's connect has returned, so the connect still sees allow and only
            // the repeat sees deny.
            authorizer.answer = "{\"result\":\"deny\"}";
            assertTrue(connected.contains("http h2: accepted"));

            String reported = reportedUntil(host, connected, "http h2: shut down");
            assertTrue(reported.contains("http h2: shut down"), "alice kept after the webservice denied: " + reported);
            assertTrue(reported.contains("http h1 bob"), "bob re-authorized without a timeToLive: " + reported);
            // Drains what the authorizer received, including the repeated request for alice.
            List<String> posted = postedWithin(authorizer, 300);
            assertTrue(posted.stream().anyMatch(body -> body.contains("AuthorizationRepeated") && body.contains("\"alice\"")), posted.toString());
            assertFalse(posted.stream().anyMatch(body -> body.contains("AuthorizationRepeated") && body.contains("\"bob\"")), posted.toString());
        }
    }

    @Test
    void ppmUpdatePublishPostsTheConnectedUsers() throws Exception {
        String db = database("ppmPublish");
        try (HostFixture.Webservice events = new HostFixture.Webservice();
             HostFixture host = new HostFixture(settings(db, "publish.http.url", events.url(), "ppm.update.publish", "true"))) {
            host.send("connect rtmp 1 10.0.0.1 live?t=alice-token", "connect rtmp 2 10.0.0.2 live?t=bob-token");
            assertTrue(eventually(() -> {
                try {
                    // Each call takes one body, so PpmUpdate bodies that lack one of the users are
                    // skipped over.
                    String body = events.next(1000);
                    return body != null && body.contains("\"event\":\"PpmUpdate\"") && body.contains("\"username\":\"alice\"")
                            && body.contains("\"username\":\"bob\"");
                } catch (InterruptedException e) {
                    // BooleanSupplier cannot throw the checked exception, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }, 4000), "no PpmUpdate event with both users");
        }
    }
}
