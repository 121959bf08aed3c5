/*
 * Two public strings, each null when the JSON lacks it.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Web site and country of the support configuration, read with plain Gson.
 */
public class SupportConfiguration {

    public String websiteId;
    public String country;
}
