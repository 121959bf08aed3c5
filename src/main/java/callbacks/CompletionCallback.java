/*
 * Single-method listener taking no result; completion is the only thing it reports.
 */
package callbacks;

/**
 * Told once a loading step has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
