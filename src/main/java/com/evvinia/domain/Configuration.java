package com.evvinia.domain;

import com.evvinia.common.NotObfuscated;
import com.evvinia.wrench.config.Config;
import com.evvinia.wrench.config.WidgetType;
import com.evvinia.wrench.ui.ConfigGroups;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Configuration implements NotObfuscated {

    private String applicationName;
    private String applicationInstance;

    @Config(configKey = "wrench.db.url", group = ConfigGroups.Database_Settings, label = "wrench.db.url", widgetType = WidgetType.TEXTBOX, defaultValue = "jdbc:mysql://localhost:3306", help = "The JDBC url to your database")
    private String jdbcUrl = "jdbc:mysql://localhost:3306";

    @Config(configKey = "wrench.db.user", group = ConfigGroups.Database_Settings, label = "wrench.db.user", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "The username to connect to the db", visibleExpr="v('wrench.db.url') !== ''")
    private String jdbcUser;

    @Config(configKey = "wrench.db.pass", group = ConfigGroups.Database_Settings, label = "wrench.db.pass", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "The password to connect to the db", visibleExpr="v('wrench.db.url') !== ''")
    private String jdbcPass;

    /**
     * Null until configured. The help text states that without it publishers need a valid
     * generated token.
     */
    @Config(configKey = "wrench.encoder.token", group = ConfigGroups.Token_Settings, label = "wrench.encoder.token", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "The hardcoded token that is used by your encoders, e.g. your Flash Media Live Encoder (FMLE) or ffmpeg to push the stream. This allows them to pass through Wrench's authentication and authorization. This is obviously not the only way you need to secure your publishers. Use IP filtering and all the other settings that Wowza itself offers you to restrict your sources. This setting has no default for security reasons, so it is mandatory to set your own. If you don't set this, Wrench will refuse your publisher unless that has a valid generated token too.")
    private String encoderToken = null;

    /**
     * Raw List, built as an empty ArrayList, so it is never null unless setBypassIp(null) is
     * called. getConfigValue joins its entries with commas.
     */
    @Config(configKey = "wrench.bypass.ip", group = ConfigGroups.Token_Checking, label = "wrench.bypass.ip", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "You can define a comma separated list of IP addresses (or subnets with CIDR notation), which go to a whitelist. Any connection, encoder or client is accepted from these addresses. This can be used in case of hardware encoders that don't support query parameter sending in the URL.")
    private List bypassIp = new ArrayList();

    @Config(configKey = "wrench.bypass.publish.allowed", group = ConfigGroups.Token_Checking, label = "wrench.bypass.publish.allowed", widgetType = WidgetType.CHECKBOX, defaultValue = "false", help = "If enabled, then connections from the configured bypass IP addresses are always allowed to publish, no authorization is made via webservice or SQL. This is a convenience property for these cases.")
    private boolean bypassIpAllowedToPublish = false;

    @Config(configKey = "wrench.bypass.play.allowed", group = ConfigGroups.Token_Checking, label = "wrench.bypass.play.allowed", widgetType = WidgetType.CHECKBOX, defaultValue = "false", help = "If enabled, then connections from the configured bypass IP addresses are always allowed to play, no authorization is made via webservice or SQL. This is a convenience property for these cases.")
    private boolean bypassIpAllowedToPlay = false;

    @Config(configKey = "wrench.token.url.parameter", group = ConfigGroups.Token_Settings, label = "wrench.token.url.parameter", widgetType = WidgetType.TEXTBOX, defaultValue = "t", help = "The GET parameter in the connection URLs that carry the tokens. E.g. `http://myserver/myapp/mystream?t=abc123`")
    private String tokenParameter = "t";

    @Config(configKey = "wrench.connect.authorization.sql", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.connect.authorization.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "Optional. If set, it is executed whenever a user successfully passed the token check. If the query returns at least one row, the authorization is successful, otherwise the connection is refused. Parameter: `:username`, `:stream`, `:encoder`. encoder is either true or false depending on what the `wrench.token.resolver.sql`'s result set contains in the encoder column", visibleExpr="v('wrench.db.url') !== ''")
    private String onConnectAuthSql;

    @Config(configKey = "wrench.disconnect.log.time.sql", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.disconnect.log.time.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "SQL query that is executed when any client disconnects. Can be used for simple audit purposes. Parameters are: `:username`, `:session`, `:stream`, `:servername` and `:elapsedtime`, this one is of type double, containing the seconds the player was connected", visibleExpr="v('wrench.db.url') !== ''")
    private String onDisconnectLogTimeSql;

    @Config(configKey = "wrench.duplicate.drop.sql", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.duplicate.drop.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "Optional. If set, it is executed whenever a connection is refused by the duplicate check. Parameters: `:username`", since = "2015.03.26", visibleExpr="v('wrench.db.url') !== ''")
    private String onDuplicateCheckDropSql;
    
    @Config(configKey = "wrench.stream.whitelist", group = ConfigGroups.Token_Checking, label = "wrench.stream.whitelist", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "Regular expression that every played stream name has to match if specified")
    private String streamWhitelist;
    
    @Config(configKey = "wrench.stream.blacklist", group = ConfigGroups.Token_Checking, label = "wrench.stream.blacklist", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "Regular expression no played stream can match if specified")
    private String streamBlacklist;
    
    @Config(configKey = "wrench.connect.accept.sql", group = ConfigGroups.Token_Checking, label = "wrench.connect.accept.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "Optional. If set, it is executed whenever a client successfully connected. Parameter: `:username`, `:token`, `:hashedtoken`, `:ip`, `:servername`", since = "2014.11.05", visibleExpr="v('wrench.db.url') !== ''")
    private String onClientAcceptSql;

    @Config(configKey = "wrench.publish.authorization.sql", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.publish.authorization.sql",  widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "Optional. If set, it is executed whenever an RTMP or RTP client starts publishing a stream. If it returns zero rows, the publishing is denied, otherwise publishing is allowed. Parameter: `:username`, `:stream`", visibleExpr="v('wrench.db.url') !== ''")
    private String onPublishAuthSql;

    @Config(configKey = "wrench.token.resolver.sql", group = ConfigGroups.Token_Checking, label = "wrench.token.resolver.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "The query which should return the username and optionally the IP address and the token generation timestamp for a given token. The substituted parameter is :hashedtoken. Expected to return the username in column username (this is mandatory), the IP address in column ip (optional), the token's generation timestamp in column timestamp (needed only if token expiration check is enabled, the type of the client (i.e. encoder or player) in column encoder with boolean datatype or string true/false. Since 2016.10.13. you can optionally return a numeric column `bitratelimit` which is the maximum allowed bitrate for the client. E.g. `select user as username, ip, timestamp from wtb_tokens where token=:hashedtoken`", visibleExpr="v('wrench.db.url') !== ''")
	private String tokenResolverQuery;

	/**
	 * The help text describes this and wrench.token.resolver.sql as mutually exclusive, but this
	 * class stores both and does not enforce that.
	 */
	@Config(configKey = "wrench.token.resolver.url", group = ConfigGroups.Token_Checking, label = "wrench.token.resolver.url", widgetType = WidgetType.TEXTBOX, defaultValue = "", help = "The URL of the webservice responsible for determining the username and token generation timestamp for a given token. This config parameter excludes the usage of `wrench.token.resolver.sql` mutually. The message sent to the webservice is: `{\"applicationName\":\"live\", \"applicationInstance\":\"_default_\", \"token\":\"foobar\"}`. The expected response format is: `{\"username\":\"john\",\"timestamp (optional)\": 1430484962, \"encoder (optional)\": true}`. Only the username field is mandatory.", since = "2015.05.01")
	private String tokenResolverUrl;

	@Config(configKey = "wrench.token.invalidate.sql", group = ConfigGroups.Token_Checking, label = "wrench.token.invalidate.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "A SQL query that is executed right after the token has been resolved. Substituted parameter is `:hashedtoken` and `:username`. This can be used to mark the token as used, so no further resolve attempts can use it again. Example: `delete from wtb_tokens where token=:hashedtoken`", visibleExpr="v('wrench.db.url') !== ''")
	private String tokenInvalidateQuery;

	@Config(configKey = "wrench.token.ip.check", group = ConfigGroups.Token_Checking, label = "wrench.token.ip.check", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "", help = "If set to true, the connection is only accepted if the client's IP address matches the one bound to the token. The expected IP address has to be returned in the ip column from the token resolver query")
	private boolean ipCheckEnabled = false;

	/**
	 * 0 disables the expiry check. With 3600, a token whose generation timestamp is more than an
	 * hour old is refused.
	 */
	@Config(configKey = "wrench.token.expiry.sec", group = ConfigGroups.Token_Checking, label = "wrench.token.expiry.sec", widgetType = WidgetType.NUMERIC, defaultValue = "0", since = "", help = "The number of seconds in which a token expires. Expired tokens are not accepted. The token's generation timestamp has to be returned by the token resolver query in the timestamp column. This column can be either of number type, in this case it is assumed to be a Unix timestamp. If it is a date-like datatype, it is converted to Unix timestamp internally assuming the timezone of the JVM. 0 means no checking.")
	private int expiryPeriodInSec = 0;

	@Config(configKey = "wrench.duplicate.check", group = ConfigGroups.Token_Checking, label = "wrench.duplicate.check", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "", help = "If set to true, all connections are only accepted if there is no active player with the same username. Please note that upon ungraceful disconnection of the players, it might take a while for Wowza to notice the disconnection. This is controlled by the VHost's `idleDisconnectTimeout` setting.")
	private boolean concurrencyCheck = false;

    @Config(configKey = "wrench.duplicate.drop.other", group = ConfigGroups.Token_Checking, label = "wrench.duplicate.drop.other", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "", help = "If switched on in Wrench, given you have a limit of n concurrent players, when the n+1 th player connects, the connection is accepted, but a randomly picked other used is going to be dropped.")
    private boolean dropOtherDuplicate = false;

    /**
     * Only takes effect while concurrencyCheck is on. With the default 1, a second session with
     * the same key is treated as a duplicate.
     */
    @Config(configKey = "wrench.duplicate.limit", group = ConfigGroups.Token_Checking, label = "wrench.duplicate.limit", widgetType = WidgetType.NUMERIC, defaultValue = "1", since = "", help = "Controls the maximum allowed concurrent sessions per user. Works only if duplicate checking is on.")
    private int allowedConcurrencyLimit = 1;

	@Config(configKey = "wrench.switchable.public", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "", help = "Set to true to enable dynamically switchable public mode feature")
	private boolean switchablePublicMode;

	@Config(configKey = "wrench.user.agent.blacklist", group = ConfigGroups.Token_Checking, label = "wrench.user.agent.blacklist", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "Specifies the User-Agent header (or Flashver in case of RTMP clients) blacklist regular expression")
	private String userAgentBlacklist;

	@Config(configKey = "wrench.user.agent.whitelist", group = ConfigGroups.Token_Checking, label = "wrench.user.agent.whitelist", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "Specifies the regular expression that each client's User-Agent header (or Flashver in case of RTMP) has to match")
	private String userAgentWhitelist;

	@Config(configKey = "wrench.http.referrer.whitelist", group = ConfigGroups.Token_Checking, label = "wrench.http.referrer.whitelist", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "Specifies the regular expression that each client's Http-Referer header has to match")
	private String httpReferrerWhitelist;

	@Config(configKey = "wrench.http.referrer.blacklist", group = ConfigGroups.Token_Checking, label = "wrench.http.referrer.blacklist", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "Specifies the Http-Referrer header blacklist regular expression")
	private String httpReferrerBlacklist;

	@Config(configKey = "wrench.switchable.public.mode.filtering", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public.mode.filtering", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2017.06.05", help = "Set to true to enable user agent and http referer checking based on blacklist and/or whitelist even in public mode")
	private boolean switchablePublicModeFiltering;

	@Config(configKey = "wrench.publish.http.url", group = ConfigGroups.Token_Checking, label = "wrench.publish.http.url", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2014.11.05", help = "An arbitrary URL where Wrench sends HTTP POST messages in JSON format when stream events occur. Events are: `Publish, Unpublish, Pause, Start, Play, Stop, PauseRaw`. The format of the JSON message is: `{stream: \"streamname\", user: \"username\", event: \"eventname\"}`. This feature can be used to sync an external system with these events. The username is the username of the connecting encoder, which assumes that in this scenario encoders won't use encodersecret token, but will connect as regular users with dynamic token.")
	private String httpPublishUrl;

	@Config(configKey = "wrench.logging.verbose", group = ConfigGroups.Miscellaneous, label = "wrench.logging.verbose", widgetType = WidgetType.CHECKBOX, defaultValue = "true", since = "2014.11.05", help = "If set to false, the amount of logging is reduced. Suggested setting for stabilized production systems.")
	private boolean verbose = true;

	@Config(configKey = "wrench.rtp.check.enable", group = ConfigGroups.Token_Checking, label = "wrench.rtp.check.enable", widgetType = WidgetType.CHECKBOX, defaultValue = "true", since = "", help = "If disabled Wrech won't react to RTP session creation and destroy events (`onRTPSessionCreate` and `onRTPSessionDestroy`). This feature can be used for RTSP IP camera sources, where the camera is not able to pass even a hardcoded token for Wrench. You'll still have all features for RTMP and HTTP based players.")
	private boolean enableRtpCheck = false;

	@Config(configKey = "wrench.http.streamer.request.check.enable", group = ConfigGroups.Token_Checking, label = "wrench.http.streamer.request.check.enable", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2015.01.23",  help = "Enables an extra check on all incoming HTTP queries, which is effective against direct chunklist access attempts. This feature only works on Wowza 4.1.x and above")
	private boolean enableHttpStreamerRequestCheck = false;

	@Config(configKey = "wrench.http.streamer.request.ignore.token", group = ConfigGroups.Token_Checking, label = "wrench.http.streamer.request.ignore.token", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2017.07.28",  help = "Ignores token in case of media and chunklist HTTP requests. IP is still checked. This is for those who only want to apply token checking on playlist queries.")
	private boolean httpStreamerRequestIgnoreToken = false;

	@Config(configKey = "wrench.connect.authorization.url", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.connect.authorization.url", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2015.02.14",  help = "If set, this enables an external webservice HTTP POST upon each incoming connection. The body of the message is in JSON format: `{\"streamName\": \"mystream\", \"userName\":\"john\", \"token\":\"54ddec75e2294\", \"applicationName\":\"live\", \"applicationInstance\":\"_definst_\"}`. The expected result is HTTP 200 with a JSON content: `{\"result\": \"allow/deny\"}`. The connection is processed depending on the response. If any communication error occurs, or non HTTP 200 response is received, the result is defined by the `..default.result` property.")
	private String onConnectAuthWebservice;

	@Config(configKey = "wrench.disconnect.publish", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.disconnect.publish", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "",  help = "Controls whether disconnect events are published to the `wrench.publish.http.url` or not")
	private boolean publishDisconnects = false;

	/**
	 * A TEXTBOX widget backs a boolean field, so its default text "false" has to be parsed as a
	 * boolean by whatever applies it.
	 */
	@Config(configKey = "wrench.connect.authorization.url.default.result", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.connect.authorization.url.default.result", widgetType = WidgetType.TEXTBOX, defaultValue = "false", since = "2015.02.14",  help = "The assumed authorization outcome result in case of any communication error, non-parseable JSON response or any HTTP response other than 200. By default it is false")
	private boolean onConnectAuthDefaultResult = false;
	
	/**
	 * Works together with ticketTimeout. With 3 and 15, up to 3 further connections from the same
	 * IP with the same token within 15 seconds count as a single connection.
	 */
	@Config(configKey = "wrench.http.autoaccept.ticket.count", group = ConfigGroups.Token_Checking, label = "wrench.http.autoaccept.ticket.count", widgetType = WidgetType.NUMERIC, defaultValue = "3", since = "",  help = "The number of subsequent connections made from the same IP with the same token that are accepted. This is needed when the website contains a direct link to the stream and the browser and the media player application both connect, but we don't want to count them as separate connections")
	private int ticketCount = 3;
	
	@Config(configKey = "wrench.http.autoaccept.ticket.timeout", group = ConfigGroups.Token_Checking, label = "wrench.http.autoaccept.ticket.timeout", widgetType = WidgetType.NUMERIC, defaultValue = "15", since = "", help = "The length of the time window in which the above mentioned subsequent connections are not counted as separate ones.")
	private int ticketTimeout = 15;

	/**
	 * Seconds. There is no initializer, so the Java default is 0 until the value is set, even
	 * though the annotation declares 5.
	 */
	@Config(configKey = "wrench.ppv.grace.period", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppv.grace.period", widgetType = WidgetType.NUMERIC, defaultValue = "5", since = "", help = "Clients disconnecting before this period are not captured by the pay-per-view monitor, so effectively their connection does not count")
	private int ppvGracePeriod;

	@Config(configKey = "wrench.ppv.insert.sql", group = ConfigGroups.Pay_Per_View_or_Minute,  label = "wrench.ppv.insert.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", example = "insert into wtb_views (user, count) values (:username, 1)", help = "This query is executed whenever the `wrench.ppv.update.sql` did not update any rows in the database.", visibleExpr="v('wrench.db.url') !== ''")
	private String ppvInsertSql;

	@Config(configKey = "wrench.ppv.update.sql", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppv.update.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", example = "update wtb_views set count = count + 1 where user=:username", help = "This is executed whenever a new user's connection time exceeds the grace period.", visibleExpr="v('wrench.db.url') !== ''")
	private String ppvUpdateSql;

	/**
	 * Period of the monitor job in seconds. PPM elapsed times are only updated this often, so at
	 * 60 the captured durations move in steps of about one minute.
	 */
	@Config(configKey = "wrench.monitor.period", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.monitor.period", widgetType = WidgetType.NUMERIC, defaultValue = "60", since = "", help = "The period of the monitor job which performs all PPV and PPM data capture. This determines the minimum resolution in time of your captured data.")
	private int monitorPeriodSec = 60;

	@Config(configKey = "wrench.ppm.update.sql", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppm.update.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "",  example = "update wtb_minutes set total=:elapsedtime where user=:username and application=:application and session=:session",  help = "This query is executed for all users each time the monitor job is running. This should be used to update the playing time for each client. The session parameter is a hash generated from the username and the connect time to allow you storing total times of consequtive sessions in the same table.", visibleExpr="v('wrench.db.url') !== ''")
	private String ppmUpdateSql;

	@Config(configKey = "wrench.ppm.update.publish", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppm.update.publish", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2015.03.26", help = "If set to true, the PPM engine will POST JSON messages to the configured `wrench.publish.http.url`. The message format is as follows: `{\"users\": [{\"username\": \"john\", \"duration\":360.578, \"session\":\"\"}], \"event\":\"PpmUpdate\", \"timestamp\":\"2015-03-16 21:40:28.259\"}`. The message is sent asynchronously.")
	private boolean ppmUpdatePublish;

	@Config(configKey = "wrench.ppm.insert.sql", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppm.insert.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", example = "insert into wtb_minutes (user, application, total, session) values (:username, :application, 0, :session)", help = "This query is executed whenever the `wrench.ppm.update.sql` does not affect any row in the database. Use it to insert new records into your table.", visibleExpr="v('wrench.db.url') !== ''")
	private String ppmInsertSql;

	@Config(configKey = "wrench.ppm.disconnect.sql", group = ConfigGroups.Pay_Per_View_or_Minute, label = "wrench.ppm.disconnect.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since="", help = "If set, this query is executed periodically on each monitor run. If the query returns 0 rows, the client is immediately dropped. This can be used to dynamically check its PPM balance and drop users if their balance goes down", visibleExpr="v('wrench.db.url') !== ''")
	private String ppmDisconnectQuery;

	@Config(configKey = "wrench.duplicate.check.sql", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.duplicate.check.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2015.03.26", help = "Optional. When specified Wrench will use this query to check concurrent players instead of using the in-memory list of current players. This feature comes handy when you want to check concurrent players across a set of edge servers. The query must return an integer telling Wrench the number of current players. You need to use the `wrench.connect.accept.sql` query to populate the list of players in the database, and use the `wrench.disconnect.log.time.sql` to remove entries. The drop feature is not working if the checking mode is SQL based. Parameters: `:username`", example = "select count(id) from wtb_duplicates where username=:username", visibleExpr="v('wrench.db.url') !== ''")
	private String duplicateCheckQuery;

	@Config(configKey = "wrench.publish.encoder.flag.check", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.publish.encoder.flag.check", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2015.07.24", help = "When enabled, this makes Wrench more strict about which clients are allowed to publish a stream. The token resolution SQL/webservice can optionally return an encoder flag, that tells Wrench the role of the client. If this checking is on, then only those clients are allowed to publish, who have this flag set to true. By default Wrench is unaware of this role and allows publishing for all clients.")
	private boolean publishEncoderFlagCheck;

	@Config(configKey = "wrench.force.secure.transport", group = ConfigGroups.Lifecycle_Hooks, label = "wrench.force.secure.transport", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2015.05.01", help = "When enabled, only HTTPS and RTMPS connections will be accepted, non-secure transports will be refused.")
	private boolean forceSecureTransport;

	@Config(configKey = "wrench.switchable.public.check.mode", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public.check.mode", widgetType = WidgetType.SELECT, defaultValue = "", since = "", options = "file,sql,constant", help = "The switch mechanism you want to use. Can be file or sql (case insensitive) or constant public mode")
	private String checkModeStr;

	@Config(configKey = "wrench.switchable.public.check.file", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public.check.file", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "The name of the file used to determine current mode if check mode is set to file. If the file exists, the mode is assumed to be public, secured otherwise")
	private String publicModeCheckFile;

	@Config(configKey = "wrench.switchable.public.check.sql", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public.check.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "", help = "The SQL query used to determine current mode if check mode is set to sql. If the query returns empty result set, the mode is assumed to be secured, if any rows are returned, then public. You can use the following parameters in the query: `:vhost`, `:application`, `:appinstance`", visibleExpr="v('wrench.db.url') !== ''")
	private String publicModeCheckSql;

    @Config(configKey = "wrench.duplicate.check.mode", group = ConfigGroups.Token_Checking, label = "wrench.duplicate.check.mode", widgetType = WidgetType.SELECT, defaultValue = "username", since = "", options = "username,token", help = "Controls the attribute which is checked when duplicates are searched. The default value is 'username', that means two sessions with the same resolved username are assumed the same. This is the most natural, however in some cases people want the 'token' to be the base of the checking, not the username.")
    private String concurrencyCheckMode = "username";
    
    @Config(configKey = "wrench.switchable.public.check.period", group = ConfigGroups.Switchable_Public_Mode, label = "wrench.switchable.public.check.period", widgetType = WidgetType.NUMERIC, defaultValue = "10", since = "", help = "The period time of mode checking in seconds")
	private int publicModeCheckPeriod = 10;

    /**
     * Logical server name that lifecycle hooks such as the client accept SQL can refer to. There
     * is no initializer, so it stays null until set.
     */
    @Config(configKey = "wrench.server.logical.name", group = ConfigGroups.Miscellaneous, label = "wrench.server.logical.name", widgetType = WidgetType.TEXTBOX, since = "2015.12.17", help = "Logical name of the server that can be referred to in lifecycle hooks, such as the client accept SQL query.")
    private String serverLogicalName;

    @Config(configKey = "wrench.ui.enabled", group = ConfigGroups.Miscellaneous, label = "wrench.ui.enabled", widgetType = WidgetType.CHECKBOX, since = "2016.01.01", help = "Enable or disable the web user interface of Wrench")
    private boolean uiEnabled = false;

    @Config(configKey = "wrench.ui.port", group = ConfigGroups.Miscellaneous, label = "wrench.ui.port", widgetType = WidgetType.NUMERIC, since = "2016.01.01", help = "The TCP port of the Wrench UI")
    private int uiPort = 4567;

    @Config(configKey = "wrench.auth.failed.video.rtmp.url", group = ConfigGroups.Miscellaneous, label = "wrench.auth.failed.video.rtmp.url", widgetType = WidgetType.TEXTBOX, since = "2016.10.11", help = "The URL of the video where the RTMP players are redirected to if authorization fails")
    private String authorizationFailedVideoRtmp;

    @Config(configKey = "wrench.auth.failed.video.http.url", group = ConfigGroups.Miscellaneous, label = "wrench.auth.failed.video.http.url", widgetType = WidgetType.TEXTBOX, since = "2016.10.11", help = "The URL of the video where the HTTP based players are redirected to if authorization fails")
    private String authorizationFailedVideoHttp;

    @Config(configKey = "wrench.ip.override.http.header", group = ConfigGroups.Miscellaneous, label = "wrench.ip.override.http.header", widgetType = WidgetType.TEXTBOX, since = "2016.10.12", help = "The case insensitive name of the HTTP header which Wrench can assume to contain the IP address if the server is behind a proxy, e.g. X-Forwarded-For")
    private String ipOverrideHttpHeader;

    /**
     * 0 means unlimited. A limit of 100 with a window of 30 allows 100 requests per session in any
     * 30-second window.
     */
    @Config(configKey = "wrench.http.request.limit", group = ConfigGroups.Miscellaneous, label = "wrench.http.request.limit", widgetType = WidgetType.NUMERIC, defaultValue = "0", since = "2017.08.03", help = "The number of http requests that a certain session can make over the specified time window. 0 means unlimited")
    private int httpRequestLimit = 0;

    @Config(configKey = "wrench.http.request.limit.drop.session", group = ConfigGroups.Miscellaneous, label = "wrench.http.request.limit.drop.session", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2017.08.12", help = "The flag that controls whether sessions exceeding the request limit should be dropped or not")
    private boolean httpRequestLimitDropSession = false;

    @Config(configKey = "wrench.http.request.limit.time.window", group = ConfigGroups.Miscellaneous, label = "wrench.http.request.limit.time.window", widgetType = WidgetType.NUMERIC, defaultValue = "30", since = "2017.08.03", help = "The time window length in seconds over which the request number limitation is effective.")
    private int httpRequestLimitTimeWindow = 30;

    @Config(configKey = "wrench.http.request.limit.exceed.sql", group = ConfigGroups.Miscellaneous, label = "wrench.http.request.limit.exceed.sql", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2017.08.06", help = "The SQL query that is executed if the request limit is exceeded and can be used for example to invalidate the token.")
    private String httpRequestLimitExceededSql;

    @Config(configKey = "wrench.ui.ssl.enabled", group = ConfigGroups.Miscellaneous, label = "wrench.ui.ssl.enabled", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2017.11.16", help = "Enable SSL on the UI and REST API. Requires restart.")
    private boolean sslEnabled;

    @Config(configKey = "wrench.ui.auth.basic.user", group = ConfigGroups.Miscellaneous, label = "wrench.ui.auth.basic.user", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2017.11.16", help = "Gives you the ability to define the username for the REST API's Basic authentication")
    private String basicAuthUsername;

    @Config(configKey = "wrench.ui.auth.basic", group = ConfigGroups.Miscellaneous, label = "wrench.ui.auth.basic", widgetType = WidgetType.CHECKBOX, defaultValue = "false", since = "2017.11.16", help = "Enables HTTP Basic authentication on the API. Requires restart.")
    private boolean basicAuth;

    @Config(configKey = "wrench.ui.auth.basic.password", group = ConfigGroups.Miscellaneous, label = "wrench.ui.auth.basic.password", widgetType = WidgetType.TEXTBOX, defaultValue = "", since = "2017.11.16", help = "Gives you the ability to define the password for the REST API's Basic authentication")
    private String basicAuthPassword;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUser() {
		return jdbcUser;
	}

	public void setJdbcUser(String jdbcUser) {
		this.jdbcUser = jdbcUser;
	}

	public String getJdbcPass() {
		return jdbcPass;
	}

	public void setJdbcPass(String jdbcPass) {
		this.jdbcPass = jdbcPass;
	}

	public String getEncoderToken() {
		return encoderToken;
	}

	public void setEncoderToken(String encoderToken) {
		this.encoderToken = encoderToken;
	}

	/**
	 * Returns the live list held by this object, not a copy, so changes made by the caller change
	 * the bypass list itself.
	 */
	public List getBypassIp() {
		return bypassIp;
	}

	/**
	 * Keeps the caller's list reference. Later changes to that list are visible here, and a null
	 * stored here makes getConfigValue return null for "wrench.bypass.ip".
	 */
	public void setBypassIp(List bypassIp) {
		this.bypassIp = bypassIp;
	}

	public String getTokenParameter() {
		return tokenParameter;
	}

	public void setTokenParameter(String tokenParameter) {
		this.tokenParameter = tokenParameter;
	}

	public String getOnConnectAuthSql() {
		return onConnectAuthSql;
	}

	public void setOnConnectAuthSql(String onConnectAuthSql) {
		this.onConnectAuthSql = onConnectAuthSql;
	}

	public String getOnDisconnectLogTimeSql() {
		return onDisconnectLogTimeSql;
	}

	public void setOnDisconnectLogTimeSql(String onDisconnectLogTimeSql) {
		this.onDisconnectLogTimeSql = onDisconnectLogTimeSql;
	}

    public String getOnDuplicateCheckDropSql() {
        return onDuplicateCheckDropSql;
    }

    public void setOnDuplicateCheckDropSql(String onDuplicateCheckDropSql) {
        this.onDuplicateCheckDropSql = onDuplicateCheckDropSql;
    }
    
	public String getStreamWhitelist() {
		return streamWhitelist;
	}

	public void setStreamWhitelist(String streamWhitelist) {
		this.streamWhitelist = streamWhitelist;
	}
	
	public String getStreamBlacklist() {
		return streamBlacklist;
	}

	public void setStreamBlacklist(String streamBlacklist) {
		this.streamBlacklist = streamBlacklist;
	}
	
	public String getOnClientAcceptSql() {
		return onClientAcceptSql;
	}

	public void setOnClientAcceptSql(String onClientAcceptSql) {
		this.onClientAcceptSql = onClientAcceptSql;
	}

	public String getOnPublishAuthSql() {
		return onPublishAuthSql;
	}

	public void setOnPublishAuthSql(String onPublishAuthSql) {
		this.onPublishAuthSql = onPublishAuthSql;
	}

	public boolean isIpCheckEnabled() {
		return ipCheckEnabled;
	}

	public void setIpCheckEnabled(boolean ipCheckEnabled) {
		this.ipCheckEnabled = ipCheckEnabled;
	}

	public int getExpiryPeriodInSec() {
		return expiryPeriodInSec;
	}

	public void setExpiryPeriodInSec(int expiryPeriodInSec) {
		this.expiryPeriodInSec = expiryPeriodInSec;
	}

	public boolean isConcurrencyCheck() {
		return concurrencyCheck;
	}

	public void setConcurrencyCheck(boolean concurrencyCheck) {
		this.concurrencyCheck = concurrencyCheck;
	}

    public boolean isDropOtherDuplicate() {
        return dropOtherDuplicate;
    }

    public void setDropOtherDuplicate(boolean dropOtherDuplicate) {
        this.dropOtherDuplicate = dropOtherDuplicate;
    }

    public int getAllowedConcurrencyLimit() {
        return allowedConcurrencyLimit;
    }

    public void setAllowedConcurrencyLimit(int allowedConcurrencyLimit) {
        this.allowedConcurrencyLimit = allowedConcurrencyLimit;
    }

	public boolean isSwitchablePublicMode() {
		return switchablePublicMode;
	}

	public void setSwitchablePublicMode(boolean switchablePublicMode) {
		this.switchablePublicMode = switchablePublicMode;
	}

	public String getUserAgentWhitelist() {
		return userAgentWhitelist;
	}

	public void setUserAgentWhitelist(String userAgentWhitelist) {
		this.userAgentWhitelist = userAgentWhitelist;
	}

	public String getUserAgentBlacklist() {
		return userAgentBlacklist;
	}

	public void setUserAgentBlacklist(String userAgentBlacklist) {
		this.userAgentBlacklist = userAgentBlacklist;
	}

	public String getHttpReferrerWhitelist() {
		return httpReferrerWhitelist;
	}

	public void setHttpReferrerWhitelist(String httpReferrerWhitelist) {
		this.httpReferrerWhitelist = httpReferrerWhitelist;
	}

	public String getHttpReferrerBlacklist() {
		return httpReferrerBlacklist;
	}

	public void setHttpReferrerBlacklist(String httpReferrerBlacklist) {
		this.httpReferrerBlacklist = httpReferrerBlacklist;
	}

	public String getHttpPublishUrl() {
		return httpPublishUrl;
	}

	public void setHttpPublishUrl(String httpPublishUrl) {
		this.httpPublishUrl = httpPublishUrl;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public boolean isEnableRtpCheck() {
		return enableRtpCheck;
	}

	public void setEnableRtpCheck(boolean enableRtpCheck) {
		this.enableRtpCheck = enableRtpCheck;
	}

	public boolean isEnableHttpStreamerRequestCheck() {
		return enableHttpStreamerRequestCheck;
	}

	public void setEnableHttpStreamerRequestCheck(
			boolean enableHttpStreamerRequestCheck) {
		this.enableHttpStreamerRequestCheck = enableHttpStreamerRequestCheck;
	}

	public String getOnConnectAuthWebservice() {
		return onConnectAuthWebservice;
	}

	public void setOnConnectAuthWebservice(String onConnectAuthWebservice) {
		this.onConnectAuthWebservice = onConnectAuthWebservice;
	}

	public boolean isOnConnectAuthDefaultResult() {
		return onConnectAuthDefaultResult;
	}

	public void setOnConnectAuthDefaultResult(boolean onConnectAuthDefaultResult) {
		this.onConnectAuthDefaultResult = onConnectAuthDefaultResult;
	}

	public int getTicketCount() {
		return ticketCount;
	}

	public void setTicketCount(int ticketCount) {
		this.ticketCount = ticketCount;
	}

	public int getTicketTimeout() {
		return ticketTimeout;
	}

	public void setTicketTimeout(int ticketTimeout) {
		this.ticketTimeout = ticketTimeout;
	}

    public void setTokenInvalidateQuery(String tokenInvalidateQuery) {
        this.tokenInvalidateQuery = tokenInvalidateQuery;
    }

    public void setTokenResolverQuery(String tokenResolverQuery) {
        this.tokenResolverQuery = tokenResolverQuery;
    }

    public void setTokenResolverUrl(String tokenResolverUrl) {
        this.tokenResolverUrl = tokenResolverUrl;
    }

    public String getTokenResolverQuery() {
        return tokenResolverQuery;
    }

    public String getTokenResolverUrl() {
        return tokenResolverUrl;
    }

    public String getTokenInvalidateQuery() {
        return tokenInvalidateQuery;
    }

    public int getPpvGracePeriod() {
        return ppvGracePeriod;
    }

    public void setPpvGracePeriod(int ppvGracePeriod) {
        this.ppvGracePeriod = ppvGracePeriod;
    }

    public String getPpvInsertSql() {
        return ppvInsertSql;
    }

    public void setPpvInsertSql(String ppvInsertSql) {
        this.ppvInsertSql = ppvInsertSql;
    }

    public String getPpvUpdateSql() {
        return ppvUpdateSql;
    }

    public void setPpvUpdateSql(String ppvUpdateSql) {
        this.ppvUpdateSql = ppvUpdateSql;
    }

    public int getMonitorPeriodSec() {
        return monitorPeriodSec;
    }

    public void setMonitorPeriodSec(int monitorPeriodSec) {
        this.monitorPeriodSec = monitorPeriodSec;
    }

    public String getPpmUpdateSql() {
        return ppmUpdateSql;
    }

    public void setPpmUpdateSql(String ppmUpdateSql) {
        this.ppmUpdateSql = ppmUpdateSql;
    }

    public String getPpmInsertSql() {
        return ppmInsertSql;
    }

    public void setPpmInsertSql(String ppmInsertSql) {
        this.ppmInsertSql = ppmInsertSql;
    }

    public String getPpmDisconnectQuery() {
        return ppmDisconnectQuery;
    }

    public void setPpmDisconnectQuery(String ppmDisconnectQuery) {
        this.ppmDisconnectQuery = ppmDisconnectQuery;
    }

    public String getDuplicateCheckQuery() {
        return duplicateCheckQuery;
    }

    public void setDuplicateCheckQuery(String duplicateCheckQuery) {
        this.duplicateCheckQuery = duplicateCheckQuery;
    }

    public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setPpmUpdatePublish(boolean ppmUpdatePublish) {
		this.ppmUpdatePublish = ppmUpdatePublish;
	}

	public boolean isPpmUpdatePublish() {
		return ppmUpdatePublish;
	}

	public void setPublishEncoderFlagCheck(boolean publishEncoderFlagCheck) {
		this.publishEncoderFlagCheck = publishEncoderFlagCheck;
	}

	public boolean isPublishEncoderFlagCheck() {
		return publishEncoderFlagCheck;
	}

	public boolean isForceSecureTransport() {
		return forceSecureTransport;
	}

	public void setForceSecureTransport(boolean forceSecureTransport) {
		this.forceSecureTransport = forceSecureTransport;
	}

	public String getCheckModeStr() {
		return checkModeStr;
	}

	public void setCheckModeStr(String checkModeStr) {
		this.checkModeStr = checkModeStr;
	}

	public String getPublicModeCheckFile() {
		return publicModeCheckFile;
	}

	public void setPublicModeCheckFile(String publicModeCheckFile) {
		this.publicModeCheckFile = publicModeCheckFile;
	}

	public String getPublicModeCheckSql() {
		return publicModeCheckSql;
	}

	public void setPublicModeCheckSql(String publicModeCheckSql) {
		this.publicModeCheckSql = publicModeCheckSql;
	}
	
	
	/**
	 * The stored text is looked up lower-cased, so "File", "SQL" and "Constant" all match a CheckMode
	 * constant. A null checkModeStr throws NullPointerException, and text that matches no constant
	 * throws IllegalArgumentException. The field's default is null, so calling this before the mode
	 * has been set throws.
	 */
	public CheckMode getPublicCheckMode() {
		return CheckMode.valueOf(this.checkModeStr.toLowerCase());
	}

    /**
     * Stores the mode lower-cased, so "Token" and "TOKEN" both become "token". The getter's
     * valueOf then needs lower-case ConcurrencyCheckMode constant names. A null mode throws
     * NullPointerException here.
     */
    public void setConcurrencyCheckMode(String mode) {
        this.concurrencyCheckMode = mode.toLowerCase();
    }
    
    /**
     * valueOf throws IllegalArgumentException for any stored text that matches no constant. The
     * field default "username" is already lower case.
     */
    public ConcurrencyCheckMode getConcurrencyCheckMode() {
        return ConcurrencyCheckMode.valueOf(this.concurrencyCheckMode);
    }

	public void setPublishDisconnects(boolean publishDisconnects) {
		this.publishDisconnects = publishDisconnects;
	}

	public boolean isPublishDisconnects() {
		return this.publishDisconnects;
	}

	public boolean isBypassIpAllowedToPublish() {
		return bypassIpAllowedToPublish;
	}

	public void setBypassIpAllowedToPublish(boolean bypassIpAllowedToPublish) {
		this.bypassIpAllowedToPublish = bypassIpAllowedToPublish;
	}

	public boolean isBypassIpAllowedToPlay() {
		return bypassIpAllowedToPlay;
	}

	public void setBypassIpAllowedToPlay(boolean bypassIpAllowedToPlay) {
		this.bypassIpAllowedToPlay = bypassIpAllowedToPlay;
	}

	public void setServerLogicalName(String serverLogicalName) {
		this.serverLogicalName = serverLogicalName;
	}

	public String getServerLogicalName() {
		return this.serverLogicalName;
	}

 	public int getUiPort() {
		return uiPort;
	}

	public void setUiPort(int uiPort) {
		this.uiPort = uiPort;
	}

	public boolean isUiEnabled() {
		return uiEnabled;
	}

	public void setUiEnabled(boolean uiEnabled) {
		this.uiEnabled = uiEnabled;
	}

	public String getAuthorizationFailedVideoHttp() {
		return authorizationFailedVideoHttp;
	}

	public String getAuthorizationFailedVideoRtmp() {
		return authorizationFailedVideoRtmp;
	}

	public void setAuthorizationFailedVideoHttp(String authorizationFailedVideoHttp) {
		this.authorizationFailedVideoHttp = authorizationFailedVideoHttp;
	}

	public void setAuthorizationFailedVideoRtmp(String authorizationFailedVideoRtmp) {
		this.authorizationFailedVideoRtmp = authorizationFailedVideoRtmp;
	}
	
	public String getIpOverrideHttpHeader() {
		return ipOverrideHttpHeader;
	}

	public void setIpOverrideHttpHeader(String ipOverrideHttpHeader) {
		this.ipOverrideHttpHeader = ipOverrideHttpHeader;
	}

	public void setSwitchablePublicModeFiltering(boolean switchablePublicModeFiltering) {
		this.switchablePublicModeFiltering = switchablePublicModeFiltering;
	}

	public boolean isSwitchablePublicModeFiltering() {
		return switchablePublicModeFiltering;
	}

	public void setHttpStreamerRequestIgnoreToken(boolean httpStreamerRequestIgnoreToken) {
		this.httpStreamerRequestIgnoreToken = httpStreamerRequestIgnoreToken;
	}

	public int getPublicModeCheckPeriod() {
		return publicModeCheckPeriod;
	}

	public void setPublicModeCheckPeriod(int publicModeCheckPeriod) {
		this.publicModeCheckPeriod = publicModeCheckPeriod;
	}

	public boolean isHttpStreamerRequestIgnoreToken() {
		return httpStreamerRequestIgnoreToken;
	}

	public int getHttpRequestLimit() {
		return httpRequestLimit;
	}

	public void setHttpRequestLimitExceededSql(String httpRequestLimitExceededSql) {
		this.httpRequestLimitExceededSql = httpRequestLimitExceededSql;
	}

	public String getHttpRequestLimitExceededSql() {
		return httpRequestLimitExceededSql;
	}

	public int getHttpRequestLimitTimeWindow() {
		return httpRequestLimitTimeWindow;
	}

	public void setHttpRequestLimit(int httpRequestLimit) {
		this.httpRequestLimit = httpRequestLimit;
	}

	public void setHttpRequestLimitTimeWindow(int httpRequestLimitTimeWindow) {
		this.httpRequestLimitTimeWindow = httpRequestLimitTimeWindow;
	}

	public void setHttpRequestLimitDropSession(boolean httpRequestLimitDropSession) {
		this.httpRequestLimitDropSession = httpRequestLimitDropSession;
	}

	public boolean isHttpRequestLimitDropSession() {
		return httpRequestLimitDropSession;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public void setBasicAuthUsername(String basicAuthUsername) { this.basicAuthUsername = basicAuthUsername;}

	public String getBasicAuthUsername() { return basicAuthUsername;}

	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}

	public boolean isBasicAuth() {
		return basicAuth;
	}

	public String getBasicAuthPassword() { return basicAuthPassword; }

	/**
	 * Looks a setting up by its configKey rather than its field name and returns it as text: null
	 * for an unknown key, for a null field value, or when reading the field fails. When more than
	 * one field carries the same configKey, the first match in getDeclaredFields() order is
	 * returned.
	 */
	public String getConfigValue(String configKey) {
		// getDeclaredFields() includes the private fields. Reading them with field.get(this)
		// passes the access check because the caller is Configuration itself.
		Field[] declaredFields = Configuration.class.getDeclaredFields();
		for (Field field : declaredFields) {
			// Only the first @Config on a field is considered. Fields without it, such as
			// applicationName and applicationInstance, are never matched.
			Config[] declaredAnnotationsByType = field.getDeclaredAnnotationsByType(Config.class);
			if (declaredAnnotationsByType != null && declaredAnnotationsByType.length > 0) {
				Config config = declaredAnnotationsByType[0];
				if (config.configKey().equals(configKey)) {
					try {
						Object val = field.get(this);
						if (val == null) {
							return null;
						} else if (val instanceof List) {
							StringBuilder sb = new StringBuilder();
							for (Object o : (List)val) {
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append(String.valueOf(o));
							}
							return sb.toString();
						} else {
							// Primitives arrive boxed, so an int 60 gives "60" and a boolean gives
							// "true" or "false".
							return String.valueOf(val);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	public List getConfigKeys() {
		List returnValue = new LinkedList();

		Field[] declaredFields = Configuration.class.getDeclaredFields();

		for (Field field : declaredFields) {
			Config[] declaredAnnotationsByType = field.getDeclaredAnnotationsByType(Config.class);

			if (declaredAnnotationsByType != null && declaredAnnotationsByType.length > 0) {
				Config config = declaredAnnotationsByType[0];
				returnValue.add(config.configKey());
			}
		}

		return returnValue;
	}

	/**
	 * Returns the annotation's declared default, not the field's current value. A blank or
	 * whitespace-only default such as "" or " " is reported as null, while "0" and "false" are
	 * returned as they are. An unknown key also gives null.
	 */
	public String getDefaultValueAsString(String key) {
		Field[] declaredFields = Configuration.class.getDeclaredFields();
		for (Field field : declaredFields) {
			Config[] declaredAnnotationsByType = field.getDeclaredAnnotationsByType(Config.class);
			if (declaredAnnotationsByType != null && declaredAnnotationsByType.length > 0) {
				Config config = declaredAnnotationsByType[0];
				if (config.configKey().equals(key)) {
					String defaultValue = config.defaultValue();
					// The trim() check makes whitespace-only defaults count as "no default".
					if (defaultValue != null && defaultValue.trim().length() != 0) {
						return defaultValue;
					} else {
						return null;
					}
				}
			}
		}

		return null;

	}
}
