package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

/**
 * One setting on the settings page, built by MainViewRoute from a @Config annotation.
 */
public class ConfigItem implements NotObfuscated {

    private String label;
    /**
     * HTML, shown unescaped by the view.
     */
    private String description;
    /**
     * One of the WidgetType HTML input types: text, number, checkbox or select.
     */
    private String inputType;
    /**
     * The config key with '.' replaced by '_', the key of the setting in the GET /wrench/config
     * map.
     */
    private String ngModel;
    /**
     * Only set for select inputs.
     */
    private String[] options;
    /**
     * A JavaScript expression over showAllOptions and v(dottedKey) that tells whether the item
     * is shown.
     */
    private String visibleExpression;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Set only HTML fit to be rendered as it is, since the view does not escape it.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getInputType() {
        return inputType;
    }

    /**
     * Any string is stored; nothing here checks it against WidgetType.
     */
    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getNgModel() {
        return ngModel;
    }

    /**
     * The key is expected already in '_' form; no replacement happens here.
     */
    public void setNgModel(String ngModel) {
        this.ngModel = ngModel;
    }

    public String[] getOptions() {
        return options;
    }

    /**
     * Stores the array itself, so later changes to it change this item.
     */
    public void setOptions(String[] options) {
        this.options = options;
    }

    public String getVisibleExpression() {
        return visibleExpression;
    }

    /**
     * The page evaluates the expression as given; this class does not check it.
     */
    public void setVisibleExpression(String visibleExpression) {
        this.visibleExpression = visibleExpression;
    }
}
