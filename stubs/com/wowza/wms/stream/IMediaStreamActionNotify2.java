/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.stream;

/** A stream listener that also hears raw pauses. */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify {
    /** isPause false is a resume. */
    void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
