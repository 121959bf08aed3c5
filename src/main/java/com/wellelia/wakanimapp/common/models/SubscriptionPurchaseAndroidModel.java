/*
 * Public mutable fields with no logic. Renaming a field changes the JSON key the server receives,
 * and int fields left unset go out as 0.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Purchase sent to the account server; plain Gson writes the field names as JSON keys.
 */
public class SubscriptionPurchaseAndroidModel {

    public String clientId;
    public String token;
    public String packageName;
    public int selectedOfferId;
    public int selectedProviderOfferId;
    public int purchaseState;
    public String orderId;
    public String purchaseClientVersion;
}
