/*
 * Show page model built on CatalogueShow. Its parcel layout is the parent's fields followed by its
 * own. Its helpers derive display values from the loaded data: a season count, a joined genre list
 * and a progress percentage. Seasons, the next episode and the spotlight end date go through Java
 * serialization inside the parcel, so their classes must stay Serializable.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Show page: the catalogue show with synopsis, spotlight, seasons and where the user stands in it.
 * isContinueWatching tells that the user has started the show; nextEpisodeToSee is then the
 * episode to play, either the one in progress or, when isContinueWatchingNextEpisode, the one
 * after the last finished.
 */
public class FullShowExtended extends CatalogueShow {

    private String synopsis;
    private String spotLight;
    private Date spotLightEnd;
    private ArrayList<CatalogueSeason> seasons;
    private boolean isContinueWatching;
    private boolean isContinueWatchingNextEpisode;
    private CatalogueEpisodeItem nextEpisodeToSee;

    /**
     * Reads the show's fields first, then these in the order writeToParcel writes them. Seasons and
     * the next episode travel serialized.
     */
    @SuppressWarnings("unchecked")
    protected FullShowExtended(Parcel in) {
        // Must come first: the parent's fields were written first, so reading anything before them
        // would shift every later value.
        super(in);
        synopsis = in.readString();
        spotLight = in.readString();
        spotLightEnd = (Date) in.readSerializable();
        seasons = (ArrayList<CatalogueSeason>) in.readSerializable();
        isContinueWatching = in.readByte() != 0;
        isContinueWatchingNextEpisode = in.readByte() != 0;
        nextEpisodeToSee = (CatalogueEpisodeItem) in.readSerializable();
    }

    /**
     * Hides CatalogueShow.CREATOR, so a parcel written by this class is rebuilt with its extra
     * fields.
     */
    public static final Creator<FullShowExtended> CREATOR = new Creator<FullShowExtended>() {
        @Override
        public FullShowExtended createFromParcel(Parcel in) {
            return new FullShowExtended(in);
        }

        @Override
        public FullShowExtended[] newArray(int size) {
            return new FullShowExtended[size];
        }
    };

    public String getSynopsis() {
        return synopsis;
    }

    public String getSpotLight() {
        return spotLight;
    }

    public Date getSpotLightEnd() {
        return spotLightEnd;
    }

    public ArrayList<CatalogueSeason> getSeasons() {
        return seasons;
    }

    public int getNbSeasons() {
        // A show sent without seasons counts 0 rather than failing.
        return seasons == null ? 0 : seasons.size();
    }

    /**
     * Genre names joined with ", ", e.g. "Action, Comedy".
     */
    public String getGenresList() {
        StringBuilder list = new StringBuilder();
        // With no genres the result is the empty string; the separator goes before every name but
        // the first.
        if (getGenres() != null) {
            for (PublicGenre genre : getGenres()) {
                if (list.length() > 0) {
                    list.append(", ");
                }
                list.append(genre.getName());
            }
        }
        return list.toString();
    }

    public boolean isContinueWatching() {
        return isContinueWatching;
    }

    public boolean isContinueWatchingNextEpisode() {
        return isContinueWatchingNextEpisode;
    }

    public CatalogueEpisodeItem getNextEpisodeToSee() {
        return nextEpisodeToSee;
    }

    /**
     * Percentage (0-100) of the next episode to see already watched; 0 without that episode or
     * its play time and duration.
     */
    public int getProgressNextEpisode() {
        if (nextEpisodeToSee == null || nextEpisodeToSee.getPlayTime() == null
                || nextEpisodeToSee.getDuration() == null || nextEpisodeToSee.getDuration() <= 0) {
            return 0;
        }
        // Whole percent, truncated: 600 s played of 1440 gives 60000 / 1440 = 41; a play time past
        // the duration is capped at 100.
        return Math.min(100, nextEpisodeToSee.getPlayTime() * 100 / nextEpisodeToSee.getDuration());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent first, mirroring the constructor; the string, byte and serializable order below
        // must match it step for step.
        super.writeToParcel(dest, flags);
        dest.writeString(synopsis);
        dest.writeString(spotLight);
        dest.writeSerializable(spotLightEnd);
        dest.writeSerializable(seasons);
        dest.writeByte((byte) (isContinueWatching ? 1 : 0));
        dest.writeByte((byte) (isContinueWatchingNextEpisode ? 1 : 0));
        dest.writeSerializable(nextEpisodeToSee);
    }
}
