/*
 * Constants only. The strings are the names stored on the device, so changing one makes values
 * saved earlier unreadable under the new name.
 */
package app.settings;

/**
 * Shared preference names. The player settings screen writes the skip-buttons setting and the
 * player reads it, both under these names.
 */
public class PrefKeys {
    public static final String PREFS_NAME = "player_settings";
    /**
     * Whether the player shows the buttons that skip an intro or an ending. A missing key counts as
     * true.
     */
    public static final String SHOW_SKIP_BUTTONS = "show_skip_buttons";
}
