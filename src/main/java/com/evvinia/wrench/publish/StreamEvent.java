package com.evvinia.wrench.publish;

import com.evvinia.common.NotObfuscated;

/**
 * The constant names are used as strings in published JSON, so renaming one changes the output.
 */
public enum StreamEvent implements NotObfuscated {
    Publish,
    Unpublish,
    Pause,
    Start,
    Play,
    Stop,
    PauseRaw,
    Disconnect,
    LimitExceed,
    AuthorizationRepeated
}
