package example;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The example host on a conf folder of its own (the example's, with the given module settings in
 * live/Application.xml), fed commands as a user types them.
 */
class HostFixture implements AutoCloseable {

    static {
        // Uses the example's log4j settings, with the root level raised to WARN so tests print
        // less.
        PropertyConfigurator.configure("example/conf/log4j.properties");
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    final Path conf;
    final ExampleHost host;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Chars of output already returned; printed() hands out only what follows.
     */
    private int read;

    HostFixture(Map<String, String> settings) throws Exception {
        conf = Files.createTempDirectory("conf");
        Files.createDirectories(conf.resolve("live"));
        Files.createDirectories(conf.resolve("content"));
        // Paths are relative to the working directory, so tests must run from the project root.
        for (String file : new String[] {"log4j.properties", "VHost.xml", "admin.password", "content/sample.smil"}) {
            Files.copy(new File("example/conf", file).toPath(), conf.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder xml = new StringBuilder("<Root><Application><Name>live</Name><Properties>\n");
        settings.forEach((name, value) -> xml.append("<Property><Name>").append(name).append("</Name><Value>")
                .append(StringEscapeUtils.escapeXml(value)).append("</Value></Property>\n"));
        Files.write(conf.resolve("live/Application.xml"), xml.append("</Properties></Application></Root>\n").toString().getBytes(StandardCharsets.UTF_8));
        // Autoflush is on, so every println reaches output at once.
        host = new ExampleHost(conf.toFile(), new PrintStream(output, true, "UTF-8"));
    }

    /** Runs the commands, one a line, and returns what the host printed since the last call. */
    String send(String... commands) {
        for (String line : commands) {
            // The host gets the words split on whitespace as well as the whole line.
            host.command(line.trim().split("\\s+"), line);
            host.drainAll();
        }
        return printed();
    }

    /** Waits until the host reports the text (the monitor and the public mode checker work on their own). */
    String await(String text, long millis) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // Polls every 50 ms until the text appears or time runs out. The text read is consumed, so
        // a later send will not return it.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && seen.indexOf(text) < 0; Thread.sleep(50)) {
            host.drainAll();
            seen.append(printed());
        }
        return seen.toString();
    }

    /**
     * synchronized keeps two callers from getting the same text.
     */
    private synchronized String printed() {
        String all = new String(output.toByteArray(), StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    @Override
    public void close() {
        host.module.onAppStop(host.instance);
    }

    /** A fresh in-memory database in MySQL mode for the module's default user root, made with the statements given. */
    static String database(String name, String... statements) {
        // DB_CLOSE_DELAY=-1 keeps the data when the last connection closes, so the host and the
        // test's JdbcTemplate see the same rows. DATABASE_TO_LOWER lets lowercase names in the SQL
        // match.
        String url = "jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        JdbcTemplate jdbc = jdbc(url);
        for (String statement : statements) {
            jdbc.execute(statement);
        }
        return url;
    }

    static JdbcTemplate jdbc(String url) {
        // Makes a new data source each call, with no pool, so every query opens its own
        // connection.
        return new JdbcTemplate(new DriverManagerDataSource(url, "root", ""));
    }

    /** A webservice on 127.0.0.1 that keeps the bodies posted to it and answers with the status and body set. */
    static class Webservice implements AutoCloseable {

        final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        volatile int status = 200;
        volatile String answer = "{}";
        private final HttpServer server;

        Webservice() throws IOException {
            // Port 0 takes a free port; url() reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        body.write(b);
                    }
                    // The body is queued before the answer, so next() sees it whatever the status.
                    posted.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    // status and answer are read per request, so a test may change them between
                    // calls.
                    exchange.sendResponseHeaders(status, bytes.length);
                    out.write(bytes);
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        /** The next body posted within the time, or null. */
        String next(long millis) throws InterruptedException {
            return posted.poll(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
