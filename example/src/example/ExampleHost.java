/* The example host: plays the media server's part for the module, over the stand-in server API (the server cannot be had here). */
package example;

import com.evvinia.Wrench;
import com.evvinia.domain.UserToken;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.Application;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.Client;
import com.wowza.wms.client.ConnectionBase;
import com.wowza.wms.http.HTTPRequest;
import com.wowza.wms.http.HTTPResponse;
import com.wowza.wms.http.HTTProvider2Base;
import com.wowza.wms.httpstreamer.model.HTTPStreamerRequestContext;
import com.wowza.wms.httpstreamer.model.HTTPStreamerSession;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.SSLConfig;
import com.wowza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plays the server's part: builds the virtual host with its host ports and HTTP providers, and the application
 * "live" with its instance "_definst_", from a conf folder laid out as the server's (log4j.properties, VHost.xml,
 * admin.password, live/Application.xml, content/), starts the module, then reads commands from standard input,
 * one a line, makes the calls the server would make and prints what the server would do.
 */
public class ExampleHost {

    /**
     * Printed for an unknown command, and by run() when a command lacks a word or a number in it
     * does not parse.
     */
    static final String USAGE = "usage: connect rtmp|rtmps|http|https|rtp|webrtc <id> <ip> <stream>[?query] [ua=<user agent>] [ref=<referrer>]"
            + " | play|publish <id> <stream> | pause|pauseraw|resume|stop <stream> [<id>] | request <id> <type> [ip=<ip>] [<query>]"
            + " | rate <id> <bytesPerSecond> | disconnect <id> | http <path>[?query] | sessions | quit";
    static final Logger LOG = Logger.getLogger(ExampleHost.class);
    static final XPath XPATH = XPathFactory.newInstance().newXPath();

    /** An open connection: the kind the command named, its id and the stream path it connected to. */
    static class Conn {
        final String kind, id, path;
        final ConnectionBase base;
        Conn(String kind, String id, String path, ConnectionBase base) { this.kind = kind; this.id = id; this.path = path; this.base = base; }
        public String toString() { return kind + " " + id; }
    }

    /** A stream of a connection; started once the server played or published it. */
    static class Stream {
        final Conn owner;
        final MediaStream stream;
        boolean started, published;
        Stream(Conn owner, MediaStream stream) { this.owner = owner; this.stream = stream; }
        public String toString() { return owner + " " + stream.getName(); }
    }

    /** An HTTP provider bound to a host port, with its request filters as one pattern. */
    static class Provider {
        final Pattern filters;
        final HostPort hostPort;
        final HTTProvider2Base provider;
        Provider(Pattern filters, HostPort hostPort, HTTProvider2Base provider) { this.filters = filters; this.hostPort = hostPort; this.provider = provider; }
    }

    final PrintStream out;
    final VHost vhost = new VHost("_defaultVHost_");
    final List<Provider> providers = new ArrayList<>();
    final ApplicationInstance instance;
    final Wrench module = new Wrench();
    /**
     * Keyed by the id the command gave, in insertion order, so sessions lists connections in the
     * order they were made.
     */
    final Map<String, Conn> conns = new LinkedHashMap<>();
    /**
     * Holds the streams of all connections; loops that may stop a stream walk a copy, since stop()
     * removes from this list.
     */
    final List<Stream> streams = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // Without an argument the conf folder is example/conf, relative to the working directory.
        File conf = new File(args.length > 0 ? args[0] : "example/conf");
        PropertyConfigurator.configure(new File(conf, "log4j.properties").getPath());
        new ExampleHost(conf, System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // Exits outright, so no thread still running can keep the process alive after quit.
        System.exit(0);
    }

