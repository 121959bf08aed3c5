/*
 * subscriptionOfferId points back, by id, to the offer this store entry belongs to.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Store side of an offer: providerId is the store product id (SKU).
 */
public class SubscriptionProviderOfferModel {

    public int id;
    public int subscriptionOfferId;
    public String providerId;
}
