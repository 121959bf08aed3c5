/*
 * Collection episode with its number, title, image, progress, tags and purchase flags. It is
 * Serializable because PublicCollectionModel writes its seasons, which hold these, with
 * writeSerializable, so Tags has to be Serializable too.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Episode of a season in the user's collection. isBought tells that it belongs to the collection's
 * purchase, isAlreadyBought that the user owns it. playTime and duration are in seconds.
 */
public class PublicCollectionEpisodeItem implements Serializable {

    /**
     * Primitive, unlike CatalogueEpisodeItem's boxed id, so it always holds a number.
     */
    private int episodeId;
    private Integer episodeNumber;
    private String title;
    private String imageUrl;
    private Integer playTime;
    private Integer duration;
    private ArrayList<Tags> tags;
    private boolean isActive;
    /**
     * Counted by PublicCollectionSeason.getNbTotalEpisodesBought; isAlreadyBought is not.
     */
    private boolean isBought;
    private boolean isAlreadyBought;
    private boolean isHaveFree;
    private boolean isHaveSVOD;

    public int getEpisodeId() {
        return episodeId;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getTrueImageUrl() {
        return imageUrl;
    }

    /**
     * Seconds, as is duration; both are boxed, so a missing value is null.
     */
    public Integer getPlayTime() {
        return playTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public ArrayList<Tags> getTags() {
        return tags;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isBought() {
        return isBought;
    }

    public boolean isAlreadyBought() {
        return isAlreadyBought;
    }

    public boolean isHaveFree() {
        return isHaveFree;
    }

    public boolean isHaveSVOD() {
        return isHaveSVOD;
    }
}
