package com.evvinia.common;

/**
 * Marks the classes whose names and members stay readable in the released jar: they are read by
 * reflection, serialized to JSON or named by the server.
 */
public interface NotObfuscated {
}
