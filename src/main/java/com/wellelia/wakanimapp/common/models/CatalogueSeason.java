/*
 * Serializable season with its episode list. FullShowExtended carries a list of these through a
 * parcel with writeSerializable, so the episodes are serialized with it.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Season of a show with its episodes.
 */
public class CatalogueSeason implements Serializable {

    private int idSeason;
    private String name;
    private Date startDate;
    private boolean isActive;
    private ArrayList<CatalogueEpisodeItem> episodes;

    public int getIdSeason() {
        return idSeason;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isActive() {
        return isActive;
    }

    public ArrayList<CatalogueEpisodeItem> getEpisodes() {
        return episodes;
    }
}
