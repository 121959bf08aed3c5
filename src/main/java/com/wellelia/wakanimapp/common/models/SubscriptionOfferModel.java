/*
 * Links an offer's type number to the store-side offer it is sold through.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Subscription offer with its store product, read with plain Gson.
 */
public class SubscriptionOfferModel {

    public int subscriptionType;
    public SubscriptionProviderOfferModel linkedSubscriptionProviderOffer;
}
