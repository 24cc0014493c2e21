package com.evvinia;

import com.evvinia.common.NotObfuscated;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.HttpClientConnection;
import com.evvinia.domain.RtmpClientConnection;
import com.evvinia.domain.RtpClientConnection;
import com.evvinia.wrench.AuthorizationListener;
import com.evvinia.wrench.publish.DisconnectEvent;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.PpmUpdateEvent;
import com.evvinia.wrench.publish.PpmUserEntry;
import com.evvinia.wrench.publish.StreamEvent;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.MDC;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * Worker on the vhost that, once per configured period, walks every client connection of one
 * application instance. For each one it repeats expired webservice authorization, enforces the
 * bitrate limit, runs the PPV and PPM SQL and the disconnect query, and collects a PPM update
 * event.
 */
public class MonitorThread extends VHostWorkerThread implements NotObfuscated {

    private final IApplicationInstance appInstance;
    private WMSLogger logger;
    /**
     * Volatile so a quit() call from another thread is seen by run(); the flag is read only after
     * each 100 ms sleep, so stopping can wait for a running pass plus one sleep.
     */
    private volatile boolean quit;
    /**
     * Starts at 0, so the first pass runs as soon as the thread starts.
     */
    private long lastRun;
    private final NamedParameterJdbcTemplate jdbcTemplate;
    private Configuration config;
    private EventPublisher publisher;
    private AuthorizationListener authorizer;
    /**
     * Repeated authorizations run here so a slow webservice call does not hold up the pass; the
     * cached pool adds threads as they are needed.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public MonitorThread(IApplicationInstance appInstance,
            WMSLogger logger,
            NamedParameterJdbcTemplate jdbcTemplate,
            Configuration config,
            EventPublisher publisher,
            AuthorizationListener authorizer) {
        super(appInstance.getVHost());
        this.appInstance = appInstance;
        this.logger = logger;
        this.config = config;
        this.publisher = publisher;
        this.jdbcTemplate = jdbcTemplate;
        this.authorizer = authorizer;
    }

    /**
     * Only sets the flag; run() returns at its next check, and tasks already handed to the
     * executor are left running.
     */
    public void quit() {
        this.quit = true;
    }

