package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;
import com.evvinia.domain.Configuration;
import com.evvinia.wrench.config.Config;
import com.evvinia.wrench.config.WidgetType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.TemplateViewRoute;

public class MainViewRoute implements NotObfuscated, TemplateViewRoute {

    @Override
    public ModelAndView handle(Request request, Response response) {
        Map model = new HashMap();
        model.put("configGroups", buildConfigTree());
        model.put("username", request.session().attribute("username"));
        return new ModelAndView(model, "main");
    }

    private List buildConfigTree() {

        List configGroups = new ArrayList();
        Map groups = new HashMap();

        // Every group gets an entry, even one with no items, in enum declaration order.
        for (ConfigGroups group : ConfigGroups.values()) {
            ConfigGroup configGroup = new ConfigGroup();
            configGroups.add(configGroup);
            configGroup.setIcon(group.getIcon());
            configGroup.setName(group.getDisplayName());
            configGroup.setId(group.getId());
            groups.put(group, configGroup);
        }
        // The order of getDeclaredFields is not specified, so item order within a group is not
        // guaranteed.
        Field[] fields = Configuration.class.getDeclaredFields();
        for (Field f : fields) {
            Config[] annotationsByType = f.getDeclaredAnnotationsByType(Config.class);
            if (annotationsByType != null && annotationsByType.length > 0) {
                Config configAnnotation = annotationsByType[0];
                ConfigItem configItem = new ConfigItem();
                configItem.setLabel(configAnnotation.configKey());
                configItem.setDescription(InlineCodeFormatter.formatInlineCode(configAnnotation.help()));
                configItem.setInputType(configAnnotation.widgetType().getHtmlInputType());
                // Dots are replaced with underscores so the key works as a UI model name, for
                // example "wrench.a.b" becomes "wrench_a_b".
                configItem.setNgModel(configAnnotation.configKey().replace('.', '_'));
                if (configAnnotation.widgetType() == WidgetType.SELECT) {
                    configItem.setOptions(configAnnotation.options().split(","));
                }
                if (!"".equals(configAnnotation.visibleExpr())) {
                    // With showAllOptions set, every item is visible regardless of its own
                    // expression.
                    configItem.setVisibleExpression("showAllOptions || " + configAnnotation.visibleExpr());
                } else {
                    configItem.setVisibleExpression("true");
                }

                // Every ConfigGroups value was put in the map above, so this lookup is never null.
                ConfigGroup configGroup = (ConfigGroup) groups.get(configAnnotation.group());
                configGroup.addItem(configItem);
            }

        }
        return configGroups;
    }
}
