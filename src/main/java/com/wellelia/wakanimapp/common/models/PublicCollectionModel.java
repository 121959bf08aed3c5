/*
 * Parcel form of a collection entry: the show as a nested FullShowExtended parcelable, then the
 * seasons as one serialized list. The constructor and writeToParcel must keep that order.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable collection entry: a show the user bought episodes of, with those seasons.
 */
public class PublicCollectionModel implements Parcelable {

    private FullShowExtended show;
    private ArrayList<PublicCollectionSeason> seasons;

    /**
     * Must read in the order writeToParcel writes: the show, then the seasons serialized.
     */
    @SuppressWarnings("unchecked")
    protected PublicCollectionModel(Parcel in) {
        // writeParcelable records the class name, so this loader finds FullShowExtended.CREATOR
        // and the show's extra fields come back too.
        show = in.readParcelable(FullShowExtended.class.getClassLoader());
        seasons = (ArrayList<PublicCollectionSeason>) in.readSerializable();
    }

    public static final Creator<PublicCollectionModel> CREATOR = new Creator<PublicCollectionModel>() {
        @Override
        public PublicCollectionModel createFromParcel(Parcel in) {
            return new PublicCollectionModel(in);
        }

        @Override
        public PublicCollectionModel[] newArray(int size) {
            return new PublicCollectionModel[size];
        }
    };

    public FullShowExtended getShow() {
        return show;
    }

    public ArrayList<PublicCollectionSeason> getSeasons() {
        return seasons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags pass through unchanged to the show's own writeToParcel.
        dest.writeParcelable(show, flags);
        dest.writeSerializable(seasons);
    }
}
