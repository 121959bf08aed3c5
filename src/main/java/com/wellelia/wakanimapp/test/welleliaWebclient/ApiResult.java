/*
 * Holds one request's outcome: a primary status, message and body fixed at construction, plus
 * header flags and an optional extra message added afterwards. Callers read it through getStatus
 * and getMessage, which let the later additions override the primary values without changing them,
 * so the order of addFlag and setExtraMessage calls makes no difference.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import java.util.EnumSet;

/**
 * Result of one request task. The primary status comes from the HTTP status; flags read from the
 * response headers are added on top and take precedence in getStatus, because callers test the
 * single status they receive (a geo-restricted reply must reach them as NETWORK_IS_GEORESTRICTED
 * even when its HTTP status was 200).
 */
class ApiResult {
    private final WelleliaWebClient.ResponseStatus status;
    private final String message;
    private final String body;
    /**
     * An EnumSet, so adding the same flag twice has no effect; flags other than the three checked
     * in getStatus are kept but never change its result.
     */
    private final EnumSet<WelleliaWebClient.ResponseStatus> flags = EnumSet.noneOf(WelleliaWebClient.ResponseStatus.class);
    private String extraMessage;

    ApiResult(WelleliaWebClient.ResponseStatus status, String message, String body) {
        this.status = status;
        this.message = message;
        this.body = body;
    }

    void addFlag(WelleliaWebClient.ResponseStatus flag) {
        flags.add(flag);
    }

    void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

    /**
     * Order of precedence: geo restriction, then restricted sharing, then subscription exception,
     * then the primary status.
     */
    WelleliaWebClient.ResponseStatus getStatus() {
        if (flags.contains(WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED)) {
            return WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED;
        }
        if (flags.contains(WelleliaWebClient.ResponseStatus.NETWORK_IS_RESTRICTINGSHARING)) {
            return WelleliaWebClient.ResponseStatus.NETWORK_IS_RESTRICTINGSHARING;
        }
        if (flags.contains(WelleliaWebClient.ResponseStatus.SUBSCRIPTION_EXCEPTION)) {
            return WelleliaWebClient.ResponseStatus.SUBSCRIPTION_EXCEPTION;
        }
        // With none of the three flags set, the status given at construction comes back unchanged,
        // even when other flags were added.
        return status;
    }

    /**
     * The extra message (the subscription-exception text) replaces the primary one when set.
     */
    String getMessage() {
        // Only null, the default, falls back to the primary message; an empty extra message still
        // replaces it.
        return extraMessage != null ? extraMessage : message;
    }

    String getBody() {
        return body;
    }
}
