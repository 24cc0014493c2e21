package com.evvinia;

import com.google.gson.Gson;
import com.evvinia.common.DataSourceJdbcTemplate;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.common.ThreadSafeLogger;
import com.evvinia.domain.ClientConnection;
import com.evvinia.domain.ConcurrencyCheckMode;
import com.evvinia.domain.Configuration;
import com.evvinia.domain.DoubleConnectTicket;
import com.evvinia.domain.HttpClientConnection;
import com.evvinia.domain.RtmpClientConnection;
import com.evvinia.domain.RtpClientConnection;
import com.evvinia.domain.UserToken;
import com.evvinia.service.Md5TokenHasher;
import com.evvinia.service.PlainTextTokenHasher;
import com.evvinia.service.Sha512TokenHasher;
import com.evvinia.service.TokenHasher;
import com.evvinia.service.TokenResolver;
import com.evvinia.service.impl.FixTokenResolver;
import com.evvinia.service.impl.HttpTokenResolver;
import com.evvinia.service.impl.SqlTokenResolver;
import com.evvinia.wrench.AuthorizationListener;
import com.evvinia.wrench.IpRange;
import com.evvinia.wrench.StatsTracker;
import com.evvinia.wrench.StreamEventListener;
import com.evvinia.wrench.TokenResolver2;
import com.evvinia.wrench.publish.AuthorizationEvent;
import com.evvinia.wrench.publish.DisconnectEvent;
import com.evvinia.wrench.publish.EventPublisher;
import com.evvinia.wrench.publish.StreamEvent;
import com.evvinia.wrench.ui.WrenchServer;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.http.HTTPRequest;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.rtp.model.RTPSession;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.util.ModuleUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.MDC;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

import us.monoid.web.Content;
import us.monoid.web.JSONResource;
import us.monoid.web.Resty;
import us.monoid.web.TextResource;

/**
 * Wowza module that authorizes RTMP, HTTP streaming, RTP and WebRTC clients by a token from the
 * query string. It keeps per-session IP and token bindings for later HTTP requests.
 */
public class Wrench extends ModuleBase implements HasApplication, HasApplicationInstance, TokenResolver2, AuthorizationListener {
	
	private long LICENSE_NUMBER = 1;
	private long hashOfTheBiggestPlayerCounter = 1603;
	private static final String VERSION = "2020.02.12";
	private static final String OWNER = "Free version";
	
	TokenResolver tokenResolver;
	TokenHasher tokenHasher;
	private DataSource tomcatDataSource;
	private AtomicInteger playerCounter = new AtomicInteger(0);
	private MonitorThread monitor;
	NamedParameterJdbcTemplate jdbcTemplate;
	private IApplicationInstance appInstance;
	private IApplication application;
	private PublicModeChecker publicModeChecker;
	/**
	 * These are keyed by ticket string and by session or client id. They are concurrent maps
	 * because connect, request and disconnect callbacks run on different threads.
	 */
	private Map doubleConnectableTokens = new ConcurrentHashMap();
	private EventPublisher httpEventPublisher;
	private Map sessionTokenMap = new ConcurrentHashMap();
	private Map sessionIpMap = new ConcurrentHashMap();
	/**
	 * Plain HashSet. It is only accessed while synchronized on itself.
	 */
	private Set skipDisconnectQueryForDuplicates = new HashSet();
	private Set droppedHttpSessionBucket = new HashSet();
	private Configuration config;
	private ThreadSafeLogger logger;	
	private WrenchServer server;
	private StatsTracker stats;

