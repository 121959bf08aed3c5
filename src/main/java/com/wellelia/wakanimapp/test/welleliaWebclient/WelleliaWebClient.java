/*
 * Client for the service's HTTPS API. It keeps access and refresh tokens in static fields shared
 * by all instances and persists them encrypted in SharedPreferences. Every request runs as one of
 * the AsyncTask classes below: doInBackground builds an HttpsURLConnection with common device
 * headers and maps the HTTP status to a ResponseStatus, then onPostExecute hands status, message
 * and body to a WebClientCallback. Authenticated calls go through getAuthenticated, postWithToken
 * or deleteAuthenticated. These reload tokens from preferences and wrap the callback so that a 401
 * triggers refreshToken and one retry. The token-endpoint tasks store new tokens through
 * saveTokens, and fetchUser stores the user record and a refresh time that checkAccountStatus
 * compares against one hour.
 */
package com.wellelia.wakanimapp.test.welleliaWebclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import app.browse.Flags;
import cache.CacheHolder;
import crypto.TokenCrypto;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.home.HomeDataLoader;
import app.helpers.BaseContextHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.RegisterMinimalResult;
import com.wellelia.wakanimapp.common.models.RegisterResult;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.SubscriptionOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionPurchaseAndroidModel;
import com.wellelia.wakanimapp.common.models.SupportConfiguration;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.RegisterLoginActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsJobService;
import com.wellelia.wakanimapp.test.recommendations.ProvideDataRecommendationsService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WelleliaWebClient {

    /**
     * Shared by every instance. saveTokens, loadTokens and parseUserData write it, and the Retry
     * callbacks read it directly right after a refresh has saved a new value.
     */
    static String accessToken;
    private static String refreshToken;
    /**
     * Comes from preferences or, when none is stored, from the sub claim of the access token's
     * payload decoded in loadTokens.
     */
    private static String userId;
    private static String scheme = "https";
    /**
     * The account host can be overridden through the wellelia.account.host system property, read
     * once when the class initialises. Static fields initialise in declaration order, so baseUrl
     * and every url built from it must stay below scheme and host.
     */
    private static String host = System.getProperty("wellelia.account.host", "account.videoservice.example");
    private static String baseUrl = scheme + "://" + host;
    private static String clientId = "YOUR_CLIENT_ID";
    private static String clientSecret = "YOUR_CLIENT_SECRET";
    private static String redirectUri = "videoserviceapp://callback";
    /**
     * Token endpoint for login and refresh. The form bodies post grant_type password
     * (loginWithPassword), wellelia_pin (loginWithPin) or refresh_token (refreshToken).
     */
    private static String tokenUrl = baseUrl + "/core/connect/token";
    /**
     * Under form encoding '+' decodes to a space, so the server reads these as space-separated
     * lists; for example, scope arrives as 'email openid profile offline_access read'.
     */
    private static String responseType = "code+id_token+token";
    private static String scope = "email+openid+profile+offline_access+read";
    private static String catalogueUrl = baseUrl + "/api/catalogue";
    private static String collectionUrl = baseUrl + "/api/collection";
    private static String reviewUrl = catalogueUrl + "/review";
    private static String writeReviewUrl = catalogueUrl + "/writereview";
    private static String randomPlaylistUrl = catalogueUrl + "/randomplaylist";
    private static String similarPlaylistUrl = catalogueUrl + "/similarplaylist";
    private static String continueWatchingUrl = catalogueUrl + "/continuewatching";
    private static String latestEpisodesUrl = catalogueUrl + "/latestepisodes";
    private static String latestFreeEpisodesUrl = catalogueUrl + "/latestfreeepisodes";
    private static String couponsUrl = baseUrl + "/api/coupons";
    private static String couponVerifyUrl = couponsUrl + "/verify";
    private static String couponVerifyPartialUrl = couponsUrl + "/verifyunauthenticated";
    private static String userUrl = baseUrl + "/api/user";
    private static String agendaUrl = baseUrl + "/api/agenda";
    private static String newsUrl = baseUrl + "/api/news";
    private static String newsByIdUrl = baseUrl + "/api/newsbyid";
    private static String nextEpisodeUrl = baseUrl + "/api/catalogue/nextepisode";
    private static String previousEpisodeUrl = baseUrl + "/api/catalogue/previousepisode";
    private static String episodeUrl = catalogueUrl + "/episode";
    /**
     * These three urls end in '?Id=', so getEpisodeStreaming only appends the number; for example,
     * id 123 on the free url gives .../episodestreamingfree?Id=123.
     */
    private static String episodeStreamingSvodUrl = catalogueUrl + "/episodestreamingsvod?Id=";
    private static String episodeStreamingFreeUrl = catalogueUrl + "/episodestreamingfree?Id=";
    private static String episodeStreamingPremUrl = catalogueUrl + "/episodestreamingprem?Id=";
    private static String watchlistUrl = baseUrl + "/api/watchlist";
    private static String versionUrl = baseUrl + "/api/version";
    private static String supportContactUrl = baseUrl + "/api/support/send";
    private static String supportDebugSessionUrl = baseUrl + "/api/support/debugsession";
    @Keep
    public static String SecurityStoreUID = "CIXI/BDwX2Xpbkp";

    private static String supportConfigurationUrl = baseUrl + "/api/support/configuration";
    public static SupportConfiguration supportConfiguration;
    private static String newPinUrl = baseUrl + "/api/user/newpin";
    private static String validatePinUrl = baseUrl + "/api/user/validatepin";
    private static String registerMinimalUrl = baseUrl + "/api/account/registerminimal";
    private static String subscriptionPurchaseUrl = baseUrl + "/api/account/subscriptionpurchaseandroid";
    private static String availableOffersUrl = baseUrl + "/api/account/availablesubscriptionoffersandroid";
    /**
     * Keys inside the userTokenPrefsName file. saveTokens writes all three in one commit, and
     * clearTokens removes them together with the rest of that file.
     */
    private static String authTokenKey = "authToken_v3";
    private static String refreshTokenKey = "refreshToken_v3";
    private static String currentUserIdKey = "currentUserId_v3";
    /**
     * Kept in userDataPrefsName rather than the token file, so clearTokens leaves the last refresh
     * date in place.
     */
    private static String updatedUserDataDateKey = "updatedUserDataDate_v3";
    /**
     * Playtime goes to a second host, set through wellelia.api.host. It is posted with the long
     * token from the user response rather than the bearer access token.
     */
    private static String savePlaytimeUrl = "https://" + System.getProperty("wellelia.api.host", "api.videoservice.example") + "/api/user/saveplaytimeprogress";
    public static String adsUrl = baseUrl + "/ads?episodeid=";
    public static String userTokenPrefsName = "UserToken_v3";
    public static String userDataPrefsName = "UpdatedUserData_v3";
    public static String deviceTypeHeader = "X-DeviceType";
    public static String deviceVersionHeader = "X-DeviceVersion";
    public static String softwareVersionHeader = "X-SoftwareVersion";
    public static String appVersionHeader = "X-AppVersion";
    public static String debugHeader = "X_DEBUG";
    public static String acceptLanguageHeader = "Accept-Language";
    public static String wszHeader = "WSZ";
    public static String hTokenHeader = "X-HToken";
    public static String hTokenForgeHeader = "X-HToken-Forge";
    public static CacheHolder<ArrayList<SmallEpisodeViewModel>> ViewedEpisodeCache = CacheHolder.create();
    public static CacheHolder<ArrayList<CatalogueEpisodeItemExtendedInformation>> EpisodeCache = CacheHolder.create();
    public static CacheHolder<ArrayList<CatalogueShow>> ShowCache = CacheHolder.create();

    /**
     * Used for both the connect and the read timeout. A stalled request can therefore wait up to
     * 60 000 ms at each stage before the timeout exception lands in a task's catch and is reported
     * as NETWORK_UNAVAILABLE.
     */
    private static Integer timeoutMs = 60000;

    /**
     * Result kinds handed to callbacks. Within this class, NETWORK_IS_GEORESTRICTED,
     * NETWORK_IS_RESTRICTINGSHARING and SUBSCRIPTION_EXCEPTION are only added as flags on an
     * ApiResult, not returned as its status. NETWORK_STATUS_CODE_OTHER is only produced when
     * saving tokens fails, and PRE_EXEC_FAILED only by registerMinimal before a request is sent.
     */
    public enum ResponseStatus {
        OK,
        NETWORK_UNAVAILABLE,
        NETWORK_STATUS_CODE_401,
        NETWORK_BAD_REQUEST,
        NETWORK_STATUS_CODE_OTHER,
        NETWORK_IS_GEORESTRICTED,
        NETWORK_IS_RESTRICTINGSHARING,
        NETWORK_FORBIDDEN,
        PRE_EXEC_FAILED,
        SUBSCRIPTION_EXCEPTION
    }

    /**
     * Supplies the live-support state and token that every task checks before adding the debug
     * header.
     */
    private WelleliaAndroidApplication application;
    private Context context;
    /**
     * Encrypts and decrypts the stored tokens and refresh date. When isSupported() is false,
     * loadTokens decrypts nothing and saveTokens refuses to save.
     */
    private TokenCrypto tokenCrypto;
    /**
     * Time of the last successful user fetch. It stays null when nothing was stored or the stored
     * value could not be read, which makes the next checkAccountStatus fetch the user at once.
     */
    private Date lastRefreshDate;
    /**
     * Built in the constructor from the platform's default X509 trust manager and passed to the
     * native check for each sanitised connection. It stays null when the key store fails to
     * initialise.
     */
    private X509TrustManagerExtensions trustManagerExtensions = null;
    public static String logTag = "WelleliaWebClient";
    public static String saveTokenFailedMessage = "Fail to save token";
    private static String badRequestMessage = "Bad request";
    /**
     * These messages carry HTML character entities, for example &eacute; for é, and reach
     * callbacks unchanged.
     */
    private static String unauthorizedMessage = "Erreur de s&eacute;curit&eacute; 401";
    private static String networkErrorPrefix = "Erreur de r&eacute;seau : ";
    private static String forbiddenPrefix = "Forbidden : ";

    static {
        // The library must be loaded before forge or process is called. If it cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialisation fails, so no
        // client can be created.
        System.loadLibrary("sanitizer");
        CacheHolder.create();
    }

    @Keep
    public static native String forge(String func, String d1, String d2, String d3);
    @Keep
    public static native int process(String d1, Object d2, Object d3);

    /**
     * Shared Gson that reads and writes Date fields through GsonUTCDateAdapter. The static parse
     * helpers and purchaseSubscription build a plain new Gson() instead.
     */
    public final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
            .create();

    // The native sanitizer checks the connection; a non-zero result rejects the request.
    private void sanitizeRequest(final X509TrustManagerExtensions trustManagerExtensions, final HttpsURLConnection httpURLConnection, final String... data) throws SSLPeerUnverifiedException {
        // Only the first data string is passed on. Token, refresh and bearer POST tasks pass their
        // request body; Delete and Get tasks pass none, so the native call receives null.
        int sanitization = process(data.length > 0 ? data[0] : null, httpURLConnection, trustManagerExtensions);
        if (sanitization != 0) {
            // SSLPeerUnverifiedException is an IOException, so the calling task's catch reports it
            // as NETWORK_UNAVAILABLE with this text; for example, a native result of 3 gives
            // 'Failed to sanitize request. \n3'.
            throw new SSLPeerUnverifiedException("Failed to sanitize request. \n" + sanitization);
        }
    }

    /**
     * The context is kept for preferences, resources and navigation. startLoginActivity and the
     * account checks cast it to Activity when they navigate, so a non-silent client needs an
     * Activity here.
     */
    public WelleliaWebClient(Context context, boolean silent) {
        X509TrustManager x509TrustManager = null;
        this.silent = false;
        this.context = context;
        // The application context must be a WelleliaAndroidApplication, or this cast throws
        // ClassCastException.
        application = ((WelleliaAndroidApplication) this.context.getApplicationContext());
        this.silent = silent;
        tokenCrypto = new TokenCrypto(this.context);
        // Tokens are loaded first, so the static fields reflect stored preferences before any
        // request from this instance.
        loadTokens();
        SharedPreferences prefs = context.getSharedPreferences(WelleliaWebClient.userDataPrefsName, Context.MODE_PRIVATE);
        String lastRefreshDateText = prefs.getString(WelleliaWebClient.updatedUserDataDateKey, null);
        // This is the pattern saveLastRefreshDate writes with. Both use the default time zone, so
        // a written value parses back to the same instant.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        if (lastRefreshDateText != null) {
            try {
                // From API 18 the stored text is Base64 of the encrypted date and is decrypted
                // before parsing; if tokenCrypto is unsupported there, nothing is read and
                // lastRefreshDate stays null. Below API 18 the plain text is parsed directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (tokenCrypto.isSupported())
                    {
                        String dec = tokenCrypto.decrypt(context, Base64.decode(lastRefreshDateText.getBytes("UTF-8"), Base64.DEFAULT));
                        lastRefreshDate = dateFormat.parse(dec);
                    }
                }
                else {
                    lastRefreshDate = dateFormat.parse(lastRefreshDateText);
                }
            } catch (UnsupportedEncodingException e) {
                System.err.println(e);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any decryption failure leaves the date null, so checkAccountStatus fetches the
                // user on its next call.
                lastRefreshDate = null;
            }
        }

        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore selects the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Failed to find trustManagerFactory.");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(logTag, "Failed to initialize trustManagerFactory.");
            e.printStackTrace();
            // Returning here skips only the trust-manager step. Tokens and the refresh date are
            // already loaded, and trustManagerExtensions stays null.
            return;
        }
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // The loop takes the first X509TrustManager the factory lists and stops. If there is none,
        // x509TrustManager stays null when the extensions are built.
        for (TrustManager tm : trustManagers) {
            if(tm instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager)tm;
                break;
            }
        }
        trustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
    }

    public WelleliaWebClient(Context context) {
        this(context, false);
    }

    /**
     * Posts a login form (password or pin grant) to the token endpoint. On a 200, saveTokens
     * stores the returned tokens on the worker thread before the callback runs. A failed save
     * clears the stored tokens and turns the result into NETWORK_STATUS_CODE_OTHER.
     */
    private class TokenRequestTask extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public TokenRequestTask(Context context) {
            // This form makes the context itself the callback, so the context must implement
            // WebClientCallback. loginWithPassword uses it when no callback is given.
            this.callback = (WebClientCallback) context;
        }

        public TokenRequestTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... data) {
            HttpsURLConnection connection = null;
            try {
                // This task writes nothing to the output stream itself. The form body it receives
                // goes to sanitizeRequest as its data.
                connection = (HttpsURLConnection)(new URL(tokenUrl)).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                // During a live-support session the debug header carries the support token on this
                // and every other request.
                if (application.isLiveSupportActive()) {
                    connection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                connection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                connection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                connection.setRequestProperty(appVersionHeader, "4.1.1");
                connection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                connection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { connection.setRequestProperty(wszHeader, ""); }
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                // connect() runs before sanitizeRequest, and getResponseCode() after it. A
                // non-zero native result throws into the catch, which disconnects and reports
                // NETWORK_UNAVAILABLE without reading any status or body.
                connection.connect();
                sanitizeRequest(trustManagerExtensions, connection, data[0]);
                int status = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                // Any X-GeoRestricted value other than '0' flags the result: '1' does, while '0'
                // or a missing header does not. X-Restrict counts by its presence alone, whatever
                // its value.
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                // These keys and the WebsiteZone property are set before the status is checked, so
                // crash reports carry them for failed calls too.
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                // Only 200 counts as success. Another 2xx such as 204 falls to the error branch
                // and, not being 401, 400 or 403, is reported as NETWORK_UNAVAILABLE with the
                // message 'Erreur de r&eacute;seau : 204'.
                if (status == 200) {
                    String body = BaseContextHelper.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", body);
                    // Saving here on the worker thread means the static tokens are already updated
                    // when onPostExecute calls back. On failure, both tokenCrypto.clear() and
                    // clearTokens() run before the error result is built.
                    if (!saveTokens(context, body)) {
                        tokenCrypto.clear();
                        clearTokens();
                        result = new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_OTHER, saveTokenFailedMessage, body);
                    }
                    // The flags go onto whichever result survived the save step, so a failed save
                    // can still carry the geo and sharing flags.
                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        // Unlike the other tasks, this one passes the error body on for a 400, or
                        // an empty string when the error stream gave null.
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, body == null || body == "" ? "" : body);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        // Every status not handled above is reported as NETWORK_UNAVAILABLE.
                        // Example: a 500 gives the message "Erreur de r&eacute;seau : 500".
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a sanitiser rejection, a timeout or a bad url, ends
                // here. The connection is disconnected, the exception goes to Crashlytics unless
                // DONT_REPORT_CRASHES is set, and the result is NETWORK_UNAVAILABLE with the
                // exception's message and no body.
                if (connection != null)
                {
                    connection.disconnect();
                }
                if(!Flags.DONT_REPORT_CRASHES)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // onPostExecute runs on the main thread. The callback receives only status, message
            // and body, so flags and any extra message on the ApiResult are not passed on.
            callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Same request, headers and status mapping as TokenRequestTask, except that a 400 carries no
     * body. refreshToken uses it with a refresh_token grant, and a 200 saves the new tokens before
     * the Retry callback reads the static accessToken.
     */
    private class RefreshTokenTask extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public RefreshTokenTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... data) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection)(new URL(tokenUrl)).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                if (application.isLiveSupportActive()) {
                    connection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                connection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                connection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                connection.setRequestProperty(appVersionHeader, "4.1.1");
                connection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                connection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { connection.setRequestProperty(wszHeader, ""); }
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                connection.connect();
                sanitizeRequest(trustManagerExtensions, connection, data[0]);
                int status = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                if (status == 200) {
                    String body = BaseContextHelper.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", body);

                    // A failed save yields NETWORK_STATUS_CODE_OTHER rather than OK, so the Retry
                    // callbacks treat it as a failed refresh and do not re-send.
                    if (!saveTokens(context, body))
                    {
                        tokenCrypto.clear();
                        clearTokens();
                        result = new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_OTHER, saveTokenFailedMessage, body);
                    }

                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, null);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                if(connection != null)
                {
                    connection.disconnect();
                }
                if(!Flags.DONT_REPORT_CRASHES)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            callback.onResult(result.getStatus(), result.getMessage(), result.getBody());
        }
    }

    /**
     * Sets the in-memory date and persists it in userDataPrefsName, encrypted from API 18. The
     * constructor reads the same value back with the same pattern, and parseUserData calls this
     * after each parsed user response.
     */
    private void saveLastRefreshDate(Context context, Date date) {
        lastRefreshDate = date;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            tokenCrypto.isSupported();
            tokenCrypto.isInitialized();
        }
        // Formatting uses the default time zone with no zone in the text, matching how the
        // constructor parses it.
        String lastRefreshDateText = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                lastRefreshDateText = tokenCrypto.encrypt(context, lastRefreshDateText.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                System.err.println(e);
                lastRefreshDateText = "";
            }
        }
        SharedPreferences prefs = this.context.getSharedPreferences(userDataPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(updatedUserDataDateKey, lastRefreshDateText);
        // commit() writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    /**
     * POST with a Bearer header from params[3]. The params arrive as url, content type, body and
     * bearer, in the order postBearer and registerMinimal pass them. A 200 returns the body as is,
     * with no token saving.
     */
    private class BearerPostTask extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public BearerPostTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            HttpsURLConnection urlConnection = null;
            try {
                urlConnection = (HttpsURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Authorization", "Bearer " + params[3]);
                urlConnection.setRequestProperty("content-type", params[1]);
                if (application.isLiveSupportActive()) {
                    urlConnection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                urlConnection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                urlConnection.setRequestProperty(appVersionHeader, "4.1.1");
                urlConnection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                urlConnection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { urlConnection.setRequestProperty(wszHeader, ""); }
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setReadTimeout(timeoutMs);
                urlConnection.setConnectTimeout(timeoutMs);
                urlConnection.connect();
                // This task writes nothing to the output stream itself. The request body in
                // params[2] is the data handed to the native check.
                sanitizeRequest(trustManagerExtensions, urlConnection, params[2]);
                int status = urlConnection.getResponseCode();
                String xGeoRestricted = urlConnection.getHeaderField("X-GeoRestricted");
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = urlConnection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = urlConnection.getHeaderField("X-CurrentWebsite");
                String xLanguage = urlConnection.getHeaderField("X-Language");
                String xCountry = urlConnection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                if (status == 200) {
                    String responseBody = BaseContextHelper.readStream(urlConnection.getInputStream(), false);
                    urlConnection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", responseBody);
                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(urlConnection.getErrorStream());
                    urlConnection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, null);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (!Flags.DONT_REPORT_CRASHES) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            callback.onResult(apiResult.getStatus(), apiResult.getMessage(), apiResult.getBody());
        }
    }

    /**
     * Package-private because PostRetryCallback re-sends through it directly. No refresh wrapper
     * is added here: postWithToken wraps its callback in PostRequestCallback, while validatePin
     * passes its own.
     */
    final void postBearer(String url, String contentType, String body, String bearer, WebClientCallback callback) {
        new BearerPostTask(this.context, callback).execute(url, contentType, body, bearer);
    }

    /**
     * Unlike BearerPostTask, this task writes the UTF-8 body itself and declares its length. It
     * sends params[3] as the whole Authorization value with no Bearer prefix, and it does not call
     * sanitizeRequest.
     */
    private class RawBodyPostTask extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public RawBodyPostTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            HttpsURLConnection urlConnection = null;
            try {
                urlConnection = (HttpsURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Authorization", params[3]);
                urlConnection.setRequestProperty("content-type", params[1]);
                if (application.isLiveSupportActive()) {
                    urlConnection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                urlConnection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                urlConnection.setRequestProperty(appVersionHeader, "4.1.1");
                urlConnection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                urlConnection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { urlConnection.setRequestProperty(wszHeader, ""); }
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setReadTimeout(timeoutMs);
                urlConnection.setConnectTimeout(timeoutMs);
                byte[] postData = params[2].getBytes(StandardCharsets.UTF_8);
                // Content-Length counts UTF-8 bytes, not characters. For example, the body 'é' is
                // 1 character but 2 bytes, so the header is 2.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                // getOutputStream() opens the connection implicitly, and try-with-resources closes
                // the stream after writing. getResponseCode() then sends the request and reads the
                // status.
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                int status = urlConnection.getResponseCode();
                String xGeoRestricted = urlConnection.getHeaderField("X-GeoRestricted");
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = urlConnection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = urlConnection.getHeaderField("X-CurrentWebsite");
                String xLanguage = urlConnection.getHeaderField("X-Language");
                String xCountry = urlConnection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                if (status == 200) {
                    String responseBody = BaseContextHelper.readStream(urlConnection.getInputStream(), false);
                    urlConnection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", responseBody);
                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(urlConnection.getErrorStream());
                    urlConnection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, null);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (!Flags.DONT_REPORT_CRASHES) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            callback.onResult(apiResult.getStatus(), apiResult.getMessage(), apiResult.getBody());
        }
    }

    /**
     * Only postWithLongToken calls this, passing the long token as the Authorization value.
     */
    private void postRawBody(String url, String contentType, String body, String authorization, WebClientCallback callback) {
        new RawBodyPostTask(this.context, callback).execute(url, contentType, body, authorization);
    }

    /**
     * DELETE with a Bearer header from params[1]; the params are url then bearer, as
     * deleteWithToken passes them. It sends no body and gives sanitizeRequest no data.
     */
    private class DeleteTask extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public DeleteTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + params[1]);
                if (application.isLiveSupportActive()) {
                    connection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                connection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                connection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                connection.setRequestProperty(appVersionHeader, "4.1.1");
                connection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                connection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { connection.setRequestProperty(wszHeader, ""); }
                connection.setUseCaches(false);
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                connection.connect();
                sanitizeRequest(trustManagerExtensions, connection);
                int status = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                if (status == 200) {
                    String body = BaseContextHelper.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", body);
                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, null);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }
                if (!Flags.DONT_REPORT_CRASHES) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            callback.onResult(apiResult.getStatus(), apiResult.getMessage(), apiResult.getBody());
        }
    }

    /**
     * Package-private entry used both by deleteAuthenticated and by DeleteRetryCallback when it
     * re-sends after a refresh.
     */
    final void deleteWithToken(String url, String bearer, WebClientCallback callback) {
        new DeleteTask(this.context, callback).execute(url, bearer);
    }

    /**
     * GET with a Bearer header from params[1]. Besides the shared headers it always sends
     * X-Player. It also sends X-Experiment unless recommendations are frozen or the package
     * manager reports the checked system feature. On a 200 it turns X-SubscriptionException into a
     * flag with a localised message.
     */
    private class GetTask  extends AsyncTask<String, Void, ApiResult> {
        private WebClientCallback callback;

        public GetTask(Context context, WebClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + params[1]);
                if(!Flags.FREEZE_RECOMMENDATIONS && !getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                    connection.setRequestProperty("X-Experiment", "1");
                }
                connection.setRequestProperty("X-Player", "2");
                if (application.isLiveSupportActive()) {
                    connection.setRequestProperty(debugHeader, application.getLiveSupportToken());
                }
                connection.setRequestProperty(acceptLanguageHeader, Locale.getDefault().getLanguage());
                connection.setRequestProperty(deviceTypeHeader, Build.MANUFACTURER);
                connection.setRequestProperty(appVersionHeader, "4.1.1");
                connection.setRequestProperty(deviceVersionHeader, Build.MODEL);
                connection.setRequestProperty(softwareVersionHeader, Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName());
                if (Flags.USE_HARDCODED_SWZ_OVERRIDE) { connection.setRequestProperty(wszHeader, ""); }
                connection.setUseCaches(false);
                connection.setReadTimeout(timeoutMs);
                connection.setConnectTimeout(timeoutMs);
                connection.connect();
                sanitizeRequest(trustManagerExtensions, connection);
                int status = connection.getResponseCode();
                String xGeoRestricted = connection.getHeaderField("X-GeoRestricted");
                boolean isGeoRestricted = xGeoRestricted != null && !xGeoRestricted.equals("0");
                String xRestricted = connection.getHeaderField("X-Restrict");
                boolean isRestrictingSharing = xRestricted != null;
                String xCurrentWebsite = connection.getHeaderField("X-CurrentWebsite");
                String xLanguage = connection.getHeaderField("X-Language");
                String xCountry = connection.getHeaderField("X-Country");
                String subscriptionException = connection.getHeaderField("X-SubscriptionException");
                // A missing or empty header gives 0. A non-numeric value makes parseInt throw, so
                // the catch reports NETWORK_UNAVAILABLE even when the status was 200.
                int subscriptionExceptionId = (subscriptionException != null && subscriptionException.length() > 0) ? Integer.parseInt(subscriptionException) : 0;
                FirebaseCrashlytics.getInstance().setCustomKey("X-GeoRestricted", xGeoRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Restrict", xRestricted);
                FirebaseCrashlytics.getInstance().setCustomKey("X-CurrentWebsite", xCurrentWebsite);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Language", xLanguage);
                FirebaseCrashlytics.getInstance().setCustomKey("X-Country", xCountry);
                WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("WebsiteZone", xCurrentWebsite);
                if (status == 200) {
                    String responseBody = BaseContextHelper.readStream(connection.getInputStream(), false);
                    connection.disconnect();
                    ApiResult result = new ApiResult(ResponseStatus.OK, "OK", responseBody);
                    if (isGeoRestricted) {
                        result.addFlag(ResponseStatus.NETWORK_IS_GEORESTRICTED);
                    }
                    if (isRestrictingSharing) {
                        result.addFlag(ResponseStatus.NETWORK_IS_RESTRICTINGSHARING);
                    }
                    // Only a 200 response can carry the subscription flag. Id 2 selects the
                    // manage-subscription message; any other positive id, such as 1 or 3, selects
                    // the payment-error message.
                    if (subscriptionExceptionId > 0) {
                        result.addFlag(ResponseStatus.SUBSCRIPTION_EXCEPTION);
                        String exceptionMsg;
                        if (subscriptionExceptionId == 2) {
                            exceptionMsg = context.getString(com.wellelia.androidtv.R.string.google_billing_ManageSubscriptionError);
                        } else {
                            exceptionMsg = context.getString(com.wellelia.androidtv.R.string.google_billing_ErrorPaymentContent);
                        }
                        result.setExtraMessage(exceptionMsg);
                    }
                    return result;
                } else {
                    String body = BaseContextHelper.readErrorStream(connection.getErrorStream());
                    connection.disconnect();
                    Analytics.reportApiError(status, body);
                    if (status == 401) {
                        return new ApiResult(ResponseStatus.NETWORK_STATUS_CODE_401, unauthorizedMessage, null);
                    } else if (status == 400) {
                        return new ApiResult(ResponseStatus.NETWORK_BAD_REQUEST, badRequestMessage, null);
                    } else if (status == 403) {
                        return new ApiResult(ResponseStatus.NETWORK_FORBIDDEN, forbiddenPrefix, null);
                    } else {
                        return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, networkErrorPrefix + status, null);
                    }
                }
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }
                if (!Flags.DONT_REPORT_CRASHES) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return new ApiResult(ResponseStatus.NETWORK_UNAVAILABLE, e.getMessage(), null);
            }
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            callback.onResult(apiResult.getStatus(), apiResult.getMessage(), apiResult.getBody());
        }
    }

    /**
     * Package-private. RefreshRetryCallback re-sends through it with the caller's callback, so a
     * retried GET gets no second refresh wrapper.
     */
    final void getWithToken(String url, String bearer, WebClientCallback callback) {
        new GetTask(this.context, callback).execute(url, bearer);
    }

    /**
     * Reloads tokens from preferences first, so the static access token matches what is stored
     * now. The PostRequestCallback wrapper gives one refresh and re-send on a 401.
     */
    private void postWithToken(String url, String contentType, String body, WebClientCallback callback) {
        loadTokens();
        postBearer(url, contentType, body, accessToken, new PostRequestCallback(this, url, contentType, body, callback));
    }

    /**
     * Sends only when apiLongToken, which parseUserData sets from the user response, is present;
     * otherwise no request is made. A 401 result is not forwarded to the callback, while every
     * other status is.
     */
    private void postWithLongToken(String url, String contentType, String body, WebClientCallback callback) {
        if(WelleliaAndroidApplication.apiLongToken != null && WelleliaAndroidApplication.apiLongToken != "")
        {
            postRawBody(url, contentType, body, WelleliaAndroidApplication.apiLongToken, new WebClientCallback() {
                @Override
                public void onResult(ResponseStatus status, String message, String body) {
                    if(status != ResponseStatus.NETWORK_STATUS_CODE_401){
                        callback.onResult(status, message, body);
                    }
                }
            });
        }
    }

    private void postJson(String url, String body, WebClientCallback callback) {
        postWithToken(url, "application/json", body, callback);
    }

    private void postJsonLongToken(String url, String body, WebClientCallback callback) {
        postWithLongToken(url, "application/json", body, callback);
    }

    /**
     * Unlike getAuthenticated, this runs no account check. Tokens are reloaded, and a 401 gets one
     * refresh and re-send through DeleteRequestCallback.
     */
    private void deleteAuthenticated(String url, WebClientCallback callback) {
        loadTokens();
        deleteWithToken(url, accessToken, new DeleteRequestCallback(this, url, callback));
    }

    private void getAuthenticated(String url, WebClientCallback callback) {
        getAuthenticatedWithCheck(url, callback, true);
    }

    /**
     * The account check starts before loadTokens and may launch a user fetch alongside this
     * request, which does not wait for it. fetchUser passes false because checkAccountStatus calls
     * fetchUser, and true would recurse without end while the refresh date is still old.
     */
    private void getAuthenticatedWithCheck(String url, WebClientCallback callback, boolean withAccountCheck) {
        if(withAccountCheck) {
            checkAccountStatus();
        }
        loadTokens();
        getWithToken(url, accessToken, new GetRequestCallback(this, callback, url));
    }

    /**
     * Here %1d sets a width of 1, not an argument index, so the values fill in order. For example,
     * showId 12, episodeId 345, playTime 60, duration 1400, totalPlayTime 90 and fromSvod true
     * give {"sid":12,"eid":345,"pt":60,"d":1400,"tpt":90,"fsvod":"true"}, with fsvod sent as a
     * quoted string.
     */
    public void savePlaytimeProgress(int episodeId, int showId, int playTime, int duration, int totalPlayTime, Boolean fromSvod, WebClientCallback callback) {
        String json = String.format("{\"sid\":%1d,\"eid\":%2d,\"pt\":%3d,\"d\":%4d,\"tpt\":%5d,\"fsvod\":"
                + "\"" + (fromSvod.booleanValue() ? "true" : "false") + "\"" + "}",
                showId, episodeId, playTime, duration, totalPlayTime);
        // Goes through the long-token path, so nothing is sent when no long token is set. A
        // successful call passes the response body on; other statuses arrive with a null body.
        postJsonLongToken(savePlaytimeUrl, json, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * The id alone is the JSON body, so 123 is sent as the text 123. A 401 gets one refresh and
     * re-send before the result is forwarded, with the body set to null on failure.
     */
    public void addToWatchlist(int id, WebClientCallback callback) {
        postWithToken(watchlistUrl + "/add", "application/json", String.valueOf(id), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String message, String body) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, message, body);
                } else {
                    callback.onResult(status, message, null);
                }
            }
        });
    }

    /**
     * The show id goes in the query string; for example, 123 gives
     * .../api/watchlist/delete?showId=123. Token refresh on 401 comes from deleteAuthenticated's
     * wrapper.
     */
    public void deleteWatchlistItem(int id, WebClientCallback callback) {
        deleteAuthenticated(watchlistUrl + "/delete?showId=" + id, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String message, String body) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, message, body);
                } else {
                    callback.onResult(status, message, null);
                }
            }
        });
    }

    /**
     * The model is serialised with a plain Gson, so any Date field uses Gson's default format
     * rather than GsonUTCDateAdapter. The method reference forwards every result unchanged.
     */
    public void purchaseSubscription(SubscriptionPurchaseAndroidModel purchaseRequest, WebClientCallback callback) {
        String json = new Gson().toJson(purchaseRequest);
        postJson(subscriptionPurchaseUrl, json, callback::onResult);
    }

    public void checkAccountStatus() {
        Date lastRefresh = getLastRefreshDate();
        // A fetch starts only when no refresh date is known or the last one is more than 3 600 000
        // ms (one hour) old. For example, 90 minutes gives 5 400 000 and a fetch, while 30 minutes
        // gives 1 800 000 and none.
        if (lastRefresh == null || (new Date().getTime() - lastRefresh.getTime()) > 3600000) {
            fetchUser(new WebClientCallback() {
                @Override
                public void onResult(ResponseStatus status, String message, String body) {
                    // Non-OK fetch results are ignored here. On OK, parseUserData has already
                    // stored the user, so this lookup sees the fresh record.
                    if (status == ResponseStatus.OK) {
                        WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(context);
                        User user = dbHelper.getUserById(getUserId());
                        // A missing user goes to login, a locked account gets the logout dialog,
                        // and otherwise HomeDataLoader decides whether the session still holds.
                        // The last two branches cast context to Activity whatever the silent
                        // setting.
                        if (user == null) {
                            startLoginActivity();
                        } else if (user.isLocked()) {
                            showLogoutDialog((Activity)context);
                        } else {
                            if (!new HomeDataLoader((Activity)context).checkUserSession(WelleliaWebClient.this)) {
                                startLoginActivityWithBundle();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The raw body is turned into a list before the typed callback runs; see
     * parseSubscriptionOffers for the cases that give an empty list.
     */
    public void getSubscriptionOffers(final TypedResponseCallback<List<SubscriptionOfferModel>> appCallback) {
        getAuthenticated(availableOffersUrl, (status, message, data) -> parseSubscriptionOffers(appCallback, status, message, data));
    }

    /**
     * Standard authenticated GET: an account check may run first, a 401 is refreshed once, and the
     * caller gets the body only on OK.
     */
    public void getCatalogue(WebClientCallback callback) {
        getAuthenticated(catalogueUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getCollections(WebClientCallback callback) {
        getAuthenticated(collectionUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * id is unboxed by Integer.toString, so it must not be null. For example, 42 requests
     * .../api/collection/show?Id=42.
     */
    public void getCollectionShow(Integer id, WebClientCallback callback) {
        getAuthenticated(collectionUrl + "/show?Id=" + Integer.toString(id), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * GetTask uses this context for its package-manager feature check.
     */
    public Context getContext() {
        return context;
    }

    public void getContinueWatching(WebClientCallback callback) {
        getAuthenticated(continueWatchingUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * The url keeps a slash before the query; for example, id 42 gives
     * .../api/catalogue/episode/?Id=42.
     */
    public void getEpisode(Integer id, WebClientCallback callback) {
        getAuthenticated(episodeUrl + "/?Id=" + Integer.toString(id), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * Premium takes precedence over free: isPremium true picks the prem url whatever isFree is,
     * and both false picks svod. For example, id 9 with only isFree set requests
     * .../episodestreamingfree?Id=9.
     */
    public void getEpisodeStreaming(int id, boolean isPremium, boolean isFree, WebClientCallback callback) {
        getAuthenticated((isPremium ?
                episodeStreamingPremUrl :
                (isFree ?
                        episodeStreamingFreeUrl :
                        episodeStreamingSvodUrl)) + id, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * The pin travels in a form body through postBearer, with no stored token and no refresh
     * wrapper, so a 401 reaches the caller as is.
     */
    public void validatePin(String pin, WebClientCallback callback) {
        String pinRequest = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&token=" + pin;
        postBearer(validatePinUrl, "application/x-www-form-urlencoded", pinRequest, null, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getLatestBoughtEpisodes(WebClientCallback callback) {
        getAuthenticated(collectionUrl + "/latestboughtepisodes", new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getLatestEpisodes(WebClientCallback callback) {
        getAuthenticated(latestEpisodesUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * The query s=1 is fixed, so the server always receives it with this request.
     */
    public void getLatestFreeEpisodes(WebClientCallback callback) {
        getAuthenticated(latestFreeEpisodesUrl + "?s=1", new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getLatestShows(WebClientCallback callback) {
        getAuthenticated(catalogueUrl + "/latestshows", new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * limit is unboxed by Integer.toString, so it must not be null. For example, 5 gives
     * .../latestviewedepisodes?nbEpisode=5.
     */
    public void getLatestViewedEpisodes(Integer limit, WebClientCallback callback) {
        getAuthenticated(catalogueUrl + "/latestviewedepisodes?nbEpisode=" + Integer.toString(limit), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getMostPopularShows(WebClientCallback callback) {
        getAuthenticated(catalogueUrl + "/mostpopularshows", new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * Unlike validatePin, this goes through postWithToken, so it carries the stored access token
     * and retries once after a refresh on 401.
     */
    public void requestPin(WebClientCallback callback) {
        String pinRequest = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&token=00000000-0000-0000-0000-000000000000";
        postWithToken(newPinUrl, "application/x-www-form-urlencoded", pinRequest, (status, message, data) -> deliverPlainResult(callback, status, message, data));
    }

    /**
     * Tags follow the ids in the built string. For example, showId 7, episode 42 and tags x and y
     * give {"showId":7,"episodeId":42, textTags:["x","y"]}, while null or empty tags give
     * {"showId":7,"episodeId":42}.
     */
    public void postNextEpisode(Integer previousShowId, int previousEpisodeId, String[] textTags, WebClientCallback callback) {
        String request;
        String tagsJson = "";
        if (textTags != null && textTags.length > 0) {
            tagsJson += ", textTags:[";
            for (int i = 0; i < textTags.length; i++) {
                tagsJson += "\"" + textTags[i] + "\"";
                if (i != textTags.length - 1) tagsJson += ",";
            }
            tagsJson += "]";
        }
        request = String.format("{\"showId\":%d,\"episodeId\":%d%s}",
                previousShowId, previousEpisodeId, tagsJson);

        postJson(nextEpisodeUrl, request, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * This is a POST through postWithToken with the episode id as the bare JSON body; for example,
     * 88 is sent as 88.
     */
    public void getPreviousEpisode(int episodeId, WebClientCallback callback) {
        postWithToken(previousEpisodeUrl, "application/json", String.valueOf(episodeId), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * For example, limit 4 asks for .../api/catalogue/randomplaylist?nbPlaylists=4.
     */
    public void getPlaylists(int limit, WebClientCallback callback) {
        getAuthenticated(randomPlaylistUrl + "?nbPlaylists=" + limit, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getShow(Integer id, WebClientCallback callback) {
        getShowWithOption(id, false, callback);
    }

    /**
     * withCcBundle changes the path. For example, id 5 gives
     * .../api/catalogue/showWithCCBundle?Id=5 when true and .../api/catalogue/show?Id=5 when
     * false; deliverResult applies the OK-only body rule.
     */
    public void getShowWithOption(Integer id, boolean withCcBundle, WebClientCallback callback) {
        getAuthenticated(catalogueUrl + "/show" + (withCcBundle ? "WithCCBundle" : "") + "?Id=" + id, (status, message, data) -> deliverResult(callback, status, message, data));
    }

    /**
     * For example, limit 3 and playlistId 10 give .../similarplaylist?nbPlaylists=3&Id=10.
     */
    public void getSimilarPlaylist(int limit, int playlistId, WebClientCallback callback) {
        getAuthenticated(similarPlaylistUrl + "?nbPlaylists=" + limit + "&Id=" + playlistId, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void getSupportConfiguration(WebClientCallback callback) {
        // Runs GetTask directly with a null bearer. There is no account check, no token reload and
        // no refresh on 401, and results reach the callback unchanged.
        new GetTask(this.context, callback).execute(supportConfigurationUrl, null);
    }

    /**
     * parseUserData runs before the caller is told. By the time the callback fires, the user row,
     * apiLongToken and refresh date are stored.
     */
    public void fetchUser(WebClientCallback callback) {
        getAuthenticatedWithCheck(userUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    parseUserData(data);
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        }, false);
    }

    public void getWatchlist(WebClientCallback callback) {
        getAuthenticated(watchlistUrl, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * Forwards the body only on OK; any failure passes null. For example, a 403 arrives as
     * NETWORK_FORBIDDEN with the message 'Forbidden : ' and a null body.
     */
    private static void deliverResult(WebClientCallback appCallback, ResponseStatus status, String errorMessage, String data) {
        if (status == ResponseStatus.OK) {
            appCallback.onResult(status, errorMessage, data);
        } else {
            appCallback.onResult(status, errorMessage, null);
        }
    }

    /**
     * Applies the same OK-only body rule as deliverResult; requestPin routes its result through
     * this one.
     */
    private static void deliverPlainResult(WebClientCallback appCallback, ResponseStatus status, String errorMessage, String data) {
        if (status == ResponseStatus.OK) {
            appCallback.onResult(status, errorMessage, data);
        } else {
            appCallback.onResult(status, errorMessage, null);
        }
    }

    private static void parseRegisterMinimal(TypedResponseCallback<RegisterMinimalResult> appCallback, ResponseStatus status, String errorMessage, String data) {
        RegisterMinimalResult result;
        // A non-OK status, a null body or an empty body all yield a result with status Fail and
        // the message 'Failed to register.'. The incoming status is kept, so an OK call with an
        // empty body still arrives as OK with a Fail result.
        if (status != ResponseStatus.OK || data == null || data.equals("")) {
            result = new RegisterMinimalResult();
            result.setStatus(RegisterResult.Fail);
            appCallback.onResult(status, "Failed to register.", result);
        } else {
            // Only a parsed body is reported with status OK and a null message.
            result = new Gson().fromJson(data, RegisterMinimalResult.class);
            appCallback.onResult(ResponseStatus.OK, null, result);
        }
    }

    private static void parseSubscriptionOffers(TypedResponseCallback<List<SubscriptionOfferModel>> appCallback, ResponseStatus status, String errorMessage, String data) {
        // The list starts empty, so a null body or a parse failure both deliver an empty list. The
        // original status and message pass through unchanged. Arrays.asList returns a fixed-size
        // list, so callers cannot add to or remove from a parsed result.
        List<SubscriptionOfferModel> offers = new ArrayList<>();
        if (data != null) {
            try {
                offers = Arrays.asList(new Gson().fromJson(data, SubscriptionOfferModel[].class));
            } catch (Exception e) {
                Log.e(logTag, "Failed to parse list of offers.");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        appCallback.onResult(status, errorMessage, offers);
    }

    /**
     * Re-reads preferences and decrypts the tokens on each call, so the id reflects what is stored
     * now.
     */
    public String getUserId() {
        loadTokens();
        return userId;
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * Checks only the static fields, without reloading. After clearTokens it stays true until a
     * loadTokens call finds the preferences empty and sets both tokens to null.
     */
    public boolean isLoggedIn() {
        return accessToken != null && refreshToken != null;
    }

    public void loginWithPassword(String username, String password, WebClientCallback callback) {
        // nonce and state are fresh random UUIDs on each call.
        String nonce = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        String escapedRedirectUri;
        try {
            escapedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            System.err.println(ex);
            escapedRedirectUri = "";
        }

        String escapedUsername;
        String escapedPassword;
        try {
            // Username and password are form-encoded; for example, 'a b&c' becomes 'a+b%26c'.
            // clientId, clientSecret, scope and responseType are inserted as they are.
            escapedUsername = URLEncoder.encode(username, "UTF-8");
            escapedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError("UTF-8 is unknown");
        }

        String requestBody = "client_id=" + clientId + "&grant_type=password&response_type=" + responseType + "&client_secret=" + clientSecret + "&username=" + escapedUsername + "&password=" + escapedPassword + "&scope=" + scope + "&redirect_uri=" + escapedRedirectUri + "&nonce=" + nonce + "&state=" + state;
        // A null callback switches to the TokenRequestTask constructor that casts the context
        // itself to WebClientCallback.
        if(callback != null)
        {
            new TokenRequestTask(context, callback).execute(requestBody);
        } else {
            new TokenRequestTask(context).execute(requestBody);
        }
    }

    public void loginWithPin(String pin, WebClientCallback callback) {
        String nonce = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        String escapedRedirectUri;
        try {
            escapedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            System.err.println(ex);
            escapedRedirectUri = "";
        }
        // The pin is appended without encoding, and username and password are sent empty.
        // TokenRequestTask stores the returned tokens on a 200.
        String requestBody = "client_id=" + clientId + "&grant_type=wellelia_pin&response_type=" + responseType + "&client_secret=" + clientSecret + "&username=&password=&auth_pin=" + pin + "&scope=" + scope + "&redirect_uri=" + escapedRedirectUri + "&nonce=" + nonce + "&state=" + state;
        new TokenRequestTask(context, callback).execute(requestBody);
    }

    /**
     * A silent client does nothing here. Otherwise context must be an Activity: it launches the
     * login screen with its own class as the one to return to, then finishes itself.
     */
    public void startLoginActivity() {
        if(!silent)
        {
            Activity activity = (Activity) this.context;
            Intent openRegisterLogin = new Intent(activity, RegisterLoginActivity.class);
            openRegisterLogin.putExtra("activity_class_on_login", activity.getClass());
            activity.startActivity(openRegisterLogin);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Sends the same intent as startLoginActivity, plus the current intent's extras and the
     * account-invalid message.
     */
    public void startLoginActivityWithBundle() {
        if(!silent) {
            Activity activity = (Activity) this.context;
            Intent openRegisterLogin = new Intent(activity, RegisterLoginActivity.class);
            openRegisterLogin.putExtra("activity_bundle_on_login", activity.getIntent().getExtras());
            openRegisterLogin.putExtra("activity_class_on_login", activity.getClass());
            openRegisterLogin.putExtra("message_account_invalid", activity.getResources().getString(com.wellelia.androidtv.R.string.message_account_invalid));
            activity.startActivity(openRegisterLogin);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Wipes the whole token preferences file, user id included. The static token fields keep their
     * values until the next loadTokens call.
     */
    public void clearTokens() {
        SharedPreferences prefs = context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The dialog's button clears stored tokens only when the current user id is found in the
     * database. Unless FREEZE_RECOMMENDATIONS is set, it also cancels notifications and
     * recommendation work: the job from API 26 on, the service before that. Navigation ignores the
     * silent flag and is skipped only on the login screen.
     */
    public void showLogoutDialog(Activity activity) {
        DialogHelper.createLockedOutDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(activity);
                User user = dbHelper.getUserById(getUserId());
                if (user != null) {
                    SharedPreferences prefs = activity.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.commit();

                    if(!Flags.FREEZE_RECOMMENDATIONS) {
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ProvideDataRecommendationsJobService.cancel(activity.getApplicationContext());
                        } else {
                            Intent recommendationIntent = new Intent(activity.getApplicationContext(), ProvideDataRecommendationsService.class);
                            activity.stopService(recommendationIntent);
                        }
                    }
                }

                if (!(activity instanceof RegisterLoginActivity)) {
                    Intent openRegisterLogin = new Intent(activity, RegisterLoginActivity.class);
                    activity.startActivity(openRegisterLogin);
                    activity.finish();
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }).show();
    }

    public void postSupportDebugSession(String deviceType, String deviceId, String networkType, boolean isProxyEnabled, boolean isVpnEnabled, String os, String deviceVersion, String softwareVersion, WebClientCallback callback) {
        // Booleans become 1 or 0; for example, proxy on and VPN off give "pro":1,"wif":0. String
        // values are inserted as given inside quotes.
        String json = String.format("{\"dt\":\"%s\",\"did\":\"%s\",\"ipa\":\"%s\",\"pro\":%d,\"wif\":%d,\"aiv\":\"%s\",\"osv\":\"%s\",\"apv\":\"%s\"}", deviceType, deviceId, networkType, isProxyEnabled ? 1 : 0, isVpnEnabled ? 1 : 0, os, deviceVersion, softwareVersion);
        postJson(supportDebugSessionUrl, json, new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    public void reactivateSubscription(Integer subscriptionGroupId, WebClientCallback callback) {
        // The group id alone is the JSON body, so 3 is sent as 3. A null id goes through
        // String.valueOf(Object) and is sent as the text null.
        postWithToken(collectionUrl + "/reactivate", "application/json", String.valueOf(subscriptionGroupId), new WebClientCallback() {
            @Override
            public void onResult(ResponseStatus status, String errorMessage, String data) {
                if (status == ResponseStatus.OK) {
                    callback.onResult(status, errorMessage, data);
                } else {
                    callback.onResult(status, errorMessage, null);
                }
            }
        });
    }

    /**
     * Values are form-encoded. The language is the first two letters of the default locale's
     * language, lower-cased, for example 'de'. Any encoding error becomes PRE_EXEC_FAILED before a
     * request is made.
     */
    public void registerMinimal(String email, String password, TypedResponseCallback<RegisterMinimalResult> appCallback) {
        String registerRequest;
        try {
            registerRequest = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
            registerRequest = registerRequest + "&email=" + URLEncoder.encode(email, "utf-8");
            registerRequest = registerRequest + "&password=" + URLEncoder.encode(password, "utf-8");
            registerRequest = registerRequest + "&language=" + URLEncoder.encode(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase(), "utf-8");
        } catch (IOException e) {
            appCallback.onResult(ResponseStatus.PRE_EXEC_FAILED, "Failed to constitute our request body. " + e.getMessage(), null);
            return;
        }

        // Runs BearerPostTask directly with a null bearer, so no refresh wrapper applies.
        // parseRegisterMinimal turns the outcome into a typed result.
        new BearerPostTask(this.context, (status, message, body) -> parseRegisterMinimal(appCallback, status, message, body)).execute(registerMinimalUrl, "application/x-www-form-urlencoded", registerRequest, null);
    }

    private void loadTokens() {
        // The tokens are static, shared by every client: one lock for all of them.
        synchronized (WelleliaWebClient.class) {
            SharedPreferences prefs = this.context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
            String _accessToken = prefs.getString(authTokenKey, null);
            String _refreshToken = prefs.getString(refreshTokenKey, null);
            userId = prefs.getString(currentUserIdKey, null);
            // Both stored values must be present. If tokenCrypto is unsupported, the static fields
            // keep whatever they held before; if either value is missing, both are set to null.
            if (_accessToken != null && _refreshToken != null) {
                try {
                    if (tokenCrypto.isSupported()) {
                        accessToken = tokenCrypto.decrypt(context, Base64.decode(_accessToken.getBytes("UTF-8"), Base64.DEFAULT));
                        refreshToken = tokenCrypto.decrypt(context, Base64.decode(_refreshToken.getBytes("UTF-8"), Base64.DEFAULT));
                    }
                } catch (UnsupportedEncodingException e) {
                    System.err.println(e);
                }
            } else {
                refreshToken = null;
                accessToken = null;
            }

            if (userId == null && accessToken != null) {
                // A JWT has the form header.payload.signature, and index 1 is the payload whose
                // sub claim supplies the user id when none is stored.
                String payload = accessToken.split("\\.")[1];

                while (payload.length() % 4 != 0) payload += "=";

                // The loop above pads the Base64 payload to a multiple of 4; for example, a
                // 22-character payload gets '==' to reach 24.
                byte[] asBytes = Base64.decode(payload, Base64.URL_SAFE);
                String asString = new String(asBytes);
                try {
                    JSONObject subject = (JSONObject) new JSONTokener(asString).nextValue();
                    userId = subject.getString("sub");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean saveTokens(Context context, String json) {
        synchronized (WelleliaWebClient.class) {
            // Without working crypto, nothing is parsed or saved and false is returned. The token
            // tasks then clear stored tokens and report NETWORK_STATUS_CODE_OTHER.
            if (!tokenCrypto.isSupported() || !tokenCrypto.isInitialized()) {
                return false;
            }

            String _refreshToken = "";
            String userID = "";
            String _accessToken = "";
            try {
                // A body that is not a JSON object leaves all three values empty. If a field is
                // missing, values parsed before the JSONException keep them and the rest stay
                // empty.
                Object tokenResponse = new JSONTokener(json).nextValue();
                if (tokenResponse instanceof JSONObject) {
                    JSONObject tokenJSON = (JSONObject) tokenResponse;
                    _accessToken = tokenJSON.getString("access_token");
                    _refreshToken = tokenJSON.getString("refresh_token");
                    String payload = _accessToken.split("\\.")[1];
                    String payloadString = new String(Base64.decode(payload, Base64.URL_SAFE));
                    JSONObject payloadJSON = (JSONObject) new JSONTokener(payloadString).nextValue();
                    userID = payloadJSON.getString("sub");
                }
            } catch (JSONException e) {
                System.err.println(e);
            }
            // The static fields change before encryption, so they hold the parsed values even when
            // the method then returns false.
            accessToken = _accessToken;
            refreshToken = _refreshToken;
            userId = userID;

            try {
                _accessToken = tokenCrypto.encrypt(context, _accessToken.getBytes("UTF-8"));
                _refreshToken = tokenCrypto.encrypt(context, _refreshToken.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                System.err.println(e);
            }

            // A null from encrypt fails the save, and nothing is written. Otherwise all three
            // values go to preferences in one synchronous commit.
            if (_accessToken == null || _refreshToken == null) {
                return false;
            }
            SharedPreferences prefs = this.context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(authTokenKey, _accessToken);
            editor.putString(refreshTokenKey, _refreshToken);
            editor.putString(currentUserIdKey, userID);
            editor.commit();
            return true;
        }
    }

    /**
     * Reads a user response and refreshes the static tokens from preferences. It then stores a
     * User row, sets the analytics identity and long token, and records the refresh time that
     * checkAccountStatus compares against.
     */
    private synchronized void parseUserData(String json) {
        try {
            Object userResponse = new JSONTokener(json).nextValue();
            if (userResponse instanceof JSONObject) {
                JSONObject userJSON = (JSONObject) userResponse;
                WelleliaDatabaseHelper dbHelper = WelleliaDatabaseHelper.getInstance(context);
                // The public part arrives as a JSON string inside the response, so it is parsed a
                // second time. A missing public field throws JSONException, and nothing after this
                // point is stored.
                JSONObject user_public = new JSONObject(userJSON.getString("public"));

                SharedPreferences prefs = context.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE);
                String storedAccessToken = prefs.getString(authTokenKey, null);
                String storedRefreshToken = prefs.getString(refreshTokenKey, null);
                // userId is overwritten with the stored id. The tokens are decrypted only when all
                // three stored values exist and crypto is supported.
                String storedUserId = userId = prefs.getString(currentUserIdKey, null);
                if (storedAccessToken != null && storedRefreshToken != null && storedUserId != null) {
                    try {
                        if (tokenCrypto.isSupported()) {
                            accessToken = tokenCrypto.decrypt(context, Base64.decode(storedAccessToken.getBytes("UTF-8"), Base64.DEFAULT));
                            refreshToken = tokenCrypto.decrypt(context, Base64.decode(storedRefreshToken.getBytes("UTF-8"), Base64.DEFAULT));
                        }
                    } catch (UnsupportedEncodingException e) {
                        System.err.println(e);
                    }
                }

                Date svodEndDate;
                String strEndDate = userJSON.has("svodEndDateUtc") ? userJSON.getString("svodEndDateUtc") : "null";
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // A missing end date is replaced by the epoch, passed through the same UTC format.
                if(strEndDate == null || strEndDate == "null"){
                    // With the epoch in UTC this gives 1970-01-01T00:00:00, which parses back to
                    // time 0.
                    strEndDate = dateFormat.format(new Date(0));
                }
                svodEndDate = dateFormat.parse(strEndDate);
                // The User receives the token strings as stored in preferences, not the decrypted
                // static values. Absent fields fall back to empty strings, 0 or false.
                User user = new User(
                        user_public.has("userId") ? user_public.getString("userId") : "",
                        user_public.has("avatar") ? user_public.getString("avatar") : "",
                        userJSON.has("accountType") ? userJSON.getInt("accountType") : 0,
                        userJSON.has("isSVODAvailable") ? userJSON.getBoolean("isSVODAvailable") : false,
                        svodEndDate,
                        user_public.has("displayName") ? user_public.getString("displayName") : "",
                        storedAccessToken,
                        storedRefreshToken,
                        user_public.has("createdDate") ? user_public.getString("createdDate") : "",
                        userJSON.has("isModerator") ? userJSON.getBoolean("isModerator") : false,
                        userJSON.has("userHasBought") ? userJSON.getBoolean("userHasBought") : false,
                        userJSON.has("isLocked") ? userJSON.getBoolean("isLocked") : false,
                        userJSON.has("secret") ? userJSON.getString("secret") : "",
                        userJSON.has("IsTrialAvailable") ? userJSON.getBoolean("IsTrialAvailable") : false
                );
                dbHelper.addUser(user);

                if(userJSON.has("apiLongToken")){
                    WelleliaAndroidApplication.apiLongToken = userJSON.getString("apiLongToken");
                }
                String userId = user.getUserId();
                if (userId != null && userId.length() > 0) {
                    FirebaseCrashlytics.getInstance().setCustomKey("userId", user.getUserId());
                    WelleliaAndroidApplication.firebaseAnalytics.setUserId(user.getUserId());

                    if(userJSON.has("apiLongToken")){
                        WelleliaAndroidApplication.apiLongToken = userJSON.getString("apiLongToken");
                    }

                    // The branch order sets priority: a valid SVOD account is reported as SVOD
                    // even if the user has also bought content.
                    if (user.isAccountValidSVOD()) {
                        WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("AccountType", "SVOD");
                    } else if (user.userHasBought()) {
                        WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("AccountType", "PREMIUM");
                    } else {
                        WelleliaAndroidApplication.firebaseAnalytics.setUserProperty("AccountType", "FREE");
                    }
                }

                // Runs whenever the response is a JSON object and parsing succeeds, even with an
                // empty user id. A JSON or date parse error skips it, so the next
                // checkAccountStatus fetches again.
                saveLastRefreshDate(context, new Date());
            }
        } catch (JSONException e) {
            System.err.println(e);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    final void refreshToken(WebClientCallback callback) {
        String nonce = UUID.randomUUID().toString();
        String state = UUID.randomUUID().toString();
        String escapedRedirectUri;
        try {
            escapedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            System.err.println(ex);
            escapedRedirectUri = "";
        }
        // Uses the static refreshToken as currently held, with fresh nonce and state.
        // RefreshTokenTask saves the new tokens before the callback runs; on the 401 paths that
        // callback is one of the Retry classes.
        String requestBody =
                "client_id=" + clientId +
                        "&grant_type=refresh_token&refresh_token=" + refreshToken +
                        "&response_type=" + responseType +
                        "&client_secret=" + clientSecret +
                        "&scope=" + scope +
                        "&redirect_uri=" + escapedRedirectUri +
                        "&nonce=" + nonce +
                        "&state=" + state;
        new RefreshTokenTask(this.context, callback).execute(requestBody);
    }

    /**
     * Field initialisers run before the constructor body, so the value the constructor assigns is
     * not overwritten by this default even though it is declared last.
     */
    private boolean silent = false;
}
