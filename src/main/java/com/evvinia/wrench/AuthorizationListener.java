package com.evvinia.wrench;

import com.evvinia.domain.ClientConnection;
import com.evvinia.wrench.publish.StreamEvent;

public interface AuthorizationListener {
    /**
     * Decides whether a connection is allowed; true means authorized.
     */
    boolean onConnectWebserviceAuthorization(String username, String streamName, String token, String ip,
                                             StreamEvent event, String clientId, ClientConnection connectionPossiblyLost);
}