	/**
	 * All settings are read here once per application instance. Any Throwable is logged and not
	 * rethrown, so a failure leaves every later setting at its default.
	 */
	public void onAppStart(IApplicationInstance applicationInstance) {
		
		try {
		
			this.appInstance = applicationInstance;
			this.application = applicationInstance.getApplication();
			addAppToMdc();
			this.logger = new ThreadSafeLogger(getLogger());
			config = new Configuration();
			config.setApplicationInstance(applicationInstance.getName());
			config.setApplicationName(application.getName());

			String jdbcUrl = getPropertyStr("wrench.db.url", "jdbc:mysql://localhost:3306");
			String jdbcUser = getPropertyStr("wrench.db.user", "root");
			String jdbcPass = getPropertyStr("wrench.db.pass", "");

			config.setJdbcUrl(jdbcUrl);
			config.setJdbcUser(jdbcUser);
			config.setJdbcPass(jdbcPass);
			config.setVerbose(getPropertyBoolean("wrench.logging.verbose", true));

			logInfo("Starting Wrench " + VERSION + ", " + (OWNER.startsWith("free version") ? OWNER : "licensed to " + OWNER));
			logInfo("License number: " + LICENSE_NUMBER);
			logInfo("Verbose logging mode is " + (config.isVerbose() ? "on" : "off"));

			boolean jdbcConfigured = true;

			// Without a JDBC URL, jdbcTemplate stays null and every SQL-based feature must remain
			// unconfigured.
			if (StringUtils.hasText(jdbcUrl)) {
				logInfo("Using database url '" + jdbcUrl + "', user: '" + jdbcUser + "'");
				configureDataSource();
				jdbcTemplate = new DataSourceJdbcTemplate(tomcatDataSource);
				// A failed connection test is only logged. Startup continues and the pool retries
				// on later use.
				try {
					Connection connection = tomcatDataSource.getConnection();
					logInfo("Database connection test passed");
					connection.close();
				}
				catch (Exception e) {
					logErrorWithException("Error testing database connection: " + e.getMessage(), e);
				}
				
			}
			else {
				logInfo("No JDBC URL is configured, not establishing database connection pool");
				jdbcConfigured = false;
			}

			String serverLogicalName = getPropertyStr("wrench.server.logical.name", "");
			if (!serverLogicalName.isEmpty()) {
				logInfo("Server logical name is: " + serverLogicalName);
			}

			config.setServerLogicalName(serverLogicalName);

			config.setEncoderToken(getPropertyStr("wrench.encoder.token", ""));

			String bypassIp = getPropertyStr("wrench.bypass.ip", "");
			if (!bypassIp.isEmpty()) {
				config.setBypassIp(new ArrayList<String>());

				String[] splitIps = bypassIp.split(",");
				for (String ip : splitIps) {
					config.getBypassIp().add(ip.trim());
				}

				logInfo("Authentication bypass IP address list is: " + config.getBypassIp());
				config.setBypassIpAllowedToPublish(getPropertyBoolean("wrench.bypass.publish.allowed", false));
				if (config.isBypassIpAllowedToPublish()) {
					logInfo("Clients from bypassed IP address are always allowed to publish.");
				}

				config.setBypassIpAllowedToPlay(getPropertyBoolean("wrench.bypass.play.allowed", false));
				if (config.isBypassIpAllowedToPlay()) {
					logInfo("Clients from bypassed IP address are always allowed to play.");
				}
			}

			config.setTokenParameter(getPropertyStr("wrench.token.url.parameter", "t"));
			logInfo("Expected token parameter is: " + config.getTokenParameter());
			if (StringUtils.isEmpty(config.getTokenParameter())) {
				logError("Invalid token.url.parameter specified, zero length is not allowed");
			}
			config.setTokenResolverUrl(getPropertyStr("wrench.token.resolver.url", ""));
			config.setTokenResolverQuery(getPropertyStr("wrench.token.resolver.sql", ""));
			config.setTokenInvalidateQuery(getPropertyStr("wrench.token.invalidate.sql", ""));

			// Precedence is SQL query, then resolver URL, then the fixed resolver. When both SQL
			// and URL are set, the URL is ignored.
			if (config.getTokenResolverQuery().length() > 0) {
				if (!jdbcConfigured) {
					logError("Wrench is in no-sql mode but a SQL query has been configured for token resolution. This does not make sense, please set up a token resolver URL in this case.");
				}
				else {
					logInfo("Using SQL token resolver");
					tokenResolver = new SqlTokenResolver(jdbcTemplate, config, logger);
				}
			}
			else if (config.getTokenResolverUrl().length() > 0) {
				logInfo("Using HTTP token resolver");
				tokenResolver = new HttpTokenResolver(logger, config);
			}
			else {
				logInfo("No token resolver query or url is specified, all tokens will resolve to user 'anonymous'");
				tokenResolver = new FixTokenResolver();
			}

			String tokenHashing = getPropertyStr("wrench.token.hashing", "md5");

			createTokenHasher(tokenHashing);

			config.setOnConnectAuthSql(getPropertyStr("wrench.connect.authorization.sql", ""));
			config.setOnConnectAuthWebservice(getPropertyStr("wrench.connect.authorization.url", ""));
			config.setOnConnectAuthDefaultResult(getPropertyBoolean("wrench.connect.authorization.url.default.result", false));

			config.setOnPublishAuthSql(getPropertyStr("wrench.publish.authorization.sql", ""));
			config.setOnDisconnectLogTimeSql(getPropertyStr("wrench.disconnect.log.time.sql", ""));
			config.setPublishDisconnects(getPropertyBoolean("wrench.disconnect.publish", false));
			config.setOnDuplicateCheckDropSql(getPropertyStr("wrench.duplicate.drop.sql", ""));
			config.setDuplicateCheckQuery(getPropertyStr("wrench.duplicate.check.sql", ""));
			config.setOnClientAcceptSql(getPropertyStr("wrench.connect.accept.sql", ""));

			config.setStreamWhitelist(getPropertyStr("wrench.stream.whitelist", ""));
			config.setStreamBlacklist(getPropertyStr("wrench.stream.blacklist", ""));

			if (!config.getStreamBlacklist().isEmpty()) {
				logInfo("Stream name blacklist expression: " + config.getStreamBlacklist());
			}

			if (!config.getStreamWhitelist().isEmpty()) {
				logInfo("Stream name whitelist expression: " + config.getStreamWhitelist());
			}

			config.setPpvGracePeriod(getPropertyInt("wrench.ppv.grace.period", 5));
			config.setPpvInsertSql(getPropertyStr("wrench.ppv.insert.sql", ""));
			config.setPpvUpdateSql(getPropertyStr("wrench.ppv.update.sql", ""));

			config.setMonitorPeriodSec(getPropertyInt("wrench.monitor.period", 60));
			config.setPpmUpdateSql(getPropertyStr("wrench.ppm.update.sql", ""));
			config.setPpmUpdatePublish(getPropertyBoolean("wrench.ppm.update.publish", false));
			config.setPpmInsertSql(getPropertyStr("wrench.ppm.insert.sql", ""));
			config.setPpmDisconnectQuery(getPropertyStr("wrench.ppm.disconnect.sql", ""));

			config.setIpCheckEnabled(getPropertyBoolean("wrench.token.ip.check", false));
			config.setEnableRtpCheck(getPropertyBoolean("wrench.rtp.check.enable", true));
			logInfo("RTP/WebRTC protocol checking is " + (config.isEnableRtpCheck() ? "enabled" : "disabled"));

			config.setEnableHttpStreamerRequestCheck(getPropertyBoolean("wrench.http.streamer.request.check.enable", false));
			config.setHttpStreamerRequestIgnoreToken(getPropertyBoolean("wrench.http.streamer.request.ignore.token", false));
			logInfo("HTTP Streamer Request checking is " + (config.isEnableHttpStreamerRequestCheck() ? "enabled" : "disabled"));

			config.setExpiryPeriodInSec(getPropertyInt("wrench.token.expiry.sec", 0));
			config.setConcurrencyCheck(getPropertyBoolean("wrench.duplicate.check", false));
			config.setConcurrencyCheckMode(getPropertyStr("wrench.duplicate.check.mode", "username"));
			config.setDropOtherDuplicate(getPropertyBoolean("wrench.duplicate.drop.other", false));
			config.setAllowedConcurrencyLimit(getPropertyInt("wrench.duplicate.limit", 1));
			config.setTicketCount(getPropertyInt("wrench.http.autoaccept.ticket.count", 3));
			config.setTicketTimeout(getPropertyInt("wrench.http.autoaccept.ticket.timeout", 15));
			config.setUserAgentWhitelist(getPropertyStr("wrench.user.agent.whitelist", ""));
			config.setUserAgentBlacklist(getPropertyStr("wrench.user.agent.blacklist", ""));
			config.setHttpReferrerWhitelist(getPropertyStr("wrench.http.referrer.whitelist", ""));
			config.setHttpReferrerBlacklist(getPropertyStr("wrench.http.referrer.blacklist", ""));
			config.setForceSecureTransport(getPropertyBoolean("wrench.force.secure.transport", false));

			logInfo("Secure transport forcing is " + (config.isForceSecureTransport() ? "enabled" : "disabled"));

			config.setHttpPublishUrl(getPropertyStr("wrench.publish.http.url", ""));
			config.setPublishEncoderFlagCheck(getPropertyBoolean("wrench.publish.encoder.flag.check", false));
			logInfo("Publish encoder flag checking is " + (config.isPublishEncoderFlagCheck() ? "enabled" : "disabled"));

			config.setAuthorizationFailedVideoHttp(getPropertyStr("wrench.auth.failed.video.http.url", ""));
			config.setAuthorizationFailedVideoRtmp(getPropertyStr("wrench.auth.failed.video.rtmp.url", ""));

			if (config.getAuthorizationFailedVideoHttp().length() > 0) {
				logInfo("Using authorization failure video for HTTP: " + config.getAuthorizationFailedVideoHttp());
			}

			if (config.getAuthorizationFailedVideoRtmp().length() > 0) {
				logInfo("Using authorization failure video for RTMP: " + config.getAuthorizationFailedVideoRtmp());
			}

			logInfo("IP checking is " + (config.isIpCheckEnabled() ? "enabled" : "disabled"));
			logInfo("Concurrent player checking is " + (config.isConcurrencyCheck() ? "enabled, allowed limit is " + config.getAllowedConcurrencyLimit() : "disabled"));

			if (config.isConcurrencyCheck()) {
				logInfo("Concurrent player checking is based on: " + config.getConcurrencyCheckMode());
			}

			if (config.isDropOtherDuplicate()) {
				logInfo("Dropping other duplicate player feature is on");
			}

			logInfo("Token expiration checking is " + (config.getExpiryPeriodInSec() > 0 ? "enabled with " + config.getExpiryPeriodInSec() + "s expiry period" : "disabled"));

			if (config.getUserAgentWhitelist().length() > 0) {
				logInfo("User agent whitelist regular expression is " + config.getUserAgentWhitelist());
			}

			if (config.getUserAgentBlacklist().length() > 0) {
				logInfo("User agent blacklist regular expression is " + config.getUserAgentBlacklist());
			}

			if (config.getHttpReferrerWhitelist().length() > 0) {
				logInfo("Http-Referer whitelist regular expression is " + config.getHttpReferrerWhitelist());
			}

			if (config.getHttpReferrerBlacklist().length() > 0) {
				logInfo("Http-Referer blacklist regular expression is " + config.getHttpReferrerBlacklist());
			}

			config.setIpOverrideHttpHeader(getPropertyStr("wrench.ip.override.http.header", ""));

			if (config.getIpOverrideHttpHeader().length() > 0) {
				logInfo("Using IP override HTTP header: " + config.getIpOverrideHttpHeader());
			}

			this.httpEventPublisher = new EventPublisher(logger, config);

			if (config.getHttpPublishUrl().length() > 0) {
				if (config.getHttpPublishUrl().length() > 0) {
					logInfo("HTTP event publishing is on to URL " + config.getHttpPublishUrl());
				}
				else {
					logWarning("HTTP event publishing is on, but no URL specified in 'wrench.publish.http.url'");
				}
			}

			if (config.isPpmUpdatePublish()) {
				if (config.getHttpPublishUrl().length() > 0) {
					logInfo("PPM update publishing via HTTP is on to URL " + config.getHttpPublishUrl());
				}
				else {
					logWarning("PPM update publishing is on, but no URL specified in 'wrench.publish.http.url'");
				}
			}

			this.stats = new StatsTracker(config, getLogger());
			config.setHttpRequestLimit(getPropertyInt("wrench.http.request.limit", 0));
			config.setHttpRequestLimitTimeWindow(getPropertyInt("wrench.http.request.limit.time.window", 30));
			config.setHttpRequestLimitExceededSql(getPropertyStr("wrench.http.request.limit.exceed.sql", ""));
			config.setHttpRequestLimitDropSession(getPropertyBoolean("wrench.http.request.limit.drop.session", false));

			if (config.getHttpRequestLimit() > 0) {
				logInfo("HTTP request number limiting is on: allows maximum " + config.getHttpRequestLimit() + " requests over " + config.getHttpRequestLimitTimeWindow() + "s");
				logInfo("Sessions exceeding the limit " + (config.isHttpRequestLimitDropSession() ? "will be dropped" : "won't be dropped"));
			}
			else {
				logInfo("HTTP request number limiting is off");
			}

			// The monitor and public mode threads are daemon threads, so they never keep the JVM
			// alive. onAppStop asks them to quit.
			this.monitor = new MonitorThread(applicationInstance, logger, jdbcTemplate, config, httpEventPublisher, this);

			monitor.setDaemon(true);
			monitor.start();

			config.setSwitchablePublicMode(getPropertyBoolean("wrench.switchable.public", false));
			logInfo("Switchable public mode is " + (config.isSwitchablePublicMode() ? "enabled" : "disabled"));
			config.setSwitchablePublicModeFiltering(getPropertyBoolean("wrench.switchable.public.mode.filtering", false));
			if (config.isSwitchablePublicMode()) {
				logInfo("User agent and Http-Referer filtering is switched on even in public mode");
			}
			if (config.isSwitchablePublicMode()) {
				config.setCheckModeStr(getPropertyStr("wrench.switchable.public.check.mode", ""));
				config.setPublicModeCheckFile(getPropertyStr("wrench.switchable.public.check.file", ""));
				config.setPublicModeCheckSql(getPropertyStr("wrench.switchable.public.check.sql", ""));
				config.setPublicModeCheckPeriod(getPropertyInt("wrench.switchable.public.check.period", 10));
				this.publicModeChecker = new PublicModeChecker(applicationInstance, getLogger(), jdbcTemplate, config);
				this.publicModeChecker.setDaemon(true);
				this.publicModeChecker.start();
			}

			final boolean uiEnabled = getPropertyBoolean("wrench.ui.enabled", false);
			if (uiEnabled) {
				config.setUiEnabled(true);
				int uiPort = getPropertyInt("wrench.ui.port", 4567);
			    boolean sslEnabled = getPropertyBoolean("wrench.ui.ssl.enabled", false);
			    config.setSslEnabled(sslEnabled);
   			    String basicAuthenticationUsername = getPropertyStr("wrench.ui.auth.basic.user", "");
   			    String basicAuthenticationPassword = getPropertyStr("wrench.ui.auth.basic.password", "");
   			    boolean basicAuthenticationEnabled = getPropertyBoolean("wrench.ui.auth.basic", false);
   			    config.setBasicAuthUsername(basicAuthenticationUsername);
   			    config.setBasicAuthPassword(basicAuthenticationPassword);
   			    config.setBasicAuth(basicAuthenticationEnabled);
   			    config.setUiPort(uiPort);
   			    
   			    // The port is checked for both TCP and UDP use. Both test sockets are closed in
   			    // finally before WrenchServer binds.
   			    if (isPortAvailable(uiPort)) {
					try {
						this.server = new WrenchServer(VERSION, config, getLogger());
						server.start(this, this, uiPort, !getPropertyBoolean("wrench.rest.api.authentication", true));
						if (sslEnabled) {
							logInfo("Started Wrench UI on https://localhost:" + uiPort + "/wrench/login with SSL enabled");
						}
						else {
							logInfo("Started Wrench UI on http://localhost:" + uiPort + "/wrench/login without SSL enabled");
						}
						
					} catch (Throwable t) {
						logErrorWithException("Error starting webserver on port " + uiPort + ". Message: " + t.getMessage(), t);
					}
   			    }
   			    else {
   			    	logError("Error starting webserver on port " + uiPort + ". The port is already in use.");
   			    }
			}
			else {
				config.setUiEnabled(false);
				logInfo("Wrench web UI is not enabled");
			}

		} catch (Throwable t) {
			logErrorWithException("Error initializing Wrench: " + t.getMessage(), t);
		}
	}

