package com.evvinia.service.impl;

import com.evvinia.domain.Configuration;
import com.evvinia.domain.UserToken;
import com.evvinia.service.TokenResolver;
import com.wowza.wms.logging.WMSLogger;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * Resolves a token with the query of wrench.token.resolver.sql, then runs the query of
 * wrench.token.invalidate.sql when one is set.
 */
public class SqlTokenResolver implements TokenResolver {

	private final NamedParameterJdbcTemplate jdbcTemplate;
	private final Configuration config;
	private final WMSLogger logger;

	public SqlTokenResolver(NamedParameterJdbcTemplate jdbcTemplate, Configuration config, WMSLogger logger) {
		this.jdbcTemplate = jdbcTemplate;
		this.config = config;
		this.logger = logger;
	}

	/**
	 * Reads the first row returned for :hashedtoken (:token and :ip are bound too). A missing row,
	 * a missing username or any database error gives null.
	 */
	@Override
	public UserToken resolveToken(String hashedToken, String rawToken, String ip) {
		try {
			// The query may use any of the three names. Names it does not use are ignored.
			Map params = new HashMap();
			params.put("hashedtoken", hashedToken);
			params.put("token", rawToken);
			params.put("ip", ip);

			List<Map<String, Object>> rows = jdbcTemplate.queryForList(config.getTokenResolverQuery(), params);
			if (rows.isEmpty()) {
				logger.info("Token resolver query returned no row for hashed token " + hashedToken + ", the token does not resolve to any user");
				return null;
			}
			if (rows.size() > 1) {
				// Unless the query has an ORDER BY, which row comes first is up to the database.
				logVerbose("Token resolver query returned " + rows.size() + " rows for hashed token " + hashedToken + ", using the first one");
			}

			Map<String, Object> row = rows.get(0);
			Object username = column(row, "username");
			if (username == null) {
				logger.error("Token resolver query returned no value in the mandatory column 'username' for hashed token " + hashedToken);
				return null;
			}

			Object userIp = column(row, "ip");
			UserToken user = new UserToken(String.valueOf(username), userIp == null ? null : String.valueOf(userIp), toUnixSeconds(column(row, "timestamp")),
					hashedToken, rawToken, toBoolean(column(row, "encoder")));
			// A missing or null column gives 0, meaning no limit.
			user.setBitrateLimit(toInt(column(row, "bitratelimit")));
			logVerbose("Token resolved to " + user);

			// This runs only after a user was found, so a token that resolves to no user is never
			// invalidated. Once invalidated, resolving the same token again may find no row.
			if (StringUtils.hasLength(config.getTokenInvalidateQuery())) {
				Map invalidateParams = new HashMap();
				invalidateParams.put("hashedtoken", hashedToken);
				invalidateParams.put("username", user.getUsername());
				// If this update fails, the already resolved user is lost: the catch below returns
				// null.
				int updated = jdbcTemplate.update(config.getTokenInvalidateQuery(), invalidateParams);
				logVerbose("Token invalidate query executed for user " + user.getUsername() + ", the query affected " + updated + " rows");
			}

			return user;
		} catch (Exception e) {
			logger.error("Error resolving token " + hashedToken + " with SQL: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The value of a column looked up case-insensitively, null when the row has no such column.
	 */
	private static Object column(Map<String, Object> row, String name) {
		// The exact name is tried first. The scan covers drivers that report column names in
		// another case. If two columns differ only in case, the first in the row's iteration order
		// wins.
		if (row.containsKey(name)) {
			return row.get(name);
		}
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * A number is taken as Unix seconds; a date or time value is converted to Unix seconds in the
	 * timezone of the JVM.
	 */
	private Long toUnixSeconds(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// java.sql.Timestamp and java.sql.Date are Dates that the driver built in the JVM timezone
		if (value instanceof Date) {
			// Dividing milliseconds by 1000 drops the fraction, so 1700000000999 ms gives
			// 1700000000.
			return ((Date) value).getTime() / 1000;
		}
		if (value instanceof LocalDateTime) {
			// For a local time that occurs twice at a clock change, atZone picks the earlier
			// offset. A time that falls in a gap is moved forward.
			return ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toEpochSecond();
		}
		logger.error("Could not convert the timestamp column value '" + value + "' to a Unix timestamp");
		return null;
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// For numeric flag columns, any non-zero value is true, for example 1 or -1.
			return ((Number) value).intValue() != 0;
		}
		return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
	}

	private int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			// Text like "2500000.0" is accepted and truncated to 2500000. Values beyond the int
			// range saturate at Integer.MAX_VALUE, unlike Number.intValue above.
			return (int) Double.parseDouble(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			logger.error("Could not convert the bitratelimit column value '" + value + "' to a number");
			return 0;
		}
	}

	private void logVerbose(String message) {
		if (config.isVerbose()) {
			logger.info(message);
		}
	}
}
