/*
 * Binds a helper to a single activity, held in a final field for the helper's whole life.
 */
package app.ui;

import android.app.Activity;

/**
 * Made for an activity once its content view is set; holds that activity.
 */
public class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
