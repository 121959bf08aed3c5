/*
 * Read-only catalogue episode, with a few fields exposed under two names. Being Serializable, it
 * travels inside parcels as part of FullShowExtended's seasons and next episode. The types of its
 * fields, Tags and CatalogueSeason included, need to be Serializable too.
 */
package com.wellelia.wakanimapp.common.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Episode of a catalogue season. numero is its number in the season; playTime and duration are in
 * seconds. season is only sent where the episode stands alone (next episode to see, episode page).
 */
public class CatalogueEpisodeItem implements Serializable {

    private Integer id;
    private Integer numero;
    private String metaTitle;
    private String imageUrl;
    private Integer playTime;
    private Integer duration;
    private ArrayList<Tags> tags;
    private boolean isAlreadyBought;
    private boolean isHaveFree;
    private boolean isHaveSVOD;
    private boolean isActive;
    private boolean isVisibleForEndUser;
    private CatalogueSeason season;

    public Integer getId() {
        return id;
    }

    /**
     * Same value as getId, unboxed to int.
     */
    public int getEpisodeId() {
        return id;
    }

    public Integer getNumero() {
        return numero;
    }

    /**
     * Same value as getNumero.
     */
    public Integer getEpisodeNumber() {
        return numero;
    }

    public String getMetaTitle() {
        return metaTitle;
    }

    public String getTrueImageUrl() {
        return imageUrl;
    }

    /**
     * FullShowExtended compares this with duration to get the watched percentage.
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

    public boolean isAlreadyBought() {
        return isAlreadyBought;
    }

    public boolean isHaveFree() {
        return isHaveFree;
    }

    public boolean isHaveSVOD() {
        return isHaveSVOD;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isVisibleForEndUser() {
        return isVisibleForEndUser;
    }

    public CatalogueSeason getSeason() {
        return season;
    }
}
