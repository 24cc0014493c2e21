/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.request;

/** A client command the server handles; previous is what the server does with it when a module hands it on. */
public class RequestFunction {

    private final Runnable previous;

    public RequestFunction(Runnable previous) {
        this.previous = previous;
    }

    public void invokePrevious() {
        previous.run();
    }
}