    ExampleHost(File conf, PrintStream out) throws Exception {
        this.out = out;
        // A HostPort without SSLConfig/KeyStorePath gets no SSL config; one with it also takes its
        // KeyStorePassword.
        for (Node port : nodes(parse(new File(conf, "VHost.xml")), "/Root/VHost/HostPortList/HostPort")) {
            String keyStore = text(port, "SSLConfig/KeyStorePath");
            // An empty or non-numeric Port throws NumberFormatException here and stops startup.
            HostPort hostPort = new HostPort(Integer.parseInt(text(port, "Port")),
                    keyStore.isEmpty() ? null : new SSLConfig(keyStore, text(port, "SSLConfig/KeyStorePassword")));
            vhost.getHostPortsList().add(hostPort);
            for (Node http : nodes(port, "HTTPProviders/HTTPProvider")) {
                // BaseClass must name an HTTProvider2Base with a no-argument constructor; anything
                // else fails startup.
                HTTProvider2Base provider = (HTTProvider2Base) Class.forName(text(http, "BaseClass")).getDeclaredConstructor().newInstance();
                provider.onBind(vhost, hostPort);
                provider.setProperties(properties(http));
                // Providers keep document order, and http() takes the first whose filters match.
                providers.add(new Provider(glob(text(http, "RequestFilters")), hostPort, provider));
                LOG.info("Bound HTTP provider " + text(http, "BaseClass") + " on port " + hostPort.getPort() + " for " + text(http, "RequestFilters"));
            }
        }
        File appXml = new File(conf, "live/Application.xml");
        // Throws when the file has no /Root/Application element.
        Node app = nodes(parse(appXml), "/Root/Application").get(0);
        // An empty or absent Name falls back to "live".
        Application application = new Application(text(app, "Name").isEmpty() ? "live" : text(app, "Name"), vhost, appXml.getAbsolutePath());
        instance = new ApplicationInstance("_definst_", application, new File(conf, "content").getAbsolutePath());
        // The Application.xml properties are in place before onAppStart, so the module reads them
        // when it starts.
        instance.getProperties().putAll(properties(app));
        vhost.addApplication(application);
        application.addAppInstance(instance);
        LOG.info("Starting application " + application.getName() + "/" + instance.getName() + " with " + instance.getProperties().size() + " properties");
        // Called last, once host ports, providers, application and instance are all wired
        // together.
        module.onAppStart(instance);
    }

