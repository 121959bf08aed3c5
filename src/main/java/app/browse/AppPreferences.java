/*
 * Holds the preference keys for the launch flag and the preferences file name.
 */
package app.browse;

public final class AppPreferences {
    public static String PREF_INITIAL_LAUNCH = "PREF_INITIAL_LAUNCH";
    public static String PREFS_NAME = "APP_PREFS";
}
