/*
 * Result of a PIN pairing request, read as plain fields; state is kept as a number rather than as
 * the enum.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.Date;

/**
 * PIN pairing of the device. The PIN code is shown to the user until expireAtUtc; token identifies
 * the request when polling, and authToken is given once the PIN is activated. state holds the
 * ordinal of a PinValidationState.
 */
public class DevicePinValidation {

    /**
     * Ordinals follow declaration order, Pending 0, Activated 1, Expired 2, so reordering these
     * constants changes how a stored state reads.
     */
    public enum PinValidationState {
        Pending,
        Activated,
        Expired
    }

    private String code;
    private Date expireAtUtc;
    private String token;
    private String authToken;
    private Integer state;

    public String getCode() {
        return code;
    }

    public Date getExpireAtUtc() {
        return expireAtUtc;
    }

    public String getToken() {
        return token;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
