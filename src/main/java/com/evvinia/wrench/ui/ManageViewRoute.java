package com.evvinia.wrench.ui;

import com.evvinia.common.NotObfuscated;

import java.util.HashMap;
import java.util.Map;

import spark.ModelAndView;
import spark.Request;
import spark.Response;
import spark.TemplateViewRoute;

public class ManageViewRoute implements NotObfuscated, TemplateViewRoute {

    @Override
    public ModelAndView handle(Request request, Response response) {
        Map model = new HashMap();
        // When the session has no username this puts null, which HashMap accepts.
        model.put("username", request.session().attribute("username"));
        // The session list itself is loaded by the page from /wrench/manage/sessions.
        return new ModelAndView(model, "manage");
    }
}
