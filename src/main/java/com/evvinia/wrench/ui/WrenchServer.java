package com.evvinia.wrench.ui;

import com.google.gson.Gson;
import com.evvinia.SessionAttributes;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.HttpClientConnection;
import com.evvinia.domain.RtmpClientConnection;
import com.evvinia.domain.RtpClientConnection;
import com.evvinia.domain.Configuration;
import com.evvinia.wrench.config.Config;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.HostPortList;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.MDC;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Service;
import spark.template.thymeleaf.ThymeleafTemplateEngine;

public class WrenchServer {

    private String wrenchVersion;
    private HasApplicationInstance appInstanceProvider;
    private HasApplication appProvider;
    private final Gson gson = new Gson();
    private final Configuration configuration;
    private final WMSLogger logger;
    private Service sparkService;

    public WrenchServer(final String wrenchVersion, final Configuration configuration, final WMSLogger logger) {
        this.wrenchVersion = wrenchVersion;
        this.configuration = configuration;
        this.logger = logger;
    }


    /**
     * Wires every route and filter on a fresh Spark service, then starts it. The providers are
     * stored for use by routes at request time.
     */
    @SuppressWarnings("unchecked")
    public void start(final HasApplicationInstance appInstanceProvider, final HasApplication appProvider, final int port, final boolean loginDisabled) {

        this.appInstanceProvider = appInstanceProvider;
        this.appProvider = appProvider;
        // Static files and the port are set before any route is mapped, because Spark fixes them
        // once mapping begins.
        sparkService = Service.ignite().staticFileLocation("/META-INF/resources").port(port);

        // SSL configuration
        if (this.configuration.isSslEnabled()) {
            final HostPortList hostPortsList = appProvider.getApplication().getVHost().getHostPortsList();
            if (hostPortsList != null) {
                for (int index = 0; index < hostPortsList.size(); index++) {
                    final HostPort hostPort = hostPortsList.get(index);
                    // Only secure ports that have an SSL config are used. Every matching port
                    // calls secure again.
                    if (hostPort.getSSLConfig() != null && hostPort.isSecure()) {
                        logger.info("Found SSL config in VHost with port " + hostPort.getPort());
                        String keyStorePath = hostPort.getSSLConfig().getKeyStorePath();
                        logger.info("Keystore path (before expansion): " + keyStorePath);
                        // The VHost placeholder is expanded to the directory three levels above
                        // the application's config path.
                        keyStorePath = keyStorePath.replace("${com.wowza.wms.context.VHostConfigHome}",
                            Paths.get(appProvider.getApplication().getConfigPath(), "..", "..", "..").normalize().toFile().getAbsolutePath());
                        logger.info("Keystore path (after expansion): " + keyStorePath);
                        // Only a keystore is supplied. The truststore arguments are null.
                        sparkService.secure(keyStorePath, hostPort.getSSLConfig().getKeyStorePass(), null, null);
                    }
                }
            }
        }

        // Basic auth for the API (if enabled)
        if (this.configuration.isBasicAuth()) {
            logger.info("Setting up basic authentication on the REST API");
            List<Credentials> validCredentials = new ArrayList<>();
            // An empty configured username falls back to the admin.password file. The username
            // must not be null here.
            if (this.configuration.getBasicAuthUsername().length() > 0) {
                validCredentials.add(new Credentials(
                    this.configuration.getBasicAuthUsername(),
                    this.configuration.getBasicAuthPassword()
                    ));
                logger.info("Using REST API username " + this.configuration.getBasicAuthUsername() + " and ***** password");
            } else {
                // we don't have username and password specified in the config so taking the one from Wowza
                logger.info("Using username and password from Wowza server setup");
                validCredentials = readAdminCredentials();
            }
            // Before-filters run in the order they are mapped, so this check runs before the CORS
            // filter and the session check below.
            sparkService.before(new BasicAuthFilter("/wrench/*", validCredentials));
        }

        // login/logout routes
        sparkService.get("/wrench/login", (Request request, Response response) -> {
                return new ModelAndView(new HashMap<>(), "login");
            }, new ThymeleafTemplateEngine());
        sparkService.post ("/wrench/login", new LoginRoute(appProvider, logger), gson::toJson);

        sparkService.get("/wrench/logout", (Request request, Response response) -> {
                if (request.session() != null) {
                    request.session().invalidate();
                }
                response.redirect("/wrench/login#/?loggedOut");
                return null;
            }, gson::toJson);

        // dashboard
        sparkService.get("/wrench/dashboard/summary", dashboardSummaryRoute(), gson::toJson);

        // config
        sparkService.get("/wrench/config", getConfigRoute(), gson::toJson);
        sparkService.post("/wrench/config", updateConfigRoute(), gson::toJson);
        sparkService.post("/wrench/save", saveConfigRoute(), gson::toJson);

        // main management page
        sparkService.get("/wrench/main", new MainViewRoute(), new ThymeleafTemplateEngine());
        sparkService.get("/wrench/manage", new ManageViewRoute(), new ThymeleafTemplateEngine());
        sparkService.get("/wrench/manage/kick/:username", kickUserRoute(), gson::toJson);
        sparkService.get("/wrench/manage/sessions", listSessionsRoute(), gson::toJson);
        sparkService.get("/wrench/export/xml", exportXmlRoute());

        // CORS filter
        sparkService.before(new CorsHeadersFilter());
        sparkService.options("/*", new CorsPreflightRoute(), gson::toJson);

        // set up the MDC and check the login session before each request
        sparkService.before((request, response) -> {
            MDC.put("applicationName", appProvider.getApplication().getName());
            MDC.put("applicationInstanceName", appInstanceProvider.getApplicationInstance().getName());

            final String path = request.pathInfo();
            // The login page itself is exempt, otherwise the redirect would loop. Paths outside
            // /wrench are never checked.
            if (path.startsWith("/wrench") && !path.equals("/wrench/login") && !loginDisabled) {
                System.out.println("Session exists? " + (request.session(false) != null));
                // session(false) only looks up an existing session and never creates one.
                if (request.session(false) == null || request.session(false).attribute("username") == null) {
                    // not logged in so redirect to login page
                    System.out.println("This request does not have a session so redirecting it");
                    response.redirect("/wrench/login");
                    // halt stops processing, so the requested route never runs for an
                    // unauthenticated request.
                    sparkService.halt();
                }
            }
        });



        // exception handling
        sparkService.exception(ConfigurationException.class, (exception, request, response) -> {
            response.status(400);
            final HashMap<String, Object> model = new HashMap<>();
            model.put("errorMessage", exception.getMessage());
            model.put("exception", exception.getClass().getCanonicalName());
            response.body(gson.toJson(model));
            logger.error("Configuration validation error: " + exception.getMessage());
        });

        sparkService.exception(Exception.class, (exception, request, response) -> {
            response.status(500);
            final HashMap<String, Object> model = new HashMap<>();
            model.put("errorMessage", exception.getMessage());
            model.put("exception", exception.getClass().getCanonicalName());
            response.body(gson.toJson(model));
            logger.error("Error handling web request " + request.contextPath(), exception);
        });

        // finally initialize the spark service
        sparkService.init();
    }

