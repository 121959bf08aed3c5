/*
 * Routes app analytics events to two sinks. Each public method builds a Firebase Bundle and logs
 * it through the application's static firebaseAnalytics, then builds a Tracker hit with
 * HitBuilders and sends it through the Tracker that app returns. The methods share two pieces of
 * static state: the application reference from setApplication, and the user id written by
 * setUserId and clearUserId, which every Tracker hit carries under the userId field. Call
 * setApplication before logging with the Tracker flag on, and call setUserId before logging so
 * that hits carry that id. No method catches failures from either sink.
 */
package app.dialogs;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;

import app.browse.Flags;

/**
 * Sends each event to Firebase when FIREBASE_ANALYTICS_ENABLED is set and to the app Tracker when
 * GOOGLE_ANALYTICS_ENABLED is set; the two checks are independent.
 */
public class Analytics {

    /**
     * Set by setApplication. Every GOOGLE_ANALYTICS_ENABLED path dereferences it, so logging through that
     * path before it is set throws NullPointerException.
     */
    private static WelleliaAndroidApplication app;
    /**
     * Custom field name under which every Tracker hit records userIdValue; Firebase gets the id
     * through setUserId instead.
     */
    private static String userIdKey = "userId";
    /**
     * Current user id sent with each Tracker hit. It starts empty, setUserId replaces it and
     * clearUserId resets it, so hits sent before setUserId carry the empty value.
     */
    private static String userIdValue = "";

    // response codes that are not reported as API errors
    private static int ignoredResponseCodes[] = {501, 304, 401, 200};

    /**
     * Labels used only as the Tracker hit category: Networking for API errors and Action for every
     * other hit sent as an event.
     */
    private static enum EventType {
        Action("action"),
        Networking("networking");

        private String label;

        private EventType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each label serves as both the Firebase event name and the Tracker action, so both sinks
     * share one name per event. The view methods and the Firebase search event use string literals
     * instead.
     */
    private static enum EventName {
        SignIn("tapped_sign_in"),
        SignUp("sign_up"),
        Login("login"),
        ApiError("api_error"),
        Navigation("navigation"),
        Search("search"),
        SubscribeBtnClick("subscribe_btn_click");


        private String label;

        private EventName(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }


    /**
     * Records a failed API response with its code and the caller's value text. The code is checked
     * against ignoredResponseCodes by linear scan: 404 matches nothing and is sent to both sinks,
     * while 304 matches and the method returns before either sink is reached.
     */
    public static void reportApiError(int responseCode, String value) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {

            boolean ignore = false;

            for (int code : ignoredResponseCodes) {
                if (responseCode == code) {

                    ignore = true;
                    break;

                }

            }

            // This return leaves the whole method, so an ignored code also skips the Tracker hit
            // below. With FIREBASE_ANALYTICS_ENABLED off, no code is ignored.
            if (ignore) {
                return;
            }


            // Firebase keeps the code as an int, while the Tracker hit below stores it as its
            // decimal string, e.g. 503 as "503", because custom hit fields take strings.
            Bundle bundle = new Bundle();
            bundle.putInt("response_code", responseCode);
            bundle.putString("value", value);

            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventName.ApiError.getLabel(), bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {
            Tracker tracker = app.getTracker();
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .set("response_code", Integer.toString(responseCode))
                            .set("value", value)
                            .setCategory(EventType.Networking.getLabel())
                            .setAction(EventName.ApiError.getLabel())
                            .build());

        }

    }

    /**
     * Logs a failed login as the shared login event with value false. logLoginSucceeded sends the
     * same event with true, so that value is the only thing that tells the two outcomes apart.
     */
    public static void logLoginFailed() {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("value", false);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventName.Login.getLabel(), bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {
            Tracker tracker = app.getTracker();
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .set("value", Boolean.toString(false))
                            .setCategory(EventType.Action.getLabel())
                            .setAction(EventName.Login.getLabel())
                            .build());

        }
    }

