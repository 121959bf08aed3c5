package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's Play Store subscription record, which Maven Central does not
 * serve: only the members this app calls.
 */
public class AdjustPlayStoreSubscription {
    private final long price;
    private final String currency;
    private final String sku;
    private final String orderId;
    private long purchaseTime;

    /**
     * The signature and purchase token are dropped; the public SDK keeps them for purchase
     * verification.
     */
    public AdjustPlayStoreSubscription(long price, String currency, String sku, String orderId, String signature, String purchaseToken) {
        this.price = price;
        this.currency = currency;
        this.sku = sku;
        this.orderId = orderId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    @Override
    public String toString() {
        return sku + " " + orderId + " " + price + " " + currency + " at " + purchaseTime;
    }
}
