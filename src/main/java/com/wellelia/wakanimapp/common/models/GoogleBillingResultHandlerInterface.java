/*
 * Single-method listener receiving a purchase's outcome as one boolean.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Told whether a store purchase went through.
 */
public interface GoogleBillingResultHandlerInterface {

    void Callback(boolean success);
}
