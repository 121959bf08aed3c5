/*
 * Read-only episode summary: every field is private and has only a getter, so it is filled at
 * field level and never changed here. The boxed Integer fields read as null when the source omits
 * them, so callers must check them before unboxing. The booleans default to false. getTrueImageUrl
 * returns imageUrl unchanged.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * Short episode view (watchlist, viewed, next and previous episode). playTime and duration are in
 * seconds.
 */
public class SmallEpisodeViewModel {

    /**
     * Boxed so that a missing id reads as null rather than 0.
     */
    private Integer episodeId;
    private Integer episodeNumber;
    private String title;
    private String imageUrl;
    private CatalogueShow show;
    private Integer playTime;
    private Integer duration;
    private ArrayList<Tags> tags;
    private boolean isAlreadyBought;
    private boolean isHaveFree;
    private boolean isHaveSVOD;

    public Integer getEpisodeId() {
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

    public CatalogueShow getShow() {
        return show;
    }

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
}
