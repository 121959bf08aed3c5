/*
 * No-argument action that a confirm step runs for the chosen answer.
 */
package app.browse;

public interface ActionCallback {
    void run();
}