    private Route saveConfigRoute() {
        return (request, response) -> {
            try {

                // A backup is written before saving, so the previous file is still available if
                // the save fails.
                XmlConfigFile xmlConfigFile = new XmlConfigFile(appProvider.getApplication().getConfigPath());
                String backupFileName = xmlConfigFile.backupFile();
                logger.info("Backup file created before writing config: " + backupFileName);
                xmlConfigFile.save(
                    configuration,
                    Boolean.valueOf(
                        request.queryParams("minimize")
                        )
                    );
                logger.info("Configuration saved");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The exception is rethrown so the 500 handler still sends the JSON error body.
                throw e;
            }
            return "OK";
        };
    }

    private Route exportXmlRoute() {
        return (request, response) -> {

            final String xml =
                "<Properties>\n" +
                    toPropertiesXml(configuration) +
                    "</Properties>\n";

            response.type("text/xml");
            return xml;
        };
    }

    private String toPropertiesXml(final Configuration configuration) {
        final StringBuilder buff = new StringBuilder();

        for (final Field field : Configuration.class.getDeclaredFields()) {
            final Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
            if (annotations != null && annotations.length > 0) {
                final Config cfg = annotations[0];
                try {
                    field.setAccessible(true);
                    final Object value = field.get(configuration);
                    // A null field produces no Property element.
                    if (value != null || "".equals(value)) {
                        buff.append("<Property>\n");
                        buff.append("  <Name>").append(cfg.configKey()).append("</Name>\n");
                        // Values are XML-escaped, so characters such as < and & cannot break the
                        // document.
                        buff.append("  <Value>").append(StringEscapeUtils.escapeXml(String.valueOf(value))).append("</Value>\n");
                        buff.append("</Property>\n");
                    }
                } catch (final Exception e) {
                    // A field that cannot be read is skipped, and the export continues.
                    e.printStackTrace();
                }
            }
        }

        return buff.toString();

    }

