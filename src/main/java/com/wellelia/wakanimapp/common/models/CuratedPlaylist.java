/*
 * Playlist row read as a name plus the shows it lists, in list order.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * Named playlist of shows shown as one row.
 */
public class CuratedPlaylist {

    private String name;
    private ArrayList<CatalogueShow> series;

    public String getName() {
        return name;
    }

    public ArrayList<CatalogueShow> getSeries() {
        return series;
    }
}
