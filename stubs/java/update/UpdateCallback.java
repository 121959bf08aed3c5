/*
 * Called by AppUpdateChecker.start() before it returns.
 */
package update;

/**
 * Stand-in for the outside update checker's callback (see AppUpdateChecker): told the outcome of
 * an update check, -1 when the user asked for the newer version, which the caller then opens in
 * the store. No store listing can be read here, so a check finds no newer version and it gets 0.
 */
public interface UpdateCallback {
    void onResult(byte error);
}
