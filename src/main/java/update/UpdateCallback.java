package update;

/**
 * Told the outcome of an update check: -1 when the user asked for the newer version, which the
 * caller then opens in the store.
 */
public interface UpdateCallback {
    void onResult(byte error);
}
