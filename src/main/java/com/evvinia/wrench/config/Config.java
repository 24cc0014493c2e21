package com.evvinia.wrench.config;

import com.evvinia.wrench.ui.ConfigGroups;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required because MainViewRoute reads this annotation by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {
    public String configKey();
    public String label();
    public String since() default "";
    public String example() default "";
    public WidgetType widgetType();
    public String help() default "";
    public String defaultValue() default "";
    public ConfigGroups group();
    public String options() default "";
    /**
     * This expression is appended after "showAllOptions ||" in the UI.
     */
    public String visibleExpr() default "";
}