    public static void logLoginSucceeded() {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("value", true);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventName.Login.getLabel(), bundle);
        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {

            Tracker tracker = app.getTracker();
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .set("value", Boolean.toString(true))
                            .setCategory(EventType.Action.getLabel())
                            .setAction(EventName.Login.getLabel())
                            .build());
        }
    }

    /**
     * Logs a move to the given destination. Firebase gets it as a parameter, while the Tracker
     * gets it only as the screen name and not as a field on the hit.
     */
    public static void logNavigation(String destination) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {
            Bundle bundle = new Bundle();
            bundle.putString("destination", destination);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventName.Navigation.getLabel(), bundle);
        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {

            Tracker tracker = app.getTracker();
            // The library keeps this screen name on the Tracker and attaches it to this hit and to
            // later hits sent through the same Tracker, until the next setScreenName replaces it.
            tracker.setScreenName(destination);
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .setCategory(EventType.Action.getLabel())
                            .setAction(EventName.Navigation.getLabel())
                            .build());
        }
    }

    /**
     * Logs an episode view. Firebase gets the generic view_item event with item_category
     * "episode", which separates it from catalog views. The Tracker sends a screen view under the
     * fixed screen name "episode" with no category or action.
     */
    public static void logEpisodeView(int id, String title, int seasonId, String seasonTitle, int showId, String showTitle) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {


            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", title);
            bundle.putInt("season_id", seasonId);
            bundle.putString("season_name", seasonTitle);
            bundle.putInt("show_id", showId);
            bundle.putString("show_name", showTitle);
            bundle.putString("item_category", "episode");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {
            Tracker tracker = app.getTracker();
            tracker.setScreenName("episode");
            // The Tracker side sends ids as decimal strings, e.g. 42 as "42".
            tracker.send(
                    new HitBuilders.ScreenViewBuilder().
                            set(userIdKey, userIdValue).
                            set("item_id", Integer.toString(id))
                            .set("item_name", title)
                            .set("season_id", Integer.toString(seasonId))
                            .set("season_name", seasonTitle)
                            .set("show_id", Integer.toString(showId))
                            .set("show_name", showTitle)
                            .build());

        }
    }

    /**
     * Follows the same pattern as logEpisodeView for a catalog: item_category and screen name are
     * "catalog", and only the id and name are sent.
     */
    public static void logCatalogView(int id, String name) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {

            Bundle bundle = new Bundle();
            bundle.putInt("item_id", id);
            bundle.putString("item_name", name);
            bundle.putString("item_category", "catalog");

            WelleliaAndroidApplication.firebaseAnalytics.logEvent("view_item", bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {

            Tracker tracker = app.getTracker();
            tracker.setScreenName("catalog");
            tracker.send(
                    new HitBuilders.ScreenViewBuilder().
                            set(userIdKey, userIdValue).
                            set("item_id", Integer.toString(id))
                            .set("item_name", name)
                            .build());

        }

    }

    /**
     * Logs a search. Only Firebase receives the term; the Tracker hit records the search action
     * and the screen name but not the term itself.
     */
    public static void logSearch(String term) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {

            Bundle bundle = new Bundle();
            bundle.putString("search_term", term);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent("search", bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {

            Tracker tracker = app.getTracker();
            tracker.setScreenName("search");
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .setCategory(EventType.Action.getLabel())
                            .setAction(EventName.Search.getLabel())
                            .build());

        }

    }

    /**
     * Stores the id for later Tracker hits whatever the flags are, and passes it to Firebase only
     * when that sink is on. A new call overwrites any earlier id.
     */
    public static void setUserId(String id) {
        if (Flags.FIREBASE_ANALYTICS_ENABLED) {
            WelleliaAndroidApplication.firebaseAnalytics.setUserId(id);
        }

        userIdValue = id;
    }

    /**
     * Mirrors setUserId with the empty string: Firebase is reset only when its flag is on, while
     * the Tracker value is always reset.
     */
    public static void clearUserId() {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {
            WelleliaAndroidApplication.firebaseAnalytics.setUserId("");
        }

        userIdValue = "";
    }

    /**
     * Affects every later Tracker hit, because each logging method asks app for its Tracker again
     * on every call.
     */
    public static void setApplication(WelleliaAndroidApplication application) {
        app = application;
    }

    /**
     * Logs a subscribe-button click to both sinks under the shared subscribe event name, with the
     * caller's source text attached.
     */
    public static void logSubscribeButtonClick(String source) {

        if (Flags.FIREBASE_ANALYTICS_ENABLED) {

            Bundle bundle = new Bundle();
            bundle.putString("source", source);
            WelleliaAndroidApplication.firebaseAnalytics.logEvent(EventName.SubscribeBtnClick.getLabel(), bundle);

        }

        if (Flags.GOOGLE_ANALYTICS_ENABLED) {

            Tracker tracker = app.getTracker();
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .set(userIdKey, userIdValue)
                            .set("source", source)
                            .setCategory(EventType.Action.getLabel())
                            .setAction(EventName.SubscribeBtnClick.getLabel())
                            .build());

        }

    }

}
