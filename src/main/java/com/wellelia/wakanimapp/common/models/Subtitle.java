/*
 * Read-only language, URL and default flag for one track. isDefault is false when the source omits
 * it.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Subtitle track of an episode stream.
 */
public class Subtitle {

    private String lang;
    private String url;
    private boolean isDefault;

    public String getLang() {
        return lang;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
