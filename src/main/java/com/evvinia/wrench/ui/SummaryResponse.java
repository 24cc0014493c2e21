package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

/**
 * This is a plain data holder for the UI summary response.
 */
public class SummaryResponse implements NotObfuscated {
    private String applicationName;
    private String applicationInstanceName;
    private String wrenchVersion;
    private String jvmVersion;

    /**
     * The arguments are stored as given and can be changed through the setters.
     */
    public SummaryResponse(String applicationName, String applicationInstanceName, String wrenchVersion, String jvmVersion) {

        this.applicationName = applicationName;
        this.applicationInstanceName = applicationInstanceName;
        this.wrenchVersion = wrenchVersion;
        this.jvmVersion = jvmVersion;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationInstanceName() {
        return applicationInstanceName;
    }

    public void setApplicationInstanceName(String applicationInstanceName) {
        this.applicationInstanceName = applicationInstanceName;
    }

    public String getWrenchVersion() {
        return wrenchVersion;
    }

    public void setWrenchVersion(String wrenchVersion) {
        this.wrenchVersion = wrenchVersion;
    }

    public String getJvmVersion() {
        return jvmVersion;
    }

    public void setJvmVersion(String jvmVersion) {
        this.jvmVersion = jvmVersion;
    }
}
