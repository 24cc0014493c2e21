package com.evvinia.wrench.ui;

import com.google.gson.Gson;
import com.evvinia.common.HasApplication;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import spark.Request;
import spark.Response;
import spark.Route;

public class LoginRoute implements NotObfuscated, Route {

    private final HasApplication hasApplication;
    private final WMSLogger logger;

    public LoginRoute(HasApplication hasApplication, WMSLogger logger) {
        this.hasApplication = hasApplication;
        this.logger = logger;
    }

    @Override
    public Object handle(Request request, Response response) {
        final String body = request.body();
        Gson gson = new Gson();
        // A missing or empty body gives a null map, which then throws on get.
        Map map = gson.fromJson(body, Map.class);

        // String.valueOf turns an absent field into the literal "null".
        final String username = String.valueOf(map.get("username"));
        final String password = String.valueOf(map.get("password"));

        // The password file is re-read on every login attempt. The check matches against
        // Credentials equality.
        if (parseUsersAndPasswordsFromWowzaConfig().contains(new Credentials(username, password))) {
            request.session(true).attribute("username", username); // Login user
            logger.info("User " + username + " logged in on the UI");
            return "OK";
        } else {
            logger.info("Could not log in user " + username + " on the UI");
            response.status(403);
            return "{ 'errorMessage': 'Invalid username or password' }";
        }

    }

    private List parseUsersAndPasswordsFromWowzaConfig() {
        String configPath = hasApplication.getApplication().getConfigPath();
        logger.info("Config path is " + configPath);
        // admin.password is looked up two directories above the application's config path.
        Path path = Paths.get(configPath, "..", "..", "admin.password");
        path = path.normalize();
        File file = path.toFile();

        logger.info("Trying to read from file " + file.getAbsolutePath());

        if ( file.exists() && file.canRead()) {
            try {
                // Lines beginning with # (after trimming) are comments. Each other line is parsed
                // by Credentials.
                return Files.readAllLines(path).stream()
                        .filter(line -> !line.trim().startsWith("#"))
                        .map(Credentials::new)
                        .collect(Collectors.toList());
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                return new ArrayList();
            }
        } else {
            logger.error("admin.password file not found or not readable at " + file.getAbsolutePath());
            // A missing file throws, while a read error only yields an empty list, which rejects
            // every login.
            throw new RuntimeException("admin.password file not found or not readable at " + file.getAbsolutePath());
        }
    }
}