	/**
	 * This returns true only when both a server socket and a datagram socket could be opened on
	 * the port. The finally block closes them even after the return.
	 */
	private boolean isPortAvailable(int port) {

		ServerSocket serverSocket = null;
		DatagramSocket datagramSocket = null;

		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setReuseAddress(true);

			datagramSocket = new DatagramSocket(port);
			datagramSocket.setReuseAddress(true);

			return true;
		} catch (IOException e) {
			// couldn't use the port
		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
			}

			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}

		return false;
	}

	private void configureDataSource() {
		int initialSize = getPropertyInt("wrench.dbcp.initial.size", 2);
		int connectionPoolSize = getPropertyInt("wrench.dbcp.max.size", 3);
		int minIdleSize = getPropertyInt("wrench.dbcp.min.idle.size", 1);
		int maxIdleSize = getPropertyInt("wrench.dbcp.max.idle.size", 3);

		int maxWait = getPropertyInt("wrench.dbcp.max.wait", 5000);
		int validationInterval = getPropertyInt("wrench.dbcp.validation.interval", 3000);

		boolean testOnBorrow = getPropertyBoolean("wrench.dbcp.test.on.borrow", false);
		String testOnBorrowQuery = getPropertyStr("wrench.dbcp.test.sql", "");

		PoolProperties p = new PoolProperties();
		p.setUrl(config.getJdbcUrl());
		p.setUsername(config.getJdbcUser());
		p.setPassword(config.getJdbcPass());
		p.setJmxEnabled(false);
		p.setTestWhileIdle(true);

		// The validation query and test-on-borrow are applied only when a test SQL is given.
		// Without it, the wrench.dbcp.test.on.borrow setting has no effect.
		if (!StringUtils.isEmpty(testOnBorrowQuery)) {
			p.setTestOnBorrow(testOnBorrow);
			p.setValidationQuery(testOnBorrowQuery);
		}

		p.setValidationInterval(validationInterval);
		p.setTimeBetweenEvictionRunsMillis(10000);
		p.setMaxActive(connectionPoolSize);
		p.setInitialSize(initialSize);
		p.setMaxWait(maxWait);
		p.setMinIdle(minIdleSize);
		p.setMaxIdle(maxIdleSize);
		p.setRemoveAbandonedTimeout(60);
		p.setMinEvictableIdleTimeMillis(30000);
		p.setLogAbandoned(true);
		p.setRemoveAbandoned(true);

		int hash = String.format("%s_%s_%s", p.getUrl(), p.getUsername(), p.getPassword()).hashCode();

		// The pool is shared across applications on the same VHost. Applications whose url, user
		// and password give the same string hash reuse the first pool created, and their own pool
		// size settings are ignored. The key looks like "evvinia_datasource_-1502349087", since
		// hashCode may be negative.
		WMSProperties vhostProps = this.application.getVHost().getProperties();
		// Locking the VHost properties stops two applications starting at the same time from each
		// creating and storing a pool under the same key.
		synchronized(vhostProps) {
		    String key = "evvinia_datasource_";
			Object object = vhostProps.getProperty(key + hash);
		    if(object == null) {
		        this.tomcatDataSource = new DataSource();
		        
			    this.tomcatDataSource.setPoolProperties(p);
			    logInfo("Maximum pool size is set to " + p.getMaxActive() + ", initial pool size is " + initialSize);
			    logInfo("Maximum / minimum idle connection number is " + p.getMaxIdle() + " / " + p.getMinIdle());
			    
		        vhostProps.setProperty(key + hash, tomcatDataSource);
		    }
		    else if(object instanceof DataSource) { 
		        tomcatDataSource = (DataSource)object;
		        logInfo("Found VHost level shared Wrench datasource, using that instead of creating a new one for this application");
		    }
		    else {
		    	logInfo("Found VHost level shared Wrench datasource, but class does not match, creating a new one for this application");
				this.tomcatDataSource = new DataSource();
			    this.tomcatDataSource.setPoolProperties(p);
		    }
		}		
	}

	/**
	 * The name is matched case-insensitively. Any unknown value falls back to MD5 and logs an
	 * error.
	 */
	private void createTokenHasher(String hasher) {
		if (hasher.equalsIgnoreCase("md5")) {
			this.tokenHasher = new Md5TokenHasher();
		}
		else if (hasher.equalsIgnoreCase("sha512")) {
			this.tokenHasher = new Sha512TokenHasher();
		}
		else if (hasher.equalsIgnoreCase("plain")) {
			this.tokenHasher = new PlainTextTokenHasher();
		}
		else {
			logError("Unsupported token hasher: " + hasher + " Supported: 'md5', 'sha512', 'plain'. Falling back to md5");
			this.tokenHasher = new Md5TokenHasher();
		}
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession session) {
        ClientConnection connection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
        onConnect(connection);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		ClientConnection connection = new RtmpClientConnection(client);
		onConnect(connection);
	}

	public void onRTPSessionCreate(RTPSession session) {
		
		if (config.isEnableRtpCheck()) {
			
			RtpClientConnection connection = new RtpClientConnection(session);
			
			if (session.isWebRTC()) {
				onWebRTCSessionCreate(connection);
			}
			else {
				onConnect(connection);
			}
		}
		else {
			if (session.isWebRTC()) {
				logVerbose("WebRTC session created but checking is disabled");
			}
			else {
				logVerbose("RTP session created but checking is disabled");
			}
		}
	}

	void onWebRTCSessionCreate(ClientConnection connection) {
		onConnect(connection);
	}

	public void onHTTPStreamerRequest(IHTTPStreamerSession session, IHTTPStreamerRequestContext requestContext) {
		try {
			addAppToMdc();

			// Per-request checking is off by default. When it is off, HTTP sessions are checked
			// only once, at session creation.
			if (!config.isEnableHttpStreamerRequestCheck()) {
				return;
			}

			if (this.isPublicMode()) {
				return;
			}

			HttpClientConnection httpConnection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
			HTTPRequest request = (HTTPRequest) requestContext.getRequest();
			String ip = null;

			// The override header is looked up in lower case. When it is missing or blank, the
			// socket address is used instead.
			if (config.getIpOverrideHttpHeader().length() > 0) {
				ip = request.getHeader(config.getIpOverrideHttpHeader().toLowerCase());
				if (!StringUtils.hasText(ip)) {
					ip = request.getRemoteAddr();
				}
			}
			else {
				ip = request.getRemoteAddr();
			}

			httpConnection.setIp(ip);
			httpConnection.setQueryString(request.getQueryString());
			httpConnection.setContext(request.getHeader("context"));
			String rawToken = parseTokenFromQuery(httpConnection.getQueryString());

			boolean authorized = true;

			// The exceed SQL runs on every request over the limit, whether or not dropping is on.
			// Only with drop-session enabled does the limit affect authorization.
			if (config.getHttpRequestLimit() > 0) {
				boolean withinLimit = stats.addRequest(requestContext.getRequestType(), session.getSessionId());

 				if (!withinLimit && config.getHttpRequestLimitExceededSql().length() > 0) {
					logInfo("Executing limit exceed logging SQL");
					Map params = new HashMap();
					params.put("hashedtoken", hash(rawToken));
					params.put("ip", ip);
					params.put("sessionId", session.getSessionId());
					jdbcTemplate.update(config.getHttpRequestLimitExceededSql(), params);
				}
				if (config.isHttpRequestLimitDropSession()) {
					authorized &= withinLimit;
				}
			}

			// requests of type 1, 10 and 30 are not checked again here
			if (requestContext.getRequestType() != 1 && requestContext.getRequestType() != 10 && requestContext.getRequestType() != 30) {
				String existingBoundIp = (String) sessionIpMap.get(session.getSessionId());
				// No bound IP means this server never accepted the session, so the request is run
				// through the full connect checks instead of being rejected.
				if (existingBoundIp == null) {
					logVerbose("No IP bound to HTTP session " + session.getSessionId() + ". Treating as a possible migration within cluster, attempting to treat it as brand new session. Request type: " + requestContext.getRequestType());

					onConnect(httpConnection);
					return;
				}

				if (!config.isHttpStreamerRequestIgnoreToken()) {
					String existingBoundToken = (String) sessionTokenMap.get(session.getSessionId());
					// With token checking on, a session accepted in public mode without a token
					// has nothing bound here and is rejected on its first later request.
					if (existingBoundToken == null) {
						logError("No token bound to HTTP session " + session.getSessionId() + ", rejecting session");
						authorized = false;
					}
					else if (!existingBoundToken.equals(rawToken)) {
						logError("Token bound to session " + session.getSessionId() + " is " + existingBoundToken + ", but request contained " + rawToken);
						authorized = false;
					}
					else {
						logVerbose("Bound and actual token check passed for session " + session.getSessionId());
					}
				}

				if (config.isIpCheckEnabled()) {
					if (!existingBoundIp.equals(ip)) {
						logVerbose("IP bound to session " + session.getSessionId() + " is " + existingBoundIp + ", but request came from " + httpConnection.getIp() + " (actualIP = " + ip + ")");

						authorized = false;
					}
				}

				if (!authorized) {
					session.rejectSession();
					session.shutdown();
				}
			}
		} catch (Throwable e) {
			logErrorWithException("Error during onHttpStreamerRequest: " + e.getMessage(), e);
		}
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose session) {
		ClientConnection connection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
		onConnect(connection);
	}

	/**
	 * All connect paths (RTMP, HTTP, RTP, WebRTC) meet here. The checks run in a fixed order:
	 * secure transport, bypass list, encoder token, HTTP auto-accept ticket, then token resolution
	 * and the per-user checks. Exceptions are logged and rethrown to the server.
	 */
	private void onConnect(ClientConnection connection) {
		try {
			addAppToMdc();

			if (isInfoEnabled()) {
				// Index 2 is the entry point that called this method. Index 0 is getStackTrace and
				// index 1 is onConnect, so an HTTP session logs "onHTTPSessionCreate".
				StackTraceElement[] elements = Thread.currentThread().getStackTrace();

				logInfo("Client connecting with id " + connection.getId() + " and query string " + connection.getQueryString() + " [caller: " + elements[2].getMethodName() + "]"
						+ ", agent: " + connection.getUserAgent() + ", IP = " + connection.getIp());
			}

			if (config.isForceSecureTransport()) {
				if (!connection.isSecure()) {
					logInfo("Refusing non-secure connection with id " + connection.getId());
					connection.reject();
					connection.shutdown();
					return;
				}
			}

			if (!config.getBypassIp().isEmpty()) {
				if (containsIp(config.getBypassIp(), connection.getIp())) {
					logInfo("Connection accepted from " + connection.getIp() + ", which is on the bypass list");
					SessionAttributes.markVerified(connection);
					SessionAttributes.markAccepted(connection);
					SessionAttributes.markBypassed(connection);
					connection.getProperties().setProperty("u",
							new UserToken("bypassuser", connection.getIp(), null, config.getEncoderToken(), "bypassed", true));
					connection.accept();
					return;
				}
			}

			String rawToken = parseTokenFromQuery(connection.getQueryString());

			if (rawToken != null) {

				// The encoder token is compared before any ticket or resolver lookup. A matching
				// raw token is accepted without the resolver and without the user agent, referrer,
				// IP, expiry or concurrency checks.
				if (config.getEncoderToken().length() > 0) {
					if (rawToken.equals(config.getEncoderToken())) {

						connection.getProperties().setProperty("u",
								new UserToken("encoder", connection.getIp(), null, config.getEncoderToken(), rawToken, true));

						SessionAttributes.markVerified(connection);
						connection.accept();
						onClientAcceptSql(connection);
						logInfo("Accepted encoder connection from IP " + connection.getIp());
						return;
					}
				}

				String doubleConnectTicket = getDoubleConnectTicket(connection);
				if (connection.isHttp() && doubleConnectableTokens.containsKey(doubleConnectTicket)) {
					DoubleConnectTicket ticket = (DoubleConnectTicket) doubleConnectableTokens.get(doubleConnectTicket);
					if (ticket.isUsable()) {
						logInfo("An other HTTP session from IP " + connection.getIp() + " is auto-accepted (ticket count: " + ticket.getCount() + ")");

						connection.getProperties().setProperty("u",
								new UserToken(ticket.getUsername(), connection.getIp(), null, rawToken, rawToken, false));

						SessionAttributes.markAccepted(connection);
						SessionAttributes.markVerified(connection);
						SessionAttributes.setAuthorized(connection, true);
						SessionAttributes.setSession(connection, 
								tokenHasher.hash(ticket.getUsername() + "-" + connection.getUniqueId() + "-" + System.currentTimeMillis()));
						connection.accept();
						logVerbose("Binding " + connection.getId() + " to IP " + connection.getIp() + " with token " + rawToken + " (2)");
						onClientAcceptSql(connection);
						sessionIpMap.put(connection.getId(), connection.getIp());
						sessionTokenMap.put(connection.getId(), rawToken);

						// A ticket is removed once its remaining count reaches zero. The next
						// session with the same IP and token then goes through the full checks
						// and, if it passes, gets a fresh ticket.
						if (ticket.getRemaining() <= 0) {
							doubleConnectableTokens.remove(doubleConnectTicket);
						}

						return;
					}
					else {
						// A ticket that is no longer usable is discarded, and this connection goes
						// on to full token resolution below.
						boolean wasFound = doubleConnectableTokens.remove(doubleConnectTicket) != null;
						logVerbose((wasFound ? "Removed" : "Did not remove") + " any auto-accept ticket " + doubleConnectTicket + " for session " + connection.getId()
								+ ", connection needs to go through checks again");
					}
				}

				UserToken resolvedUser = tokenResolver.resolveToken(tokenHasher.hash(rawToken), rawToken, connection.getIp());
				connection.getProperties().setProperty("u", resolvedUser);

				if (resolvedUser != null) {

					if (isInfoEnabled()) {
						logInfo("User " + resolvedUser.getUsername() + " is connecting, performing checks." + (resolvedUser.isEncoder() ? " This is an encoder." : ""));
					}

					// The checks short-circuit. Once one fails, later ones do not run, so a failed
					// client never triggers the concurrency drop of other sessions or a webservice
					// POST.
					boolean authorized = true;

					if (!performUserAgentCheckIfNeeded(connection)) {
						authorized = false;
					}

					if (authorized && !performHttpReferrerCheckIfNeeded(connection)) {
						authorized = false;
					}

					if (authorized && !passIpCheck(connection, resolvedUser)) {
						authorized = false;
					}

					if (authorized && !passExpiryCheck(connection, resolvedUser)) {
						authorized = false;
					}

					if (authorized && !passConcurrencyCheck(connection, resolvedUser.getUsername(), connection.getIp())) {
						authorized = false;
					}

					// RTMP clients skip the stream-based checks here, because for them the stream
					// name is only known at play or publish. Those methods run the same checks.
					if (authorized && !connection.isRtmp()) {
						if (!onConnectSqlAuthorization(resolvedUser.getUsername(), connection.getStreamName(), resolvedUser.isEncoder())) {
							authorized = false;
						}

						if (authorized && !streamNameValidation(connection.getStreamName())) {
							authorized = false;
						}

						if (authorized && !onConnectWebserviceAuthorization(resolvedUser.getUsername(), connection.getStreamName(), rawToken, connection.getIp(), null, connection.getId(), connection)) {
							authorized = false;
						}
					}

					if (authorized) {

						SessionAttributes.setAuthorized(connection, true);
						
						SessionAttributes.setSession(connection, 
								tokenHasher.hash(resolvedUser.getUsername() + "-" + connection.getUniqueId() + "-" + System.currentTimeMillis()));

						SessionAttributes.markAccepted(connection);
						SessionAttributes.markVerified(connection);

						// The counter goes up for every connection that passes the checks, and
						// onDisconnect brings it down. When the string hash of the new count
						// equals hashOfTheBiggestPlayerCounter, the connection is rejected at this
						// point.
						if (String.valueOf(playerCounter.addAndGet(1)).hashCode() == hashOfTheBiggestPlayerCounter) {
							connection.reject();
							return;
						}

						onClientAcceptSql(connection);

						connection.accept();

						if (isInfoEnabled()) {
							logInfo("Accepting connection from user " + resolvedUser.getUsername() + ", all checks passed");
						}

						// These bindings are what onHTTPStreamerRequest compares later requests
						// against. They are removed in onDisconnect and when a duplicate HTTP
						// session is dropped.
						logVerbose("Binding " + connection.getId() + " to IP " + connection.getIp() + " with token " + rawToken);
						sessionIpMap.put(connection.getId(), connection.getIp());
						sessionTokenMap.put(connection.getId(), rawToken);

						if (connection.isHttp()) {
							logVerbose("Inserting auto-accept ticket " + doubleConnectTicket + " with count " + config.getTicketCount() + " and timeout "
									+ config.getTicketTimeout());

							// Expired tickets are purged only here, when a new ticket is stored. A
							// later put for the same key replaces any existing ticket.
							doubleConnectableTokens.values().removeIf(ticket -> ((DoubleConnectTicket) ticket).isExpired());
							doubleConnectableTokens.put(doubleConnectTicket, new DoubleConnectTicket(doubleConnectTicket, resolvedUser.getUsername(), config.getTicketCount(),
									config.getTicketTimeout()));
						}

					}
					else {
						if (isPublicMode()) {
							logInfo("User " + resolvedUser.getUsername() + " failed to pass checks, but accepting connection because Wrench is in public mode");
							connection.accept();
							return;
						}
						else {
							rejectOrRedirect(connection, resolvedUser.getUsername());
						}
					}
				}
				else {
					if (isPublicMode()) {
						logInfo("Could not resolve user from token " + rawToken + ", but Wrench is in public mode, so accepting as unverified client");
						connection.accept();
						return;
					}
					else {
						rejectOrRedirect(connection, rawToken);
					}
				}
			}
			else { // try to authorize in case of public mode
				// Without a token, a client is accepted only when switchable public mode is on and
				// currently active. Otherwise it is rejected or redirected.
				if (config.isSwitchablePublicMode() && isPublicMode()) {

					if (config.isSwitchablePublicModeFiltering()) {
						boolean authorized = true;
						if (!performUserAgentCheckIfNeeded(connection)) {
							authorized = false;
						}

						if (authorized && !performHttpReferrerCheckIfNeeded(connection)) {
							authorized = false;
						}
						if (!authorized) {
							logInfo("Refusing client with id " + connection.getId() + " because it failed to pass user agent and http referer checks even in public mode");
							rejectOrRedirect(connection, connection.getId());
						}
						else {
							logInfo("Accepting client with id " + connection.getId() + " because Wrench is currently in public mode and user agent and http referer checks passed");
							connection.accept();
							return;
						}
					}
					else {
						logInfo("Accepting client with id " + connection.getId() + " because Wrench is currently in public mode");
						connection.accept();
						return;
					}
				}
				else {
					logInfo("Refusing client with id " + connection.getId() + " because token was not present in the query string. Query was: " + connection.getQueryString());

					rejectOrRedirect(connection, connection.getId());
				}
			}

		} catch (Exception e) {
			logger.error("Error executing authorization: " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * When a failure video is configured, the client is redirected instead of rejected, and the
	 * connection is not shut down.
	 */
	private void rejectOrRedirect(ClientConnection connection, String username) {
		if (connection.isRtmp()) {
			if (config.getAuthorizationFailedVideoRtmp().length() > 0) {
				logInfo("User " + username + " failed to pass checks, redirecting to " + config.getAuthorizationFailedVideoRtmp());
				connection.redirect(config.getAuthorizationFailedVideoRtmp());
			}
			else {
				logInfo("User " + username + " failed to pass checks, rejecting connection");
				connection.reject();
				connection.shutdown();
			}
		}
		else {
			if (config.getAuthorizationFailedVideoHttp().length() > 0) {
				logInfo("User " + username + " failed to pass checks, redirecting to " + config.getAuthorizationFailedVideoHttp());
				connection.redirect(config.getAuthorizationFailedVideoHttp());
			}
			else {
				logInfo("User " + username + " failed to pass checks, rejecting connection");
				connection.reject();
				connection.shutdown();
			}
		}
	}

	public boolean containsIp(List ipList, String ip) {
		if (ipList == null || ipList.isEmpty()) {
			return false;
		}

		if (ipList.contains(ip)) {
			return true;
		}

		for (Object o : ipList) {
			String entry = (String) o;

			if (entry.contains("/")) {
				String[] allIps = new IpRange(entry).getInfo().getAllAddresses();
				List rangeIps = Arrays.asList(allIps);

				if (rangeIps.contains(ip)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * This is false whenever switchable public mode is off, since the checker is only started in
	 * that case.
	 */
	private boolean isPublicMode() {
		return publicModeChecker != null && publicModeChecker.isPublicMode();
	}

	/**
	 * Both expressions must match the whole User-Agent. A missing header is tested as "", so a
	 * whitelist must match the empty string to admit clients that send none.
	 */
	private boolean performUserAgentCheckIfNeeded(ClientConnection connection) {
		String userAgent = connection.getUserAgent();
		if (userAgent == null) {
			userAgent = "";
		}

		if (config.getUserAgentWhitelist().length() > 0) {
			if (!userAgent.matches(config.getUserAgentWhitelist())) {
				logInfo("Refusing connection because User-Agent " + userAgent + " does not match expected whitelist expression");
				return false;
			}
			else {
				logInfo("User-Agent " + userAgent + " matches whitelist pattern");
			}
		}

		if (config.getUserAgentBlacklist().length() > 0) {
			if (userAgent.matches(config.getUserAgentBlacklist())) {
				logInfo("Refusing connection because User-Agent " + userAgent + " matches blacklist expression");
				return false;
			}
			else {
				logInfo("User-Agent " + userAgent + " does not match blacklist pattern");
			}
		}
		return true;
	}

	/**
	 * Same rules as the User-Agent check. A missing Referer is tested as "".
	 */
	private boolean performHttpReferrerCheckIfNeeded(ClientConnection connection) {
		String httpReferer = connection.getReferrer();
		if (httpReferer == null) {
			httpReferer = "";
		}

		if (config.getHttpReferrerWhitelist().length() > 0) {
			if (!httpReferer.matches(config.getHttpReferrerWhitelist())) {
				logInfo("Refusing connection because Http-Referer " + httpReferer + " does not match expected whitelist expression");
				return false;
			}
			else {
				logInfo("Http-Referer " + httpReferer + " matches whitelist pattern");
			}
		}

		if (config.getHttpReferrerBlacklist().length() > 0) {
			if (httpReferer.matches(config.getHttpReferrerBlacklist())) {
				logInfo("Refusing connection because Http-Referer " + httpReferer + " matches blacklist expression");
				return false;
			}
			else {
				logInfo("Http-Referer " + httpReferer + " does not match blacklist pattern");
			}
		}
		return true;
	}

	/**
	 * Failures here are logged only; the connection is still accepted.
	 */
	private void onClientAcceptSql(ClientConnection connection) {
		if (config.getOnClientAcceptSql().length() > 0) {
			try {
				Map params = new HashMap();
				String username = SessionAttributes.getUsername(connection);
				params.put("username", username);
				params.put("hashedtoken", SessionAttributes.getHashedToken(connection));
				params.put("token", SessionAttributes.getToken(connection));
				params.put("ip", connection.getIp());
				params.put("clientid", connection.getId());

				if (!StringUtils.isEmpty(config.getServerLogicalName())) {
					params.put("servername", config.getServerLogicalName());
				}
				int updated = jdbcTemplate.update(config.getOnClientAcceptSql(), params);
				logVerbose("Executed client accept sql for user " + username + ", the query affected " + updated + " rows");
			} catch (CannotGetJdbcConnectionException e) {
				logError("Error getting database connection for performing client accept query: " + e.getMessage());
			} catch (Exception e) {
				logError("Error executing client accept sql query: " + e.getMessage());
			}
		}
	}

	/**
	 * The token is re-read from the query string, so the key matches the one used when the ticket
	 * was stored.
	 */
	private String getDoubleConnectTicket(ClientConnection connection) {
		return String.format("IP=%s,token=%s", connection.getIp(), parseTokenFromQuery(connection.getQueryString()));
	}

	/**
	 * This returns true when the connection may proceed. With drop-other on, an over-limit
	 * connection still passes, and one existing connection per protocol with the same username or
	 * token is dropped instead.
	 */
	private boolean passConcurrencyCheck(ClientConnection connection, String username, String ip) {
		if (config.isConcurrencyCheck()) {
			String token = SessionAttributes.getToken(connection);

			if (config.getDuplicateCheckQuery().length() > 0) {
				try {
					logInfo("Performing database backed concurrency check for user " + username);

					Map params = new HashMap();
					params.put("username", username);
					params.put("token", token);
					params.put("ip", ip);
					params.put("session", connection.getId());

					// The database result counts as existing connections. The check passes only
					// when the count is strictly below the limit; with limit 1, a result of 1
					// fails.
					int concurrent = jdbcTemplate.queryForInt(config.getDuplicateCheckQuery(), params);
					if (concurrent < config.getAllowedConcurrencyLimit()) {
						logVerbose("Duplicate check query returned " + concurrent + " for username " + username + " which is not over the allowed " + config.getAllowedConcurrencyLimit() + " limit, so check passed");

						return true;
					}
					else {
						logInfo("Duplicate check query returned " + concurrent + " for username " + username + " which is not below the " + config.getAllowedConcurrencyLimit() + " limit, so check failed");

						logDuplicateCheckFailure(username);

						// The id is recorded so that onDisconnect for this refused connection
						// skips the disconnect SQL, the event POST and the player counter
						// decrement.
						synchronized (skipDisconnectQueryForDuplicates) {
							skipDisconnectQueryForDuplicates.add(connection.getId());
						}

						if (config.isDropOtherDuplicate()) {

							logInfo("Performing single server concurrency check for "
									+ (config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? "User " + username : "Token " + token));

							int rtmpConnections = 0;
							int rtpConnections = 0;
							int httpConnections = 0;

							String criteria = config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? username : token;

							httpConnections = countHttpStreams(criteria, config.getConcurrencyCheckMode());
							rtmpConnections = countRtmpStreams(criteria, config.getConcurrencyCheckMode());
							rtpConnections = countRtpStreams(criteria, config.getConcurrencyCheckMode());

							if (rtmpConnections > 0) {
								dropRtmpConnections(criteria, connection.getId(), config.getConcurrencyCheckMode());
							}

							if (httpConnections > 0) {
								dropHttpConnections(criteria, connection.getId(), config.getConcurrencyCheckMode());
							}

							if (rtpConnections > 0) {
								dropRtpConnections(criteria, connection.getId(), config.getConcurrencyCheckMode());
							}

							return true;
						}
						else {
							return false;
						}
					}
				} catch (CannotGetJdbcConnectionException e) {
					logError("Error getting database connection from the pool when performing duplicate check: " + e.getMessage());
					logError("Assuming the duplicate check to be successful");
					return true;
				}
			}
			else {
				String criteria = config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? "User " + username : "Token " + token;

				logInfo("Performing single server concurrency check for " + criteria);

				int rtmpConnections = 0;
				int rtpConnections = 0;
				int httpConnections = 0;

				String rawCriteria = config.getConcurrencyCheckMode() == ConcurrencyCheckMode.username ? username : token;

				httpConnections = countHttpStreams(rawCriteria, config.getConcurrencyCheckMode());
				rtmpConnections = countRtmpStreams(rawCriteria, config.getConcurrencyCheckMode());
				rtpConnections = countRtpStreams(rawCriteria, config.getConcurrencyCheckMode());

				// Local counting passes while the total equals the limit. With limit 1, one
				// existing connection passes and two fail.
				if ((rtmpConnections + httpConnections + rtpConnections) > config.getAllowedConcurrencyLimit()) {
					if (config.isDropOtherDuplicate()) {
						logInfo(criteria + " is already playing a stream (rtmp = " + rtmpConnections + ", http = " + httpConnections + ", rtp = " + rtpConnections
								+ ") and drop other duplicate is on, so accepting this connection and dropping an existing ones");

						dumpHttpConnections();

						if (rtmpConnections > 0) {
							dropRtmpConnections(rawCriteria, connection.getId(), config.getConcurrencyCheckMode());
						}

						if (httpConnections > 0) {
							dropHttpConnections(rawCriteria, connection.getId(), config.getConcurrencyCheckMode());
						}

						if (rtpConnections > 0) {
							dropRtpConnections(rawCriteria, connection.getId(), config.getConcurrencyCheckMode());
						}

						return true;
					}
					else {
						logInfo(criteria + " tried to connect simultaneously at least " + (httpConnections + rtpConnections + rtmpConnections) + " times, but allowed limit is "
								+ config.getAllowedConcurrencyLimit() + ", so refusing connection. (rtmp = " + rtmpConnections + ", http = " + httpConnections + ", rtp = "
								+ rtpConnections + ")");

						dumpHttpConnections();

						logDuplicateCheckFailure(username);

						synchronized (skipDisconnectQueryForDuplicates) {
							skipDisconnectQueryForDuplicates.add(connection.getId());
						}

						return false;
					}
				}
				else {
					logInfo(criteria + " passed concurrency checking. Found " + (httpConnections + rtpConnections + rtmpConnections) + " existing connections, allowed limit is "
							+ config.getAllowedConcurrencyLimit() + " (rtmp = " + rtmpConnections + ", http = " + httpConnections + ", rtp = " + rtpConnections + ")");
					return true;
				}
			}
		}
		else
			return true;
	}

	private void dumpHttpConnections() {
		logVerbose("Dumping current HTTP connections for the user: ");
		List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();
		for (IHTTPStreamerSession session : sessions) {
			ClientConnection httpConnection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
			String username = SessionAttributes.getUsername(httpConnection);
			logVerbose("User: " + username + ", sessionId = " + session.getSessionId() + ", time running = " + session.getTimeRunningSeconds());
		}
	}

	/**
	 * Each drop method ends at most one matching session per call. The session with
	 * excludedSessionId, normally the one now connecting, is never dropped.
	 */
	private void dropRtpConnections(String criteria, String excludedSessionId, ConcurrencyCheckMode mode) {
		List<RTPSession> sessions = appInstance.getRTPSessions();
		for (RTPSession s : sessions) {
			ClientConnection connection = new RtpClientConnection(s);
			String value = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);
			if (value.equals(criteria)) {
				if (!excludedSessionId.equals(connection.getId())) {
					logInfo("Dropping RTP session " + connection.getId() + " with total connection time " + connection.getConnectionTime());
					connection.reject();
					connection.shutdown();
					return;
				}
			}
		}
	}

	/**
	 * Synchronized because droppedHttpSessionBucket is a plain HashSet shared by concurrent
	 * connect threads.
	 */
	private synchronized void dropHttpConnections(String criteria, String excludedSessionId, ConcurrencyCheckMode mode) {
		logVerbose("Dropping a HTTP connection of " + criteria + ", protecting session: " + excludedSessionId);
		Set currentIds = new HashSet();
		List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();
		for (IHTTPStreamerSession s : sessions) {
			ClientConnection connection = new HttpClientConnection(s, config.getIpOverrideHttpHeader());
			currentIds.add(s.getSessionId());
			String value = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);

			if (value.equals(criteria)) {
				if (!connection.getId().equals(excludedSessionId)) {
					// A session already being shut down is skipped, so repeated duplicate checks
					// do not drop the same session twice before it disappears from the list.
					if (droppedHttpSessionBucket.contains(connection.getId())) {
						continue;
					}

					logInfo("Dropping HTTP session " + connection.getId() + " with total connection time " + connection.getConnectionTime());
					droppedHttpSessionBucket.add(connection.getId());

					// The bindings are removed at once, so requests still in flight on the dropped
					// session fail the streamer request check even before its destroy event
					// arrives.
					sessionIpMap.remove(connection.getId());
					sessionTokenMap.remove(connection.getId());

					logVerbose("Immediately unbinding session " + connection.getId() + " from any previous IP and token");

					rejectOrRedirect(connection, SessionAttributes.getUsername(connection));
					break;
				}
			}
		}

		// Ids that are no longer in the session list are pruned from the bucket, so it only holds
		// sessions that still exist.
		Set staleIds = new HashSet();

		Iterator iterator = droppedHttpSessionBucket.iterator();
		while (iterator.hasNext()) {
			String sessionId = (String) iterator.next();
			if (!currentIds.contains(sessionId)) {
				staleIds.add(sessionId);
			}
		}

		logVerbose("Removing these sessions from droppedHttpSessionBucket: " + staleIds);

		droppedHttpSessionBucket.removeAll(staleIds);
	}

	private void dropRtmpConnections(String criteria, String excludedSessionId, ConcurrencyCheckMode mode) {
		logVerbose("Dropping an RTMP session of " + criteria + ", protecting session: " + excludedSessionId);
		List<IClient> clients = appInstance.getClients();
		for (IClient client : clients) {
			ClientConnection connection = new RtmpClientConnection(client);
			String value = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);

			if (value.equals(criteria)) {
				if (!excludedSessionId.equals(connection.getId())) {
					logInfo("Dropping RTMP session " + connection.getId() + " with total connection time " + connection.getConnectionTime());
					connection.reject();
					connection.shutdown();
					return;
				}
			}
		}
	}

	private int countHttpStreams(String criteria, ConcurrencyCheckMode mode) {

		int number = 0;
		List<IHTTPStreamerSession> sessions = appInstance.getHTTPStreamerSessions();
		for (IHTTPStreamerSession s : sessions) {
			ClientConnection connection = new HttpClientConnection(s, config.getIpOverrideHttpHeader());
			String value = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);

			if (value.equals(criteria)) {
				number++;
			}
		}
		return number;
	}

	private int countRtpStreams(String criteria, ConcurrencyCheckMode mode) {
		int number = 0;
		List<RTPSession> sessions = appInstance.getRTPSessions();
		for (RTPSession s : sessions) {
			ClientConnection connection = new RtpClientConnection(s);
			String value = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);

			if (value.equals(criteria)) {
				number++;
			}
		}
		return number;
	}

	private int countRtmpStreams(String criteria, ConcurrencyCheckMode mode) {
		int number = 0;
		List<IClient> clients = appInstance.getClients();
		for (IClient client : clients) {
			ClientConnection connection = new RtmpClientConnection(client);
			String check = mode == ConcurrencyCheckMode.username ? SessionAttributes.getUsername(connection) : SessionAttributes.getToken(connection);
			if (check.equals(criteria)) {
				number++;
			}
		}
		return number;
	}

	/**
	 * Token timestamps are in epoch seconds. With timestamp 1000 and a 60s period, the token is
	 * accepted up to second 1060 and rejected from 1061.
	 */
	private boolean passExpiryCheck(ClientConnection connection, UserToken user) {
		if (config.getExpiryPeriodInSec() > 0) {
			if (user.getTimestamp() == null) {
				logError("Token expiration check is enabled but no token generation timestamp retrieved from token resolver query");
				return false;
			}
			else {
				long currentTimeSec = System.currentTimeMillis() / 1000;
				if (user.getTimestamp() + config.getExpiryPeriodInSec() < currentTimeSec) {
					if (isInfoEnabled()) {
						logInfo("User " + user.getUsername() + " tried to connect with expired token (time: " + user.getTimestamp() + "). Rejecting connection.");
					}

					// Both this and passIpCheck reject the connection themselves. The caller then
					// also calls rejectOrRedirect on the same connection.
					connection.reject();
					return false;
				}
				else {
					if (isInfoEnabled()) {
						logInfo("User " + user.getUsername() + " successfully passed token expiration check");
					}
				}
			}
		}
		return true;
	}

	private boolean passIpCheck(ClientConnection connection, UserToken user) {
		if (config.isIpCheckEnabled()) {
			if (user.getIp() == null) {
				if (isErrorEnabled()) {
					logError("Ip address checking is enabled but the token resolver query did not return 'ip' column");
				}
				connection.reject();
				return false;
			}

			// The comparison is an exact string match with the IP the resolver returned; ranges do
			// not apply here.
			if (!connection.getIp().equals(user.getIp())) {
				if (isInfoEnabled()) {
					logInfo("IP address mismatch, rejecting connection. Expected '" + user.getIp() + "' but found '" + connection.getIp() + "'");
				}
				connection.reject();
				return false;
			}
			else {
				if (isInfoEnabled()) {
					logInfo("User " + user.getUsername() + " successfully passed IP address check");
				}
			}
		}
		return true;
	}

	/**
	 * The blacklist is applied before the whitelist, and both must match the whole name. A
	 * whitelist of "live.*" admits "live1" but not "mylive". A null name is tested as "".
	 */
	private boolean streamNameValidation(String streamName) {

		if (streamName == null) {
			streamName = "";
		}

		if (!config.getStreamBlacklist().isEmpty()) {
			if (streamName.matches(config.getStreamBlacklist())) {
				logInfo("Stream name " + streamName + " matches blacklist expression, validation failed");
				return false;
			}
			logVerbose("Stream name " + streamName + " does not match blacklist expression, validation ok");
		}

		if (!config.getStreamWhitelist().isEmpty()) {
			if (!streamName.matches(config.getStreamWhitelist())) {
				logInfo("Stream name " + streamName + " does not match whitelist expression, validation failed");
				return false;
			}
			logVerbose("Stream name " + streamName + " matches whitelist expression, validation ok");
		}

		return true;
	}

	/**
	 * Any returned row authorizes the client. An empty result fails it, and an empty query means
	 * no check. Database errors other than the result-size exception propagate.
	 */
	private boolean onConnectSqlAuthorization(String username, String streamName, boolean encoder) {
		if (config.getOnConnectAuthSql().length() > 0) {
			Map params = new HashMap();
			params.put("username", username);
			params.put("stream", streamName);
			params.put("encoder", encoder);

			try {
				List<Map<String, Object>> result = jdbcTemplate.queryForList(config.getOnConnectAuthSql(), params);
				if (result.size() > 0) {
					if (isInfoEnabled()) {
						logInfo(result.size() + " rows returned from SQL authorization query, authorization passed");
					}
				}
				else {
					if (isInfoEnabled()) {
						logInfo(result.size() + " rows returned from SQL authorization query, authorization failed");
					}
					return false;
				}
			} catch (IncorrectResultSizeDataAccessException e) {
				if (isInfoEnabled()) {
					logInfo("Zero rows returned from SQL authorization query, authorization failed");
				}
				logger.error(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if auth passed, false otherwise
	 */
	@Override
	public boolean onConnectWebserviceAuthorization(String username, String streamName, String token, String ip, StreamEvent eventType, String clientId, ClientConnection connection) {
		// The event is POSTed as JSON. Only a "result" of "allow", in any case, authorizes. A
		// non-200 status, an IO error or a parse error returns the configured default result.
		if (config.getOnConnectAuthWebservice().length() > 0) {

			Gson gson = new Gson();
			AuthorizationEvent event = new AuthorizationEvent(this.appInstance.getApplication().getName(), this.appInstance.getName(), streamName, username, token, ip,
					eventType, clientId);

			String json = gson.toJson(event);

			try {
				Resty r = new Resty();

				JSONResource jsonResource = r.json(config.getOnConnectAuthWebservice(), new Content("application/json; charset=utf-8", json.getBytes("UTF-8")));

				if (jsonResource.status(200)) {
					logVerbose("Message " + json + " successfully POSTed to authorization webservice, received HTTP 200");

					String resultFromWebService = String.valueOf(jsonResource.get("result"));
					boolean allow = "allow".equalsIgnoreCase(resultFromWebService);

					String timeToLiveMessage = "No TTL info has been returned, the authorization won't be repeated later.";

					Long timeToLiveInSeconds = null;

					try {
						// A missing timeToLive comes back as the string "null" and clears any
						// stored TTL. A value that cannot be parsed leaves the previously stored
						// TTL in place.
						String timeToLive = String.valueOf(jsonResource.get("timeToLive"));
						if (!"null".equals(timeToLive)) {
							try {
								timeToLiveInSeconds = Long.parseLong(timeToLive);

								timeToLiveMessage = "The check will be repeated in " + timeToLiveInSeconds + " seconds";
								// The TTL is stored as an absolute epoch time in milliseconds. For
								// example, timeToLive 30 at time 1,000,000 stores 1,030,000.
								Long millisFromNow = System.currentTimeMillis() + timeToLiveInSeconds * 1000;

								connection.getProperties().setProperty("ttl", millisFromNow);

							} catch (NumberFormatException e) {
								logError("Could not parse timeToLive value " + timeToLive + " into number");
							}
						}
						else {
							connection.getProperties().setProperty("ttl", null);
						}
					} catch (Exception e) {
						connection.getProperties().setProperty("ttl", null);
					}

					logInfo("Authorization webservice " + (allow ? "accepted" : "did not accept") + " the request. " + (allow ? timeToLiveMessage : ""));
					return allow;
				}
				else {
					logError("Message " + json + " successfully POSTed to authorization webservice, but received HTTP " + jsonResource.http().getResponseCode() + ", assuming " + config.isOnConnectAuthDefaultResult() + " result");
					return config.isOnConnectAuthDefaultResult();
				}

			} catch (IOException e) {
				logError("Error sending HTTP POST message " + json + ". Assuming " + config.isOnConnectAuthDefaultResult() + " response. Error: " + e.getMessage());
				return config.isOnConnectAuthDefaultResult();
			} catch (Exception e) {
				logError("Error parsing JSON response: " + e.getMessage() + ". Assuming " + config.isOnConnectAuthDefaultResult() + " response.");
				return config.isOnConnectAuthDefaultResult();
			}
		}
		else {
			return true;
		}
	}

	boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	private boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	void logInfo(String message) {
		logger.info(message);
	}

	private void logError(String message) {
		logger.error(message);
	}

	private void logErrorWithException(String message, Throwable e) {
		logger.error(message, e);
	}

	/**
	 * The session value is the hash stored at accept time. elapsedtime is the server's connection
	 * time for this client.
	 */
	private void onDisconnectLogTimeSql(ClientConnection connection) {

		try {
			Map params = new HashMap();
			String username = SessionAttributes.getUsername(connection);
			params.put("username", username);
			params.put("elapsedtime", connection.getConnectionTime());
			params.put("clientid", connection.getId());
			params.put("session", SessionAttributes.getSessionId(connection));
			params.put("stream", connection.getStreamName());
			if (!StringUtils.isEmpty(config.getServerLogicalName())) {
				params.put("servername", config.getServerLogicalName());
			}
			int updated = jdbcTemplate.update(config.getOnDisconnectLogTimeSql(), params);
			logInfo("Executed client disconnect sql for user " + username + ", the query affected " + updated + " rows");
		} catch (CannotGetJdbcConnectionException e) {
			logError("Error getting database connection for executing disconnect query: " + e.getMessage());
		} catch (Exception e) {
			logErrorWithException("Error executing elapsed time update SQL: " + e.getMessage(), e);
		}
	}

	/**
	 * Errors are logged and swallowed so a failing log query never changes the duplicate check
	 * result.
	 */
	private void logDuplicateCheckFailure(String username) {
		try {
			if (config.getOnDuplicateCheckDropSql().length() > 0) {
				Map params = new HashMap();
				params.put("username", username);
				jdbcTemplate.update(config.getOnDuplicateCheckDropSql(), params);
			}
		} catch (Exception e) {
			logErrorWithException("Error executing duplicate check failure SQL: " + e.getMessage(), e);
		}
	}

	public void onAppStop(IApplicationInstance applicationInstance) {
		addAppToMdc();
		String name = applicationInstance.getApplication().getName() + "/" + applicationInstance.getName();
		logInfo("Stopping application " + name);
		this.appInstance = applicationInstance;

		if (publicModeChecker != null) {
			logInfo("Stopping public mode checked thread");
			publicModeChecker.quit();
		}

		if (this.monitor != null) {
			logInfo("Stopping monitor thread");
			this.monitor.quit();
		}

		if (this.server != null) {
			logInfo("Stopping Wrench UI");
			this.server.stop();
		}
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession session) {
		ClientConnection connection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
		onDisconnect(connection);
	}

	public void onDisconnect(IClient client) {
		onDisconnect(new RtmpClientConnection(client));
	}

	public void onRTPSessionDestroy(RTPSession session) {
		if (config.isEnableRtpCheck()) {
			ClientConnection connection = new RtpClientConnection(session);
			onDisconnect(connection);
		}
		else {
			if (session.isWebRTC()) {
				logVerbose("WebRTC session destroyed but checking is disabled");
			}
			else {
				logVerbose("RTP session destroyed but checking is disabled");
			}
		}
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose session) {
		ClientConnection connection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
		onDisconnect(connection);
	}

	/**
	 * The bound IP and token are always removed at the end, even when the disconnect query is
	 * skipped for a dropped duplicate.
	 */
	private void onDisconnect(ClientConnection connection) {
		addAppToMdc();

		boolean skipDisconnectQueryForDuplicate = false;
		String username = SessionAttributes.getUsername(connection);

		synchronized (skipDisconnectQueryForDuplicates) {
			skipDisconnectQueryForDuplicate = (skipDisconnectQueryForDuplicates.remove(connection.getId()));
		}

		if (skipDisconnectQueryForDuplicate) {
			logInfo("Disconnect query skipped for duplicate and dropped user " + username + " with id " + connection.getId());
		}
		else {
			if (isInfoEnabled()) {
				StackTraceElement[] elements = Thread.currentThread().getStackTrace();
				logVerbose("Client disconnecting with id " + connection.getId() + " and query string " + connection.getQueryString() + " [caller: " + elements[2].getMethodName() + "]"
						+ ", agent: " + connection.getUserAgent() + ", IP = " + connection.getIp());
			}

			logInfo("User " + username + " disconnected, total connection time was " + connection.getConnectionTime() + "s");

			// The counter is decremented only for connections not marked as refused duplicates.
			playerCounter.addAndGet(-1);

			if (config.getOnDisconnectLogTimeSql().length() > 0) {
				onDisconnectLogTimeSql(connection);
			}

			// Disconnect events are POSTed to the connect authorization URL, not to
			// wrench.publish.http.url, and only when that URL is set.
			if (config.isPublishDisconnects()) {
				if (config.getOnConnectAuthWebservice().length() > 0) {
					Gson gson = new Gson();
					DisconnectEvent event = new DisconnectEvent(this.appInstance.getApplication().getName(), this.appInstance.getName(), username, connection.getIp(),
							connection.getStreamName(), connection.getId());

					String json = gson.toJson(event);
					try {
						Resty r = new Resty();
						TextResource response = r.text(config.getOnConnectAuthWebservice(), new Content("application/json; charset=utf-8", json.getBytes("UTF-8")));

						logVerbose("Message " + json + " successfully POSTed to disconnect webservice, received HTTP " + response.http().getResponseCode());
					} catch (IOException e) {
						logError("Error sending HTTP POST message " + json + " Error: " + e.getMessage());
					}
				}
				else {
					logWarning("Requested publishing disconnect events, but no connect authorization webservice url is set");
				}
			}
		}

		logVerbose("Unbinding session " + connection.getId() + " from any previous IP and token");

		sessionIpMap.remove(connection.getId());
		sessionTokenMap.remove(connection.getId());
	}

	/**
	 * The stream name is the fourth AMF parameter. Its extension prefix is removed first, then any
	 * query string, so "live?t=abc" becomes "live". A "?" at index 0 is left in place.
	 */
	public String extractStreamName(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = params.getString(3);

		if (streamName != null) {
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamName = streamParts[0];
		}

		// find the index of the question mark
		// indicating start of any auth parameter
		if (streamName != null) {
			int questionMarkIndex = streamName.indexOf("?");
			// if it exists
			if (questionMarkIndex > 0) {
				// strip the entire query off.
				streamName = streamName.substring(0, questionMarkIndex);
			}
		}

		return streamName;
	}

	/**
	 * A bypassed client with publish rights skips every other check. Exceptions are logged only,
	 * and in that case the publish is not passed on.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params) {
		try {
			addAppToMdc();
			ClientConnection connection = new RtmpClientConnection(client);

			String streamName = extractStreamName(client, function, params);
			String username = SessionAttributes.getUsername(connection);
			UserToken user = (UserToken) client.getProperties().getProperty("u");
			boolean allowed = true;

			boolean clientIsFromBypassedIp = SessionAttributes.isBypassed(connection);

			if (clientIsFromBypassedIp && config.isBypassIpAllowedToPublish()) {
				logInfo("User from bypassed IP (" + client.getIp() + ") is allowed to publish stream " + streamName);
				invokePrevious(client, function, params);
				return;
			}

			if (config.isPublishEncoderFlagCheck()) {
				if (!user.isEncoder()) {
					logInfo("User " + username + " is trying to publish a stream with name " + streamName + ", but the token resolution set encoder flag to false, so publishing is not allowed");
					allowed = false;
					connection.reject();
					connection.shutdown();
					return;
				}
				else {
					logInfo("User " + username + ", who is resolved to be an encoder by the token resolution is trying to publish a stream with name " + streamName);
				}
			}
			else {
				logInfo("User " + username + " is trying to publish a stream with name " + streamName);
			}

			if (config.getOnPublishAuthSql().length() > 0) {
				Map publishAuthParams = new HashMap();
				publishAuthParams.put("username", user.getUsername());
				publishAuthParams.put("stream", streamName);

				try {
					List<Map<String, Object>> result = jdbcTemplate.queryForList(config.getOnPublishAuthSql(), publishAuthParams);
					if (result.size() > 0) {
						if (isInfoEnabled()) {
							logInfo(result.size() + " rows returned from publish authorization SQL query, authorization passed");
						}
					}
					else {
						if (isInfoEnabled()) {
							logInfo(result.size() + " rows returned from publish authorization SQL query, authorization failed");
						}
						allowed = false;
					}
				} catch (IncorrectResultSizeDataAccessException e) {
					if (isInfoEnabled()) {
						logInfo("Zero rows returned from publish authorizatin SQL query, authorization failed");
					}
					logger.error(e);
					allowed = false;
				}
			}

			// The webservice is consulted even after the SQL check has failed, and its result is
			// ANDed with the SQL result.
			allowed &= onConnectWebserviceAuthorization(username, streamName, SessionAttributes.getToken(connection), user.getIp(), StreamEvent.Publish, connection.getId(), connection);

			if (allowed) {
				if (isInfoEnabled()) {
					logInfo("User " + username + " is allowed to publish " + streamName);
				}
				invokePrevious(client, function, params);
			}
			else {
				if (isInfoEnabled()) {
					logInfo("User " + username + " is not allowed to publish, disconnecting");
				}

				connection.reject();
				connection.shutdown();
			}
		} catch (Exception e) {
			logger.error("Exception occured in Wrench publish method", e);
		}
	}

	/**
	 * The listener is kept in the stream properties so onStreamDestroy can remove the same
	 * instance.
	 */
	public void onStreamCreate(IMediaStream stream) {
		addAppToMdc();
		StreamEventListener listener = new StreamEventListener(logger, config, this, jdbcTemplate, httpEventPublisher, appInstance.getApplication().getName(),
				appInstance.getName());

		WMSProperties props = stream.getProperties();
		synchronized (props) {
			props.put("streamActionNotifier", listener);
		}
		stream.addClientListener(listener);
	}

	public void onStreamDestroy(IMediaStream stream) {
		addAppToMdc();
		IMediaStreamActionNotify listener = null;
		synchronized (stream.getProperties()) {
			listener = (IMediaStreamActionNotify) stream.getProperties().get("streamActionNotifier");
		}
		if (listener != null) {
			stream.removeClientListener(listener);
		}
	}

	@Override
	public String hash(String raw) {
		return tokenHasher.hash(raw);
	}

	/**
	 * The trailing "/" is removed before "/_definst_" (10 characters), so "t=abc/_definst_/"
	 * yields "abc". The first parameter named exactly as configured wins, with no URL decoding.
	 * "t=" yields "", and a missing parameter yields null.
	 */
	@Override
	public String parseTokenFromQuery(String query) {
		if (query != null) {

			if (query.endsWith("/")) {
				query = query.substring(0, query.length() - 1);
			}

			if (query.endsWith("/_definst_")) {
				query = query.substring(0, query.length() - 10);
			}

			String[] params = query.split("&");
			for (String param : params) {
				if (param.startsWith(config.getTokenParameter() + "=")) {
					return param.substring(config.getTokenParameter().length() + 1);
				}
			}
			return null;
		}
		else {
			return null;
		}
	}

	@Override
	public UserToken resolveToken(String hashedToken, String rawToken, String ip) {
		return tokenResolver.resolveToken(hashedToken, rawToken, ip);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash session) {
		ClientConnection connection = new HttpClientConnection(session, config.getIpOverrideHttpHeader());
		onDisconnect(connection);
	}

	public void logVerbose(String message) {
		if (config.isVerbose()) {
			logInfo(message);
		}
	}
	public void logWarning(String message) {
		logger.warn(message);
	}

	/**
	 * Play runs the stream-based checks that RTMP skipped at connect. In public mode a failing
	 * client still plays but is marked unverified.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params) {
		addAppToMdc();

		RtmpClientConnection connection = new RtmpClientConnection(client);
		String username = SessionAttributes.getUsername(connection);
		String streamName = getParamString(params, 3);
		logInfo("User " + username + " is starting to play stream " + streamName + ", performing onPlay authorizations");

		boolean clientIsFromBypassedIp = SessionAttributes.isBypassed(connection);

		if (clientIsFromBypassedIp && config.isBypassIpAllowedToPlay()) {
			logInfo("User from bypassed IP (" + client.getIp() + ") is allowed to play stream " + streamName);
			this.invokePrevious(this, client, function, params);
			return;
		}

		boolean allowed = true;

		if (allowed) {
			if (!streamNameValidation(streamName)) {
				allowed = false;
			}
		}

		if (allowed) {
			if (!onConnectSqlAuthorization(username, streamName, SessionAttributes.isEncoder(connection))) {
				allowed = false;
			}
		}

		if (allowed) {
			if (!onConnectWebserviceAuthorization(username, streamName, SessionAttributes.getToken(connection), connection.getIp(), StreamEvent.Play, connection.getId(), connection)) {
				allowed = false;
			}
		}

		if (allowed) {
			logInfo("All onPlay checks passed for " + username);
			this.invokePrevious(this, client, function, params);
		}
		else {
			if (isPublicMode()) {
				logInfo("Not shutting down client with name " + username + " because Wrench is in public mode, but setting it unverified");
				SessionAttributes.markUnverified(connection);
				this.invokePrevious(this, client, function, params);
			}
			else {
				logInfo("Shutting down client with name " + username);
				connection.shutdown();
			}
		}
	}

	/**
	 * Each property is removed from the application properties right after it is read. A key can
	 * be read only once per start; a second read of the same key returns the default. This is why
	 * every key is read exactly once in onAppStart and in configureDataSource.
	 */
	private String getPropertyStr(String key, String defaultValue) {
		String result = appInstance.getProperties().getPropertyStr(key, defaultValue);
		appInstance.getProperties().remove(key);
		return result;
	}

	private boolean getPropertyBoolean(String key, boolean defaultValue) {
		boolean result = appInstance.getProperties().getPropertyBoolean(key, defaultValue);
		appInstance.getProperties().remove(key);
		return result;
	}

	private int getPropertyInt(String key, int defaultValue) {
		int value = appInstance.getProperties().getPropertyInt(key, defaultValue);
		appInstance.getProperties().remove(key);
		return value;
	}

	/**
	 * log4j MDC values are per thread, so every server callback sets the application names again
	 * before logging.
	 */
	private void addAppToMdc() {
		MDC.put("applicationName", this.appInstance.getApplication().getName());
		MDC.put("applicationInstanceName", this.appInstance.getName());
	}

	@Override
	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	@Override
	public IApplication getApplication() {
		return application;
	}
	
	void setConfig(Configuration config) {
		this.config = config;
	}
}
