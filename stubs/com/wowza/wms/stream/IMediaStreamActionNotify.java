/* Stand-in for the media server API (the server cannot be had here): only the members the module and the example host call. */
package com.wowza.wms.stream;

public interface IMediaStreamActionNotify {
    void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
    void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
    void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
    /** isPause false is a resume. */
    void onPause(IMediaStream stream, boolean isPause, double location);
    void onSeek(IMediaStream stream, double location);
    void onStop(IMediaStream stream);
}
