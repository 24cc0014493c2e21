package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

public enum ConfigGroups implements NotObfuscated {
    Database_Settings("fa-database"),
    Token_Settings("fa-plus"),
    Token_Checking("fa-cutlery"),
    Lifecycle_Hooks("fa-recycle"),
    Switchable_Public_Mode("fa-star-half-o"),
    Pay_Per_View_or_Minute("fa-money"),
    Miscellaneous("fa-sliders");

    private String icon;

    ConfigGroups(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public String getDisplayName() {
        // Database_Settings is shown as "Database Settings".
        return this.name().replace('_', ' ');
    }

    /**
     * Database_Settings gives the id "databasesettings".
     */
    public String getId() {
        return this.name().replace("_", "").toLowerCase();
    }

}
