/*
 * Read-only tag record. isIcon decides whether icon or text applies, so consumers should read only
 * the matching field. Absent fields read as null or false.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;

/**
 * Episode tag. An icon tag names its icon ("20", "51", "hd", "720", "4k"); the others carry a text.
 * Serializable because tag lists travel as an Intent extra.
 */
public class Tags implements Serializable {

    private String name;
    private String text;
    private String icon;
    private boolean isIcon;

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isIcon() {
        return isIcon;
    }
}
