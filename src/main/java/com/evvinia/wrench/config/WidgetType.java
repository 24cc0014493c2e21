package com.evvinia.wrench.config;

import com.evvinia.common.NotObfuscated;

import java.util.List;

public enum WidgetType implements NotObfuscated {

    /**
     * Each constant carries the HTML input type value sent to the UI.
     */
    TEXTBOX("text"),
    NUMERIC("number"),
    CHECKBOX("checkbox"),
    SELECT("select");

    private String htmlInputType;
    /**
     * This field lives on the enum constant, so setOptions on a constant is shared by every user
     * of that constant.
     */
    private List options;

    WidgetType(String htmlInputType) {
        this.htmlInputType = htmlInputType;
    }

    public String getHtmlInputType() {
        return htmlInputType;
    }

    public void setOptions(List options) {
        this.options = options;
    }

    public List getOptions() {
        return options;
    }
}
