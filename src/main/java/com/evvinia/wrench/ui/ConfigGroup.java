package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the settings page: a ConfigGroups value with the settings that belong to it.
 */
public class ConfigGroup implements NotObfuscated {

    private String icon;
    private String name;
    private String id;
    /**
     * This is a raw list, so nothing checks element types here; addItem only ever adds ConfigItem.
     */
    private List items = new ArrayList();

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The items in the order they were added.
     */
    public List getItems() {
        // Returns the list itself, not a copy, so changes made through it change this group.
        return items;
    }

    public void addItem(ConfigItem item) {
        items.add(item);
    }
}
