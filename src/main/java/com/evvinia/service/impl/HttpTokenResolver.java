package com.evvinia.service.impl;

import com.evvinia.domain.Configuration;
import com.evvinia.domain.UserToken;
import com.evvinia.service.TokenResolver;
import com.google.gson.Gson;
import com.wowza.wms.logging.WMSLogger;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import us.monoid.json.JSONObject;
import us.monoid.web.Content;
import us.monoid.web.JSONResource;
import us.monoid.web.Resty;

/**
 * Resolves a token by POSTing {"applicationName", "applicationInstance", "token"} to the URL of
 * wrench.token.resolver.url. An HTTP 200 answer names the user in "username" and may carry
 * "timestamp" (Unix seconds), "encoder", "ip" and "bitratelimit".
 */
public class HttpTokenResolver implements TokenResolver {

	private final WMSLogger logger;
	private final Configuration config;

	public HttpTokenResolver(WMSLogger logger, Configuration config) {
		this.logger = logger;
		this.config = config;
	}

	/**
	 * @return the user, or null when the answer is not HTTP 200, has no username or cannot be read
	 */
	@Override
	public UserToken resolveToken(String hashedToken, String rawToken, String ip) {
		// A LinkedHashMap keeps the JSON fields in the order they are put.
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("applicationName", config.getApplicationName());
		request.put("applicationInstance", config.getApplicationInstance());
		// The raw token is sent, not hashedToken, so the service sees what the client sent.
		request.put("token", rawToken);
		String json = new Gson().toJson(request);

		try {
			JSONResource response = new Resty().json(config.getTokenResolverUrl(), new Content("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)));
			// Any status but 200 means no user, including other 2xx answers.
			if (!response.status(200)) {
				logger.error("Message " + json + " POSTed to token resolver webservice, but received HTTP " + response.http().getResponseCode() + ", the token does not resolve to any user");
				return null;
			}

			JSONObject answer = response.object();
			Object username = value(answer, "username");
			// Absent and JSON null both count as missing. Any other value, including a number,
			// becomes its text.
			if (username == null) {
				logger.error("Token resolver webservice answered " + answer + " without the mandatory field 'username'");
				return null;
			}

			Object userIp = value(answer, "ip");
			UserToken user = new UserToken(String.valueOf(username), userIp == null ? null : String.valueOf(userIp), toLong(value(answer, "timestamp")), hashedToken,
					rawToken, toBoolean(value(answer, "encoder")));
			// A missing or unreadable bitratelimit leaves the limit at 0. intValue keeps only the
			// low 32 bits of a larger value.
			Long bitrateLimit = toLong(value(answer, "bitratelimit"));
			if (bitrateLimit != null) {
				user.setBitrateLimit(bitrateLimit.intValue());
			}
			if (config.isVerbose()) {
				logger.info("Token resolver webservice resolved the token to " + user);
			}
			return user;
		} catch (Exception e) {
			logger.error("Error resolving token with webservice " + config.getTokenResolverUrl() + ", message " + json + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The field's value, null when it is absent or JSON null.
	 */
	private static Object value(JSONObject answer, String name) {
		Object value = answer.opt(name);
		return value == null || JSONObject.NULL.equals(value) ? null : value;
	}

	private Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Numeric text is parsed as a double and truncated, so "1700000000.7" gives
			// 1700000000.
			return (long) Double.parseDouble(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			logger.error("Could not read the number '" + value + "' of the token resolver webservice's answer");
			return null;
		}
	}

	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Only "true" in any case counts as true. "1", "yes", a JSON 1 and a missing field are all
		// false.
		return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
	}
}
