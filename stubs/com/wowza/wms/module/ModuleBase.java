/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.module;

import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.request.RequestFunction;

public class ModuleBase {

    public static WMSLogger getLogger() {
        return WMSLoggerFactory.getLogger(ModuleBase.class);
    }

    public static String getParamString(AMFDataList params, int index) {
        return params.getString(index);
    }

    /** Hands the command back to the server. */
    public void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
        function.invokePrevious();
    }

    public void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params) {
        function.invokePrevious();
    }
}
