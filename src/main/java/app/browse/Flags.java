package app.browse;

/**
 * Build switches. Each is a fixed value; the code paths they turn off stay in place.
 */
public final class Flags {

    public final static Boolean REGISTRATION_ALLOWED = true;
    public final static Boolean FIREBASE_ANALYTICS_ENABLED = true;
    public final static Boolean GOOGLE_ANALYTICS_ENABLED = true;
    public final static Boolean AMAZON_BUILD = false;
    public final static Boolean DONT_REPORT_CRASHES = false;
    public final static Boolean DISABLE_CRASH_REPORTING = false;
    public final static Boolean USE_HARDCODED_SWZ_OVERRIDE = false;
    public final static Boolean FREEZE_RECOMMENDATIONS = false;
    public final static Boolean isDebug = false;

}
