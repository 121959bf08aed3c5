/*
 * Serves as the base activity for the TV screens and also hosts a static Play Billing subscription
 * purchase flow. purchaseSubscription builds a billing client and connects it. It then fetches
 * offers from the web client, queries SKU details for the type-1 offers and launches the billing
 * flow on the first SKU returned. When the purchase arrives, the bought SKU is matched against the
 * cached offers and the purchase is registered with the backend. The offer list is static state
 * guarded by offersLock, and the queried SkuDetails reach the purchase listener through its field.
 * Instances set up fonts, the web client and the database helper before super.onCreate, and can
 * draw a Glide-loaded background once setupBackground has run.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.models.GoogleBillingResultHandlerInterface;
import com.wellelia.wakanimapp.common.models.SubscriptionOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionProviderOfferModel;
import com.wellelia.wakanimapp.common.models.SubscriptionPurchaseAndroidModel;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.helpers.BaseContextHelper;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class WelleliaActivity extends FragmentActivity{

    @Keep public static String ActivityMetric = "FLFv+R7X/s8ck=";
    private static String logTag = "PURCHASE";

    public final BaseContextHelper contextHelper = new BaseContextHelper(this);
    /**
     * Loaded in onCreate before super.onCreate, so subclasses and fragments can read it from then
     * on.
     */
    public Typeface mediumTypeface;
    /**
     * Filled by ensureInitialized and shared with subclasses; null only until onCreate has run.
     */
    public WelleliaDatabaseHelper databaseHelper;
    public WelleliaWebClient webClient;

    /**
     * Static, and shared by every instance. Each purchaseSubscription call replaces it, and
     * onDestroy of any WelleliaActivity ends whichever client is current.
     */
    private static BillingClient billingClient;

    /**
     * Holds the last offer list fetched during a purchase, kept across activities because it is
     * static. It is written in handleOffersResponse and read in onPurchasesUpdated to map the
     * bought SKU back to offer ids. It stays null until the first successful offer fetch.
     */
    private static List<SubscriptionOfferModel> subscriptionOffers = null;
    /**
     * Monitor for every read and write of subscriptionOffers; each holder calls notifyAll before
     * releasing it, which wakes any thread waiting on it.
     */
    private final static Object offersLock = new Object();

    // Billing------------------------

    public static void startChoosePlanActivity(Activity parent, boolean loadHomeOnExit) {
        // Reuses RegisterLoginActivity in choose-plan-only mode; loadHomeOnExit travels as an
        // extra for that activity to read.
        Intent intent = new Intent(parent, RegisterLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("isChoosePlanOnly", true);
        intent.putExtra("loadHomeOnExit", loadHomeOnExit);
        parent.startActivity(intent);
        // Fade transition replaces the default activity animation.
        parent.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Runs a whole purchase asynchronously, and the outcome reaches resultHandler.Callback once.
     * It is true only when the backend answers "true" for the registered purchase. The listener is
     * built before the client because the builder must receive it.
     */
    public static void purchaseSubscription(final Activity activity, GoogleBillingResultHandlerInterface resultHandler){
        // A new web client bound to this activity, captured by both the purchase listener and the
        // connection callbacks.
        WelleliaWebClient webClient = new WelleliaWebClient(activity);
        PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener() {

            // The backend reply is compared case-insensitively with "true". Any other value,
            // including null, shows the could-not-complete dialog and reports false.
            private static void deliverPurchaseResult(Activity activity, GoogleBillingResultHandlerInterface resultHandler, WelleliaWebClient.ResponseStatus status, String errmsg, String item) {
                boolean success = false;
                if (item != null && item.toLowerCase().equals("true")) {
                    Log.d(logTag, "Successfully bought a subscription.");
                    success = true;
                } else {
                    DialogHelper.showErrorDialog(activity, activity.getString(R.string.could_not_complete_purchase));
                }
                resultHandler.Callback(success);
            }

            @Override
            public void onPurchasesUpdated(final BillingResult billingResult, @Nullable List<Purchase> purchases) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        // Only a result with exactly one purchase goes on. Null, empty or several
                        // purchases fall to the else branch with format argument 1.
                        if(purchases != null && purchases.size() == 1) {
                            Purchase purchase = purchases.get(0);

                            // Offer ids start at -1, the not-found marker checked after the offer
                            // lookup.
                            SubscriptionPurchaseAndroidModel model = new SubscriptionPurchaseAndroidModel();
                            model.clientId = "YOUR_CLIENT_ID";
                            model.token = purchase.getPurchaseToken();
                            model.packageName = activity.getApplicationContext().getPackageName();
                            model.selectedOfferId = -1;
                            model.selectedProviderOfferId = -1;
                            model.purchaseState = purchase.getPurchaseState();
                            model.orderId = purchase.getOrderId();
                            // The client id and version are fixed values sent with every
                            // registration.
                            model.purchaseClientVersion = "2";

                            // The first SKU id of the purchase is the key compared with each
                            // offer's providerId.
                            String googlePack = purchase.getSkus().get(0);

                            synchronized (offersLock) {
                                if (subscriptionOffers != null) {
                                    for (SubscriptionOfferModel offer : subscriptionOffers) {
                                        // The first offer whose linked provider offer has this
                                        // providerId wins. Unlike the query side, subscriptionType
                                        // is not checked here.
                                        if (offer != null && offer.linkedSubscriptionProviderOffer != null && offer.linkedSubscriptionProviderOffer.providerId.equals(googlePack)) {
                                            model.selectedOfferId = offer.linkedSubscriptionProviderOffer.subscriptionOfferId;
                                            model.selectedProviderOfferId = offer.linkedSubscriptionProviderOffer.id;
                                            break;
                                        }
                                    }
                                }
                                offersLock.notifyAll();
                            }

                            // An id still at -1 means no cached offer matched, or offers were
                            // never fetched. This reports false with format argument 2 and skips
                            // both registration and tracking.
                            if(model.selectedOfferId == -1 || model.selectedProviderOfferId == -1) {
                                String messageFormat = activity.getString(R.string.cannot_find_selected_offer);
                                DialogHelper.showErrorDialog(activity, String.format(messageFormat, 2));
                                resultHandler.Callback(false);
                                break;
                            }

                            // Sends the token and matched ids to the backend; the result comes
                            // later through deliverPurchaseResult.
                            webClient.purchaseSubscription(model, (status, errmsg, item) -> {
                                deliverPurchaseResult(activity, resultHandler, status, errmsg, item);
                            });

                            // skuDetails is this listener's own field, set in handleSkuDetails
                            // before launchBillingFlow, so it describes the SKU shown in the flow.
                            String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                            // Price in micros, so 4.99 arrives as 4990000.
                            long priceAmountMicros = skuDetails.getPriceAmountMicros();

                            // Reports the subscription with price, SKU, order id, signature and
                            // token. Tracking runs right after the backend request is sent, not
                            // after its reply.
                            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                                    priceAmountMicros,
                                    priceCurrencyCode,
                                    googlePack,
                                    purchase.getOrderId(),
                                    purchase.getSignature(),
                                    purchase.getPurchaseToken());

                            subscription.setPurchaseTime(purchase.getPurchaseTime());

                            Adjust.trackPlayStoreSubscription(subscription);
                            Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"));

                        }else{
                            String messageFormat = activity.getString(R.string.cannot_find_selected_offer);
                            DialogHelper.showErrorDialog(activity, String.format(messageFormat, 1));
                            resultHandler.Callback(false);
                        }
                        break;
                    // A cancelled purchase reports false without a dialog.
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        resultHandler.Callback(false);
                        break;
                    default:
                        // Other codes get a dialog whose text comes from billingErrorMessage.
                        DialogHelper.showErrorDialog(activity, billingErrorMessage(activity, billingResult.getResponseCode()));
                        resultHandler.Callback(false);
                }
            }
        };

        // The listener must be attached at build time so results of launchBillingFlow reach it.
        // This assignment replaces the static client that onDestroy ends.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchaseUpdateListener).build();
        startBillingConnection(webClient, activity, billingClient, resultHandler, purchaseUpdateListener, 0);
    }

    /**
     * Chains the steps: setup finished, then offers fetched, then SKU details queried, then
     * billing flow launched. Each failure before launch ends the connection, shows a dialog unless
     * the user cancelled, and reports false.
     */
    private static void startBillingConnection(WelleliaWebClient webClient, Activity activity, BillingClient client, GoogleBillingResultHandlerInterface resultHandler, PurchaseUpdateListener purchaseUpdateListener, int retry) {
        client.startConnection(new BillingClientStateListener() {

            // Only the first SKU of the returned list is bought, in the order the library returns
            // them.
            private static void handleSkuDetails(BillingClient client, Activity activity, GoogleBillingResultHandlerInterface resultHandler, PurchaseUpdateListener purchaseUpdateListener, BillingResult billingResult, List skuDetailsList) {
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        if(skuDetailsList.size() > 0) {
                            // Stored before launching so onPurchasesUpdated can read price and
                            // currency when the purchase arrives.
                            purchaseUpdateListener.skuDetails = (SkuDetails) skuDetailsList.get(0);
                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails((SkuDetails) skuDetailsList.get(0))
                                    .build();

                            // Opens the Play purchase UI and keeps the connection open. The
                            // outcome is delivered to the purchase listener, not here.
                            client.launchBillingFlow(activity, purchaseParams);
                        } else {
                            // An empty SKU list reports false with format argument 3.
                            client.endConnection();
                            DialogHelper.showErrorDialog(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 3));
                            resultHandler.Callback(false);
                        }
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        // The user has cancelled
                        client.endConnection();
                        resultHandler.Callback(false);
                        break;
                    default:
                        client.endConnection();
                        DialogHelper.showErrorDialog(activity, billingErrorMessage(activity, billingResult.getResponseCode()));
                        resultHandler.Callback(false);
                }
            }

            // The error dialogs tell cases apart by format argument: 1 for a non-OK status and 2
            // for a null or empty list. A SUBSCRIPTION_EXCEPTION shows the server's message as it
            // is.
            private static void handleOffersResponse(BillingClient client, Activity activity, GoogleBillingResultHandlerInterface resultHandler, PurchaseUpdateListener purchaseUpdateListener, WelleliaWebClient.ResponseStatus status, String message, List<SubscriptionOfferModel> offers) {
                if(status == WelleliaWebClient.ResponseStatus.SUBSCRIPTION_EXCEPTION) {
                    client.endConnection();
                    DialogHelper.showErrorDialog(activity, message);
                    resultHandler.Callback(false);
                } else if(status != WelleliaWebClient.ResponseStatus.OK) {
                    client.endConnection();
                    DialogHelper.showErrorDialog(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 1));
                    resultHandler.Callback(false);
                } else if(offers == null || offers.size() == 0) {
                    client.endConnection();
                    DialogHelper.showErrorDialog(activity, String.format(activity.getString(R.string.could_not_retrieve_offers), 2));
                    resultHandler.Callback(false);
                } else {
                    List<String> skuList = new ArrayList<String>();

                    synchronized (offersLock) {

                        // Caches the whole list, including offers not of type 1, for the match in
                        // onPurchasesUpdated.
                        subscriptionOffers = offers;

                        for (SubscriptionOfferModel offer : offers) {
                            // Only offers of subscriptionType 1 with a linked provider offer give
                            // a SKU id, so offers of types 1, 2 and 1 give two ids.
                            if(offer != null && offer.linkedSubscriptionProviderOffer != null && offer.subscriptionType == 1) {
                                skuList.add(offer.linkedSubscriptionProviderOffer.providerId);
                            }
                        }

                        offersLock.notifyAll();
                    }

                    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                    // Queries the ids as subscription SKUs, not one-time products.
                    skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                    client.querySkuDetailsAsync(skuDetailsParams.build(),
                            (responseCode, skuDetailsList) -> {
                                handleSkuDetails(client, activity, resultHandler, purchaseUpdateListener, responseCode, skuDetailsList);
                            }
                    );
                }
            }

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                switch(billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        // Offers are fetched only after a successful billing setup.
                        webClient.getSubscriptionOffers((status, message, offers) -> {
                            handleOffersResponse(client, activity, resultHandler, purchaseUpdateListener, status, message, offers);
                        });
                        break;
                    default:
                        client.endConnection();
                        // A cancelled setup skips the dialog but still reports false.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
                            DialogHelper.showErrorDialog(activity, billingErrorMessage(activity, billingResult.getResponseCode()));
                        resultHandler.Callback(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Maps a billing response code to a localized message. OK returns the literal "OK" without a
     * resource, and any code not listed falls to the unknown-error string. For example,
     * ITEM_ALREADY_OWNED gives google_billing_item_already_owned.
     */
    private static String billingErrorMessage(Context context, int errcode) {
        int id;

        switch(errcode) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                id = R.string.google_billing_unavailable_message;
                break;
            case BillingClient.BillingResponseCode.ERROR:
                id = R.string.google_billing_error_message;
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                id = R.string.google_billing_developper_error_message;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                id = R.string.google_billing_feature_not_supported;
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                id = R.string.google_billing_purchase_cancelled;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                id = R.string.google_billing_service_unavailable;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                id = R.string.google_billing_service_disconnected;
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                id = R.string.google_billing_service_timeout;
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                id = R.string.google_billing_item_unavailable;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                id = R.string.google_billing_item_already_owned;
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                id = R.string.google_billing_item_not_owned;
                break;
            default:
                id = R.string.google_billing_unknown_error;
        }

        return context.getString(id);
    }

    /**
     * Adds a SkuDetails slot to the purchase listener, so the connection code can pass on the SKU
     * it queried after both objects were created.
     */
    private static abstract class PurchaseUpdateListener implements PurchasesUpdatedListener {
        public SkuDetails skuDetails;
    }

    // End Billing------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Only logs network access and custom slow calls on the main thread; nothing crashes.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .detectCustomSlowCalls()
                .penaltyLog()
                .build());
        // Logs leaked SQLite cursors, unclosed closables and leaked activities for the whole
        // process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .detectActivityLeaks()
                .penaltyLog()
                .build());

        // Only the medium face is kept in a field.
        this.mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-medium-webfont.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/geomanist-regular-webfont.ttf");


        // Runs before super.onCreate so anything created during it, such as restored fragments,
        // already finds webClient and databaseHelper set.
        ensureInitialized();
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates each member only while it is null, so repeated calls from onCreate, onStart and
     * onResume are harmless.
     */
    private void ensureInitialized() {
        if(this.webClient == null)
            this.webClient = new WelleliaWebClient(this);
        if(this.databaseHelper == null)
           this.databaseHelper = WelleliaDatabaseHelper.getInstance(this);
    }

    public static void openChoosePlan(Activity parent){
        // Same as startChoosePlanActivity with loadHomeOnExit false.
        startChoosePlanActivity(parent, false);
    }

    // BACKGROUND MODEL
    private DisplayMetrics displayMetrics;
    /**
     * Default background, used as the Glide error drawable.
     */
    private Drawable backgroundDrawable;
    private BackgroundManager backgroundManager;


    /**
     * Must run before loadBackgroundImage, getScreenWidth or getScreenHeight, which read the
     * manager and metrics set here.
     */
    protected void setupBackground(){
        // Initialize background manager
        this.backgroundManager = BackgroundManager.getInstance(this);
        this.backgroundManager.attach(getWindow());
        // Clears any bitmap left on the shared manager.
        this.backgroundManager.setBitmap(null);

        // The dim layer is drawn over whatever bitmap is set.
        this.backgroundManager.setDimLayer(ContextCompat.getDrawable(this, R.color.colorBackgroundActivityOverlay));
        this.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.default_background);

        this.displayMetrics = new DisplayMetrics();
        // The default display's size becomes the target size for background loads.
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
    }


    protected void loadBackgroundImage(final String url) {

        // Centre-cropped to fill the screen, with high priority.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .error(this.backgroundDrawable)
                .priority(Priority.HIGH);

        // Decoded as a Bitmap because BackgroundManager takes one; the target is sized to the
        // screen.
        Glide.with(this).asBitmap()
            .load(url)
            .apply(requestOptions).into(new SimpleTarget<Bitmap>(
                getScreenWidth(),
                getScreenHeight()) {

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // A successful load replaces the background bitmap.
                backgroundManager.setBitmap(resource);
            }
        });
    }

    public int getScreenHeight() {
        // Reads metrics set by setupBackground; called earlier, displayMetrics is still null.
        return this.displayMetrics.heightPixels;
    }

    public int getScreenWidth() {
        return this.displayMetrics.widthPixels;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(billingClient != null)
            billingClient.endConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again in case the fields are needed before onResume.
        ensureInitialized();
    }

    @Override
    protected void onResume() {
        // Must come first because webClient is used on the next line.
        ensureInitialized();
        // Checks the account status with the backend and logs the screen's class name on every
        // resume.
        this.webClient.checkAccountStatus();
        Analytics.logNavigation(getClass().getName());
        super.onResume();
    }
}
