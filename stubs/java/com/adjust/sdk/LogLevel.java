package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's log levels, which Maven Central does not serve: the level this app
 * sets and the default.
 */
public enum LogLevel {
    /**
     * Only these two of the public SDK's levels exist.
     */
    INFO,
    SUPRESS
}
