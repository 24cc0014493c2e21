package com.evvinia.wrench.ui;

import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import spark.FilterImpl;
import spark.Request;
import spark.Response;
import spark.Session;
import spark.Spark;

public class BasicAuthFilter extends FilterImpl {
    private static final String AUTH_SCHEME = "Basic";
    private static final int CREDENTIAL_PART_COUNT = 2;
    private static final String ALL_PATHS = "*";

    private List credentials;

    public BasicAuthFilter(List credentials) {
        // The default constructor filters every path.
        this("+/*paths", credentials);
    }

    public BasicAuthFilter(final String path, List credentials) {
        super(path, ALL_PATHS);
        this.credentials = credentials;
    }

    @Override
    public void handle(final Request request, final Response response) {
        final String authHeader = request.headers("Authorization");

        // A missing header yields null here; substringAfter returns null for null input.
        final String encodedDetails = StringUtils.substringAfter(authHeader, AUTH_SCHEME);

        Session session = request.session(false);

        // A logged-in session skips Basic auth entirely.
        if (session != null && session.attribute("username") != null) {
            return;
        }

        // The login and logout routes must stay reachable without credentials.
        if (request.pathInfo().equals("/wrench/login") || request.pathInfo().equals("/wrench/logout")) {
            return;
        }

        final String[] userParts = splitCredentials(encodedDetails);
        if (isUnauthorized(userParts)) {
            response.header("WWW-Authenticate", AUTH_SCHEME);
            Spark.halt(401);
        } else {
            // Credentials that passed are stored in the session, so later requests skip the header
            // check.
            if (userParts != null && userParts.length == CREDENTIAL_PART_COUNT) {
                request.session(true).attribute("username", userParts[0]); // Login user
            }
        }
    }

    private String[] splitCredentials(String encodedDetails) {
        final String decodedDetails = encodedDetails != null ? this.decodeBase64(encodedDetails) : null;
        // StringUtils.split drops empty parts, so "user:" yields one part and is rejected. A
        // password containing ':' splits into more than two parts and is also rejected.
        return StringUtils.split(decodedDetails, ":");
    }

    private String decodeBase64(String base64) {
        // The decoded bytes use the platform default charset.
        return new String(Base64.getDecoder().decode(base64.trim()));
    }

    private boolean isUnauthorized(String[] userParts) {
        return !hasValidCredentials(userParts);
    }

    private boolean hasValidCredentials(String[] userParts) {
        if (userParts != null && userParts.length == CREDENTIAL_PART_COUNT) {
            String username = userParts[0];
            String password = userParts[1];
            Credentials requestCredentials = new Credentials(username, password);
            return credentials.contains(requestCredentials);
        } else {
            return false;
        }
    }

}
