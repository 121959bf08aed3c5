/*
 * Pairs a RegisterResult with the server's message array. Only status has a setter; nothing shown
 * here assigns messages, so it stays null unless it is filled at field level.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Answer to a minimal registration: its status and, on failure, the server's messages.
 */
public class RegisterMinimalResult {

    private RegisterResult status;
    private String[] messages;

    public RegisterMinimalResult() {

    }

    public RegisterResult getStatus() {
        return status;
    }

    public void setStatus(RegisterResult status) {
        this.status = status;
    }

    public String[] getMessages() {
        return messages;
    }
}
