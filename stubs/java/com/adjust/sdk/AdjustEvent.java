package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's event, which Maven Central does not serve: only the members this
 * app calls.
 */
public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