    @Override
    public void run() {

        logInfo("Wrench Monitor thread started with period time: " + config.getMonitorPeriodSec());
        // MDC values are per thread, so they are set inside run() to tag every log line this
        // thread writes.
        MDC.put("applicationName", appInstance.getApplication().getName());
        MDC.put("applicationInstanceName", appInstance.getName());
        // Polls every 100 ms and starts a pass only when the period has elapsed. Spacing is
        // measured from the start of the previous pass, so a pass longer than the period is
        // followed by the next one after a single sleep.
        while (true) {
            long run = System.currentTimeMillis();
            try {

                // Strictly greater: with a 60 s period and lastRun 10000, the next pass starts
                // once run exceeds 70000.
                if (run > lastRun + 1000 * config.getMonitorPeriodSec()) {

                    try {
                        // collect
                        List<ClientConnection> connections = new ArrayList<>();

                        // A null list from the server is treated as empty so the loop simply does
                        // nothing.
                        for (IClient client : (List<IClient>) nullSafe(appInstance.getClients())) {
                            connections.add(new RtmpClientConnection(client));
                        }
                        // Counts are taken as size differences, so the collection order rtmp,
                        // http, rtp must stay; e.g. 3 rtmp then 2 http gives size 5 and http = 5 -
                        // 3 = 2.
                        int rtmp = connections.size();

                        for (IHTTPStreamerSession session : (List<IHTTPStreamerSession>) nullSafe(appInstance.getHTTPStreamerSessions())) {
                            connections.add(new HttpClientConnection(session, config.getIpOverrideHttpHeader()));
                        }
                        int http = connections.size() - rtmp;

                        for (RTPSession session : (List<RTPSession>) nullSafe(appInstance.getRTPSessions())) {
                            // WebRTC sessions are collected only from getWebRTCSessions below, so
                            // rtp counts plain RTP sessions alone.
                            if (!session.isWebRTC()) {
                                connections.add(new RtpClientConnection(session));
                            }
                        }
                        int rtp = connections.size() - rtmp - http;

                        for (RTPSession session : (List<RTPSession>) nullSafe(appInstance.getWebRTCSessions())) {
                            connections.add(new RtpClientConnection(session));
                        }

                        // The logged webrtc figure comes from the instance counter, not from the
                        // number of sessions added above.
                        int webrtc = appInstance.getWebRTCSessionCount();
                        logIfVerbose(String.format("Performing monitor activity over %d connected clients (rtmp: %d, http: %d, rtp: %d, webrtc: %d)", connections.size(), rtmp, http, rtp, webrtc));

                        // perform actions
                        List<String> ppm_users = new LinkedList<>();
                        List<String> ppm_ins_users = new LinkedList<>();
                        List<String> ppv_users = new LinkedList<>();
                        List<String> ppv_ins_users = new LinkedList<>();
                        // Created on the first client that reaches the publishing step, and only
                        // when publishing is enabled.
                        PpmUpdateEvent ppmUpdateEvent = null;

                        // An exception from any SQL call or client access here ends the whole
                        // pass; the clients after it are not charged until the next pass.
                        for (final ClientConnection client : connections) {

                            // Unverified clients are only logged; they still go through every
                            // check and charge below.
                            if (!SessionAttributes.isVerified(client)) {
                                logIfVerbose("Found unverified client with id " + client.getId());
                            }
                            final String username = SessionAttributes.getUsername(client);
                            // Connections without a username get no TTL check, no bitrate check,
                            // no charging and no event entry.
                            if (StringUtils.isEmpty(username)) {
                                logIfVerbose("Skipping lingering connection with no username attached (client id: " + client.getId() + ")");
                                continue;
                            }

                            // Connections accepted from the bypass list carry the username "bypassuser" and are skipped the same way.
                            if ("bypassuser".equals(username)) {
                                logIfVerbose("Skipping user that came via bypass ip");
                                continue;
                            }


                            // repeated authorization
                            if (SessionAttributes.isKilled(client)) {
                                // A killed client is skipped so it is neither charged nor killed
                                // again while it is being torn down.
                                logIfVerbose("Skipping killed session of " + client);
                                continue;
                            }
                            // ttl is an epoch time in ms, and 0 or missing means no expiry.
                            // Re-authorization starts 1 s early: with ttl 100000 and now 99500,
                            // 99000 < 99500 triggers it. Nothing here changes ttl, so each pass
                            // submits again until the property is updated.
                            long ttl = client.getProperties().getPropertyLong("ttl", 0L);
                            if (ttl - 1000 < System.currentTimeMillis() && ttl > 0) {
                                logIfVerbose("User " + username + " with id " + client.getId() + " needs to go through the webservice authorization again because the TTL has expired.");
                                // Runs asynchronously; the rest of this pass still checks and
                                // charges the client whatever the outcome.
                                executor.execute(() -> {
                                    boolean authorized = authorizer.onConnectWebserviceAuthorization(
                                            username,
                                            client.getStreamName(),
                                            SessionAttributes.getToken(client),
                                            client.getIp(),
                                            StreamEvent.AuthorizationRepeated,
                                            SessionAttributes.getSessionId(client),
                                            client);
                                    if (authorized) {
                                        logIfVerbose("User " + username + " successfully passed repeated authorization");
                                    } else {
                                        // Marked killed before shutdown so later passes skip it.
                                        logInfo("User " + username + " did not pass repeated authorization and is going to be dropped");
                                        SessionAttributes.setKilled(client);
                                        client.shutdown();
                                        client.reject();
                                    }
                                });
                            }

                            // Bitrate check
                            int bandwidthLimit = SessionAttributes.getBitrateLimit(client);
                            // The limit is in bits per second, and 0 or less disables the check;
                            // byte rate × 8 is compared, e.g. 150000 B/s gives 1200000 bps, which
                            // exceeds a 1000000 limit. No continue follows, so a dropped client is
                            // still charged and queried in this pass.
                            if (bandwidthLimit > 0) {
                                double messagesInBytesRate = client.getStatistics().getMessagesInBytesRate();
                                if (messagesInBytesRate * 8 > bandwidthLimit) {
                                    logInfo("Bandwidth limit exceeded for user " + username + ". Limit is set to " + bandwidthLimit + "bps but detected " + (int) messagesInBytesRate * 8 + "bps");
                                    SessionAttributes.setKilled(client);
                                    client.closeAllStreams();
                                    client.shutdown();
                                    client.reject();
                                    publisher.publish(new DisconnectEvent(
                                            appInstance.getApplication().getName(),
                                            appInstance.getName(),
                                            username,
                                            null,
                                            null,
                                            SessionAttributes.getSessionId(client),
                                            StreamEvent.LimitExceed));
                                }
                                logIfVerbose("Current measured bitrate for " + username + " is " + (messagesInBytesRate * 8) + " and the limit is " + bandwidthLimit);
                            }

                            // collect query params
                            Map<String, Object> params = new HashMap<>();
                            // Named parameters available to the configured SQL; update, insert and
                            // disconnect queries all receive the same map.
                            params.put("username", username);
                            params.put("hashedtoken", SessionAttributes.getHashedToken(client));
                            params.put("application", appInstance.getApplication().getName());
                            params.put("elapsedtime", client.getElapsedTimer().getTimeSeconds());
                            params.put("session", SessionAttributes.getSessionId(client));
                            params.put("stream", client.getStreamName());

                            params.put("messagesInBytes", client.getStatistics().getMessagesInBytes());
                            params.put("messagesOutBytes", client.getStatistics().getMessagesOutBytes());
                            params.put("messagesInBytesRate", client.getStatistics().getMessagesInBytesRate());
                            params.put("messagesOutBytesRate", client.getStatistics().getMessagesOutBytesRate());

                            // Adds stream0 .. streamN-1, one per open stream.
                            for (int t = 0; t < client.getStreamCount(); t++) {
                                IMediaStream stream = (IMediaStream) client.getStreams().get(t);
                                params.put("stream" + t, stream.getName());
                            }
                            // With no open streams, stream0 still gets a value, so SQL using
                            // :stream0 always binds.
                            if (client.getStreamCount() == 0) {
                                params.put("stream0", client.getStreamName());
                            }

                            // PPV per-video
                            if (config.getPpvUpdateSql().length() > 0 && SessionAttributes.isPpvEnabled(client)) {
                                // Grace period in seconds measured from the PPV start time in ms; e.g.
                                // start 10000 and grace 30 charge only once run exceeds 40000.
                                if (run - SessionAttributes.getPpvStartTime(client) > config.getPpvGracePeriod() * 1000L) {
                                    ppv_users.add(username);
                                    int updated = jdbcTemplate.update(config.getPpvUpdateSql(), params);
                                    // Insert runs only when the update touched no row, giving an
                                    // update-then-insert per user.
                                    if (updated == 0 && config.getPpvInsertSql().length() > 0) {
                                        // caution: sql insert params must follow the same format as for sql update
                                        jdbcTemplate.update(config.getPpvInsertSql(), params);
                                        ppv_ins_users.add(username);
                                    }
                                    SessionAttributes.setPpvActive(client, false);
                                }
                            }

                            // PPM charging
                            if (config.getPpmUpdateSql().length() > 0) {
                                ppm_users.add(username);
                                // Runs every pass for every remaining client, so each pass adds
                                // one charge interval.
                                int updated = jdbcTemplate.update(config.getPpmUpdateSql(), params);
                                if (updated == 0 && config.getPpmInsertSql().length() > 0) {
                                    jdbcTemplate.update(config.getPpmInsertSql(), params);
                                    ppm_ins_users.add(username);
                                }
                            }

                            // disconnect bad users
                            if (!StringUtils.isEmpty(config.getPpmDisconnectQuery())) {
                                // allow user if at least one row is returned
                                List<Map<String, Object>> result = jdbcTemplate.queryForList(config.getPpmDisconnectQuery(), params);
                                // Any returned row keeps the user; an empty result drops the
                                // connection.
                                if (result.isEmpty()) {
                                    logInfo("Shutting down " + SessionAttributes.getUsername(client) + " because disconnect query did not return at least one row");
                                    SessionAttributes.setKilled(client);
                                    client.closeAllStreams();
                                    client.shutdown();
                                    client.reject();
                                }
                            }

                            // post events
                            if (config.isPpmUpdatePublish()) {
                                // Only clients that reached this point appear in the event;
                                // skipped clients are absent.
                                if (ppmUpdateEvent == null) {
                                    ppmUpdateEvent = new PpmUpdateEvent(config.getApplicationName(), config.getApplicationInstance());
                                }
                                ppmUpdateEvent.addEntry(new PpmUserEntry(
                                        SessionAttributes.getUsername(client),
                                        client.getElapsedTimer().getTimeSeconds(),
                                        SessionAttributes.getSessionId(client)
                                ));
                            }
                        }
                        logIfVerbose("Wrench Monitor finished successfully in " + (System.currentTimeMillis() - run) + "ms");
                        // Published once per pass; when no client reached the publishing step,
                        // ppmUpdateEvent is still null here.
                        if (config.isPpmUpdatePublish()) {
                            publisher.publish(ppmUpdateEvent);
                            ppmUpdateEvent = null;
                        }
                        // report
                        if (!ppm_users.isEmpty()) {
                            logIfVerbose("PPM update query executed for users: " + ppm_users);
                        }
                        if (!ppm_ins_users.isEmpty()) {
                            logIfVerbose("PPM insert query executed for users: " + ppm_ins_users);
                        }
                        if (!ppv_users.isEmpty()) {
                            logIfVerbose("PPV update query executed for users: " + ppv_users);
                        }
                        if (!ppv_ins_users.isEmpty()) {
                            logIfVerbose("PPV insert query executed for users: " + ppv_ins_users);
                        }
                    } catch (Exception ex) {
                        // Logs and gives up on the remaining clients of this pass.
                        logError("Wrench Monitor finished with error in " + (System.currentTimeMillis() - run) + "ms. Error message is: " + ex.getMessage(), ex);
                    } finally {
                        // Set even on failure, so a failing pass waits a full period instead of
                        // retrying every 100 ms.
                        lastRun = run;
                    }

                }
                try {
                    // Interrupts are ignored; only quit() ends the loop.
                    sleep(100);
                } catch (InterruptedException ignore) {
                    // nothing
                }
                if (quit) {
                    return;
                }
            } catch (Exception ex) {
                // Keeps the thread alive after unexpected errors; the loop continues with the next
                // tick.
                logError("Error in Wrench Monitor activity thread: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Raw List so the differently typed server lists can share it; returns an empty list for null.
     */
    private List nullSafe(List list) {
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    private boolean isInfoLogEnabled() {
        return logger.isInfoEnabled();
    }

    private boolean isDebugLogEnabled() {
        return logger.isDebugEnabled();
    }

    private void logInfo(String msg) {
        logger.info(msg);
    }

    private void logDebug(String msg) {
        logger.debug(msg);
    }

    private void logError(String msg, Throwable ex) {
        logger.error(msg, ex);
    }

    /**
     * Logs at info level when the configuration is verbose, independent of the logger's debug
     * setting.
     */
    private void logIfVerbose(String msg) {
        if (config.isVerbose()) {
            logInfo(msg);
        }
    }
}