    /**
     * Runs commands until quit or the end of input. A reader thread hands the lines over, so that while no command
     * comes, what the module does on its own (the monitor drops connections) is still reported within 200 ms.
     */
    void run(BufferedReader in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                // Every line is queued as it is; the main loop, not this thread, recognizes quit.
                in.lines().forEach(lines::add);
            } finally {
                // End of input, or a failure reading it, queues quit, so run() always ends.
                lines.add("quit");
            }
        }, "commands");
        // A daemon, so a reader still blocked on standard input cannot keep the process up.
        reader.setDaemon(true);
        reader.start();
        // A line whose trimmed text is quit ends the loop and never reaches command(); after every
        // other line, drainAll reports what the module did in response.
        for (String line; !(line = next(lines)).trim().equals("quit"); drainAll()) {
            // An empty line yields one empty word, which is skipped below.
            String[] w = line.trim().split("\\s+");
            try {
                if (!w[0].isEmpty() && !w[0].startsWith("#")) {
                    command(w, line);
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                out.println(USAGE);
            } catch (NoSuchElementException e) {
                out.println(e.getMessage());
            } catch (RuntimeException e) {
                // Any other failure is logged with its trace, and the loop goes on with the next
                // line.
                LOG.error("Command failed: " + line, e);
                out.println(w[0] + " failed: " + e);
            }
        }
        // The module stops only after the last command has been handled and drained.
        module.onAppStop(instance);
        out.flush();
    }

    /** The next command; until it comes, reports what the module did meanwhile. */
    String next(BlockingQueue<String> lines) throws InterruptedException {
        String line = null;
        while (line == null) {
            drainAll();
            line = lines.poll(200, TimeUnit.MILLISECONDS);
        }
        return line;
    }

    void command(String[] w, String line) {
        switch (w[0]) {
            case "connect":
                // ua and ref are read from the raw line, so their values may hold spaces; w[4] is
                // the target either way.
                connect(w[1], w[2], w[3], w[4], option(line, "ua"), option(line, "ref"));
                break;
            case "play":
            case "publish":
                stream(conn(w[1]), w[0], w[2]);
                break;
            case "pause":
            case "pauseraw":
            case "resume":
            case "stop": {
                boolean found = false;
                // Walks a copy, since stop() removes from streams.
                for (Stream s : new ArrayList<>(streams)) {
                    // Without an id, every stream of that name is acted on, whatever connection
                    // owns it.
                    if (s.stream.getName().equals(w[1]) && (w.length < 3 || s.owner.id.equals(w[2]))) {
                        found = true;
                        if (w[0].equals("stop")) {
                            stop(s);
                        } else if (w[0].equals("pauseraw")) {
                            s.stream.pauseRaw(true);
                            out.println(s + ": paused raw");
                        } else {
                            // pause and resume both go through pause(boolean): true for pause,
                            // false for resume.
                            s.stream.pause(w[0].equals("pause"));
                            out.println(s + ": " + w[0] + "d");
                        }
                    }
                }
                out.print(found ? "" : w[1] + ": no such stream\n");
                break;
            }
            case "request": {
                Conn c = conn(w[1]);
                if (!(c.base instanceof HTTPStreamerSession)) {
                    throw new NoSuchElementException(c + ": not an HTTP session");
                }
                HTTPStreamerSession session = (HTTPStreamerSession) c.base;
                // The session's own ip and query are the defaults; ip=<ip> overrides the ip, and
                // the last other word overrides the query.
                String ip = session.getIpAddress(), query = session.getQueryStr();
                for (int i = 3; i < w.length; i++) {
                    if (w[i].startsWith("ip=")) {
                        ip = w[i].substring(3);
                    } else {
                        query = w[i];
                    }
                }
                Map<String, String> headers = headers(session.getUserAgent(), session.getReferrer());
                headers.put("context", c.path);
                // w[2] is the request type and must be an integer.
                module.onHTTPStreamerRequest(session, new HTTPStreamerRequestContext(new HTTPRequest(ip, query, headers), Integer.parseInt(w[2])));
                report(c, true);
                break;
            }
            case "rate":
                conn(w[1]).base.getIOPerformanceCounter().measureIn(Double.parseDouble(w[2]));
                out.println(conn(w[1]) + ": measured " + w[2] + " bytes/s in");
                break;
            case "disconnect":
                end(conn(w[1]), "disconnected");
                break;
            case "http":
                http(w[1]);
                break;
            case "sessions":
                for (Conn c : conns.values()) {
                    // The module keeps the resolved user under "u"; a connection without one
                    // prints "-".
                    UserToken user = (UserToken) c.base.getProperties().getProperty("u");
                    out.println(c + " " + (user == null ? "-" : user.getUsername()) + " " + c.base.getIp() + " " + c.path);
                }
                out.print(conns.isEmpty() ? "no sessions\n" : "");
                break;
            default:
                out.println(USAGE);
        }
    }

    /** A connection as the server makes it: in the instance's list before the module hears of it. */
    void connect(String kind, String id, String ip, String target, String ua, String ref) {
        // Ids are unique across all kinds; a reused id is refused before anything is created.
        if (conns.containsKey(id)) {
            throw new NoSuchElementException(id + ": id in use");
        }
        int q = target.indexOf('?');
        // Example: "live/s?t=1" gives path "live/s" and query "t=1"; a target without '?' gives an
        // empty query.
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        boolean secure = kind.equals("rtmps") || kind.equals("https") || kind.equals("webrtc"); // WebRTC is always encrypted
        Conn c;
        if (kind.equals("rtmp") || kind.equals("rtmps")) {
            // RTMP ids must be integers; a non-numeric id throws before the connection is
            // recorded.
            Client client = new Client(Integer.parseInt(id), ip, query, ua, ref, secure);
            // The connection is recorded, then listed in the instance, and only then does the
            // module hear of it.
            c = open(kind, id, path, client);
            instance.getClients().add(client);
            module.onConnect(client, new RequestFunction(() -> { }), new AMFDataList("connect", "0", null));
        } else if (kind.equals("http") || kind.equals("https")) {
            HTTPStreamerSession session = new HTTPStreamerSession(id, ip, streamName(path), query, headers(ua, ref), secure);
            c = open(kind, id, path, session);
            instance.getHTTPStreamerSessions().add(session);
            module.onHTTPSessionCreate(session);
        } else if (kind.equals("rtp") || kind.equals("webrtc")) {
            RTPSession session = new RTPSession(id, ip, streamName(path), query, ua, ref, secure, kind.equals("webrtc"));
            c = open(kind, id, path, session);
            instance.getRTPSessions().add(session);
            module.onRTPSessionCreate(session);
        } else {
            // An unknown kind creates nothing, so the id stays free.
            out.println(USAGE);
            return;
        }
        // Prints "no decision" when the module took no action on the connection.
        report(c, true);
    }

    /** play or publish: an RTMP client's command goes through the module; an RTP session's stream starts at once. */
    void stream(Conn c, String command, String name) {
        boolean publish = command.equals("publish");
        if (c.base instanceof Client) {
            Client client = (Client) c.base;
            // The stream gets the name without its query (e.g. "s?t=1" gives "s"), while the
            // module gets the full name in params.
            Stream s = open(c, new MediaStream(name.split("\\?")[0], client, null));
            client.getStreams().add(s.stream);
            // The stream starts only if the module calls this function.
            RequestFunction function = new RequestFunction(() -> {
                out.println(c.id + ": " + command + " handed on to the server");
                start(s, publish);
            });
            AMFDataList params = new AMFDataList(command, "0", null, name);
            if (publish) {
                module.publish(client, function, params);
            } else {
                module.play(client, function, params);
            }
            // Only a call made before play or publish returns counts; started is still false
            // otherwise.
            out.print(s.started ? "" : c.id + ": " + command + " not handed on\n");
        } else if (c.base instanceof RTPSession) {
            // An RTP stream starts without going through the module.
            start(open(c, new MediaStream(name.split("\\?")[0], null, (RTPSession) c.base)), publish);
            out.println(c + ": " + command + " " + name);
        } else {
            out.println(c + ": not an RTMP client nor an RTP session");
        }
        report(c, false);
    }

    /** An HTTP request to the first provider whose request filters match the last segment of the path. */
    void http(String target) {
        int q = target.indexOf('?');
        // Leading slashes are dropped; without a '?' the query is null, unlike connect's empty
        // query.
        String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", ""), query = q < 0 ? null : target.substring(q + 1);
        for (Provider p : providers) {
            // Only the last segment is matched, e.g. "live/s/medialist.smil" is tested as
            // "medialist.smil".
            if (p.filters.matcher(path.substring(path.lastIndexOf('/') + 1)).matches()) {
                Map<String, String> headers = headers(null, null);
                headers.put("context", path);
                headers.put("host", "localhost:" + p.hostPort.getPort());
                HTTPResponse response = new HTTPResponse();
                p.provider.onHTTPRequest(vhost, new HTTPRequest("127.0.0.1", query, headers), response);
                String body = response.getBody();
                // A body that does not end in a newline gets one, so the next output starts on its
                // own line.
                out.print("HTTP " + response.getResponseCode() + "\n" + body + (body.isEmpty() || body.endsWith("\n") ? "" : "\n"));
                return;
            }
        }
        // No provider's filters matched.
        out.println("HTTP 404");
    }

    Conn open(String kind, String id, String path, ConnectionBase base) {
        Conn c = new Conn(kind, id, path, base);
        conns.put(id, c);
        return c;
    }

    Stream open(Conn owner, MediaStream stream) {
        Stream s = new Stream(owner, stream);
        streams.add(s);
        // The module hears of the stream once it is already in streams.
        module.onStreamCreate(stream);
        return s;
    }

    void start(Stream s, boolean publish) {
        s.started = true;
        s.published = publish;
        if (publish) {
            s.stream.publish();
        } else {
            s.stream.play();
        }
    }

    Conn conn(String id) {
        if (!conns.containsKey(id)) {
            throw new NoSuchElementException(id + ": no such connection");
        }
        return conns.get(id);
    }

    /** Prints the actions the module took on the connection; one it rejected or shut down ends, as the server ends it. */
    void report(Conn c, boolean sayNone) {
        List<String> actions = c.base.drainActions();
        out.print(actions.isEmpty() && sayNone ? c + ": no decision\n" : "");
        for (String action : actions) {
            out.println(c + ": " + action);
        }
        // The containsKey check ends a connection at most once, even when its actions are reported
        // again.
        if (conns.containsKey(c.id) && (actions.contains("rejected") || actions.contains("shut down"))) {
            end(c, "closed by the server");
        }
    }

    void drainAll() {
        // Walks a copy, because report() may end a connection and remove it from conns.
        for (Conn c : new ArrayList<>(conns.values())) {
            report(c, false);
        }
        out.flush();
    }

    /** Ends a connection: its streams stop, it leaves the instance's list, then the module hears of it. */
    void end(Conn c, String how) {
        // Removed first, so nothing reported while it ends can end it a second time.
        conns.remove(c.id);
        out.println(c + ": " + how);
        for (Stream s : new ArrayList<>(streams)) {
            if (s.owner == c) {
                stop(s);
            }
        }
        if (c.base instanceof Client) {
            instance.getClients().remove(c.base);
            module.onDisconnect((Client) c.base);
        } else if (c.base instanceof HTTPStreamerSession) {
            instance.getHTTPStreamerSessions().remove(c.base);
            module.onHTTPSessionDestroy((HTTPStreamerSession) c.base);
        } else {
            instance.getRTPSessions().remove(c.base);
            module.onRTPSessionDestroy((RTPSession) c.base);
        }
    }

    /** Unpublishes a published stream or closes a played one (one never started just goes), then destroys it. */
    void stop(Stream s) {
        // published is tested first; a published stream is also started.
        if (s.published) {
            s.stream.unpublish();
        } else if (s.started) {
            s.stream.close();
        }
        // The module hears of every stream's end, even one that never started.
        module.onStreamDestroy(s.stream);
        streams.remove(s);
        // Only RTMP clients keep a list of their streams.
        if (s.owner.base instanceof Client) {
            ((Client) s.owner.base).getStreams().remove(s.stream);
        }
        out.println(s + ": stopped");
    }

    /** The stream name in a path such as live/myStream/playlist.m3u8: without application, instance and requested file. */
    String streamName(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            // Only leading parts that equal the application or instance name are dropped; e.g.
            // "live/_definst_/myStream/playlist.m3u8" gives "myStream".
            boolean leading = parts.isEmpty() && (part.equals(instance.getApplication().getName()) || part.equals(instance.getName()));
            if (!part.isEmpty() && !leading) {
                parts.add(part);
            }
        }
        // The last part is dropped only when it holds a dot and is not the only part, so
        // "live/my.stream" stays "my.stream".
        return String.join("/", parts.size() > 1 && parts.get(parts.size() - 1).contains(".") ? parts.subList(0, parts.size() - 1) : parts);
    }

    /** The value of " key=" in the line, up to the next option or the end (so it may hold spaces); null when absent. */
    static String option(String line, String key) {
        // The leading space keeps the first word from counting as an option; e.g. "... ua=Mozilla
        // x ref=r" with key ua gives "Mozilla x".
        int at = line.indexOf(" " + key + "=");
        String value = at < 0 ? null : line.substring(at + key.length() + 2);
        for (String next : new String[] {" ua=", " ref="}) {
            value = value != null && value.contains(next) ? value.substring(0, value.indexOf(next)) : value;
        }
        return value == null ? null : value.trim();
    }

    /** Request headers keyed by lower-case name, as the stand-in takes them. */
    static Map<String, String> headers(String userAgent, String referrer) {
        Map<String, String> headers = new HashMap<>();
        // Absent values are stored as null.
        headers.put("user-agent", userAgent);
        headers.put("referer", referrer);
        return headers;
    }

    /** RequestFilters such as "*medialist.smil|crossdomain.xml" as one pattern: '|' separates globs, '*' matches anything. */
    static Pattern glob(String filters) {
        StringBuilder regex = new StringBuilder();
        for (String filter : filters.split("\\|")) {
            // Every '*' closes the quote and reopens it around ".*": "*medialist.smil" becomes
            // "\Q\E.*\Qmedialist.smil\E", and matches() needs the whole name to match.
            regex.append(regex.length() > 0 ? "|" : "").append(("\\Q" + filter.trim() + "\\E").replace("*", "\\E.*\\Q"));
        }
        return Pattern.compile(regex.toString());
    }

    static Node parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Files with a DOCTYPE declaration are refused, so no external entities are resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(file);
    }

    static List<Node> nodes(Node at, String path) throws Exception {
        NodeList list = (NodeList) XPATH.evaluate(path, at, XPathConstants.NODESET);
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            nodes.add(list.item(i));
        }
        return nodes;
    }

    /** The trimmed text at the path, "" when there is none. */
    static String text(Node at, String path) throws Exception {
        // A missing node evaluates to "", never null.
        return XPATH.evaluate(path, at).trim();
    }

    /** The Properties/Property {Name, Value} pairs directly under the element. */
    static WMSProperties properties(Node at) throws Exception {
        WMSProperties properties = new WMSProperties();
        for (Node property : nodes(at, "Properties/Property")) {
            properties.setProperty(text(property, "Name"), text(property, "Value"));
        }
        return properties;
    }
}