    private Route dashboardSummaryRoute() {
        return (request, response) -> {
            return new SummaryResponse(
                appProvider.getApplication().getName(),
                appInstanceProvider.getApplicationInstance().getName(),
                wrenchVersion,
                System.getProperty("java.version"));
        };
    }

    private Route getConfigRoute() {
        return (request, response) -> getConfigMap();
    }

    @SneakyThrows
    private Object getConfigMap() {
        final Map<String, Object> values = new HashMap<>();
        for (final Field field : Configuration.class.getDeclaredFields()) {
            field.setAccessible(true);
            Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
            if (annotations != null && annotations.length > 0) {
                // Dots in keys are replaced with underscores, so "a.b" is returned as "a_b".
                // Values are passed as-is for Gson to serialise.
                values.put(annotations[0].configKey().replace('.', '_'), field.get(configuration));
            }
        }
        return values;
    }

    private Route updateConfigRoute() {
        return (request, response) -> {
            logger.info("Config update received");
            final Map<String, Object> values = gson.fromJson(request.body(), Map.class);

            values.forEach((key, value) -> {
                // TODO convert from underscored form back to dotted?
                // so... we need to update this particular field
                for (final Field field : Configuration.class.getDeclaredFields()) {
                    field.setAccessible(true);
                    Config[] annotations = field.getDeclaredAnnotationsByType(Config.class);
                    // Keys are matched against the dotted configKey, not the underscored form that
                    // getConfigMap returns. A key that matches no field is ignored without error.
                    if (annotations != null && annotations.length > 0 && annotations[0].configKey().equals(key)) {

                        // update the field
                        Class<?> fieldType = field.getType();
                        // Only String, boolean and int fields can be set. Keys handled before a
                        // failing one stay applied, because the map is processed in order and
                        // nothing is rolled back.
                        if (fieldType == String.class || fieldType == boolean.class || fieldType == int.class) {
                            try {
                                if (fieldType == int.class && value instanceof Double) {
                                    // Math.round gives the nearest whole number, so 2.6 becomes 3
                                    // and 4.0 becomes 4.
                                    value = (int) Math.round((Double) value); // gson turns numbers into doubles, need to convert
                                }
                                // A value of the wrong type, such as a string for an int field,
                                // makes set throw. It is wrapped and reaches the 500 handler.
                                field.set(configuration, value);
                            } catch (Exception e) {
                                logger.error("Error saving field " + key + ", error: " + e.getMessage(), e);
                                throw new RuntimeException(e);
                            }
                        } else {
                            logger.error("Unsupported field type: " + fieldType.getCanonicalName());
                            throw new RuntimeException("Unsupported field type: " + fieldType.getCanonicalName());
                        }
                    }
                } // eo field search
            }); // eo lambda

            // return the updated config map back to the caller
            return getConfigMap();
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Route kickUserRoute() {
        return (request, response) -> {
            response.type("application/json");

            // The parameter matches either a username, case-insensitively, or a session id
            // exactly, so one request can kick several connections.
            final String usernameOrSessionIdToKick = request.params("username");
            logger.info("Kicking out user or session " + usernameOrSessionIdToKick);

            // we don't have direct access to all the clients, so we need to go through all session types
            final List<ClientConnection> allConnections = collectSessions();

            int kickCount = 0;
            for (final ClientConnection connection : allConnections) {
                if (
                    usernameOrSessionIdToKick.equalsIgnoreCase(SessionAttributes.getUsername(connection))
                    || connection.getId().equals(usernameOrSessionIdToKick)
                    ) {
                    SessionAttributes.setKilled(connection);
                    connection.shutdown();
                    connection.reject();
                    kickCount ++;
                }
            }

            // TODO add some status message to the result
            final Map<Object, Object> result = new HashMap<>();
            result.put("username", usernameOrSessionIdToKick);
            result.put("kickCount", kickCount);

            return result;
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List collectSessions() {
        final List result = new ArrayList<>();

        final IApplicationInstance applicationInstance = appInstanceProvider.getApplicationInstance();

        for (final IClient client : (List<IClient>) nullToEmpty(applicationInstance.getClients())) {
            result.add(new RtmpClientConnection(client));
        }
        for (final IHTTPStreamerSession session : (List<IHTTPStreamerSession>) nullToEmpty(applicationInstance.getHTTPStreamerSessions())) {
            // HTTP sessions take the configured header name, which is used for client IP override.
            result.add(new HttpClientConnection(session, configuration.getIpOverrideHttpHeader()));
        }
        for (final RTPSession session : (List<RTPSession>) nullToEmpty(applicationInstance.getRTPSessions())) {
            result.add(new RtpClientConnection(session));
        }

        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Route listSessionsRoute() {
        return (request, response) -> {
            response.type("application/json");

            final List allConnections = collectSessions();

            logger.info("Number of connections: " + allConnections.size());

            final List result = new LinkedList<>();
            for (final ClientConnection connection : (List<ClientConnection>) allConnections) {
                final Map<Object, Object> resultMap = new HashMap<>();
                resultMap.put("sessionid", connection.getId());
                resultMap.put("username", SessionAttributes.getUsername(connection));
                resultMap.put("ip", connection.getIp());
                resultMap.put("streamname", connection.getStreamName());
                resultMap.put("connecttime", connection.getConnectTime());
                // Elapsed time is null for connections without a timer.
                resultMap.put("elapsedtime", connection.getElapsedTimer() == null ? null : connection.getElapsedTimer().getTimeSeconds());
                resultMap.put("token", SessionAttributes.getToken(connection));
                resultMap.put("encoder", SessionAttributes.isEncoder(connection));
                resultMap.put("bitratelimit", SessionAttributes.getBitrateLimit(connection));
                // Byte rates are truncated to int. The totals keep their original type.
                resultMap.put("byteratein", (int) connection.getStatistics().getMessagesInBytesRate());
                resultMap.put("byterateout", (int) connection.getStatistics().getMessagesOutBytesRate());
                resultMap.put("totalinbytes", connection.getStatistics().getMessagesInBytes());
                resultMap.put("totaloutbytes", connection.getStatistics().getMessagesOutBytes());

                result.add(resultMap);
            }


            return result;
        };
    }

    @SuppressWarnings("rawtypes")
    private List nullToEmpty(final List src) {
        return src == null ? Collections.emptyList() : src;
    }

    /**
     * start must have been called first, otherwise sparkService is null.
     */
    public void stop() {
        sparkService.stop();
    }

    @SuppressWarnings("rawtypes")
    private List readAdminCredentials() {
        final String filePath = appInstanceProvider.getApplicationInstance().getApplication().getConfigPath();
        logger.info("Config path is " + filePath);
        final Path adminPasswordFile = Paths.get(filePath, "..", "..", "admin.password").normalize();

        final File f = adminPasswordFile.toFile();
        logger.info("Trying to read from file " + f.getAbsolutePath());

        // A missing or unreadable file throws, so start fails when basic auth has no configured
        // username. A read error instead yields an empty list.
        if (f.exists() && f.canRead()) {
            try {
                return Files.readAllLines(adminPasswordFile).stream()
                    .filter(line -> !line.trim().startsWith("#"))
                    .map(Credentials::new)
                    .collect(Collectors.toList());
            } catch (final IOException e) {
                this.logger.error(e.getMessage(), e);
                return new ArrayList();
            }
        } else {
            this.logger.error("admin.password file not found or not readable at " + f.getAbsolutePath());
            throw new RuntimeException("admin.password file not found or not readable at " + f.getAbsolutePath());
        }
    }


}
