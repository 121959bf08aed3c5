/*
 * Show summary that crosses activity boundaries as a Parcelable and can also be Java-serialized
 * inside episodes. The parcel layout is a fixed sequence shared by the constructor and
 * writeToParcel. FullShowExtended extends it by writing its own fields after these.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parcelable catalogue show. redirectToShowItem, when not null and not -1, is the show to open
 * in its place.
 */
public class CatalogueShow implements Parcelable, Serializable {

    private int idShowItem;
    /**
     * Boxed so a missing redirect can be null and survive the parcel as null.
     */
    private Integer redirectToShowItem;
    private String name;
    private String originalName;
    private ArrayList<PublicGenre> genres;
    private float rating;
    private String smallSummary;
    private int yearBroadcasting;
    private String imageUrl;
    private String hqImageUrl;
    private boolean isFollowedByMe;

    /**
     * Must read in the order writeToParcel writes. Subclasses read their own fields after these.
     */
    protected CatalogueShow(Parcel in) {
        idShowItem = in.readInt();
        // readValue pairs with writeValue, which records the type, so a null redirect comes back
        // as null instead of 0.
        redirectToShowItem = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        originalName = in.readString();
        // Genres are parcelled with PublicGenre's CREATOR; createTypedArrayList must run at the
        // same step where writeTypedList wrote the list.
        genres = in.createTypedArrayList(PublicGenre.CREATOR);
        rating = in.readFloat();
        smallSummary = in.readString();
        yearBroadcasting = in.readInt();
        imageUrl = in.readString();
        hqImageUrl = in.readString();
        // A boolean travels as one byte, 1 for true and 0 for false.
        isFollowedByMe = in.readByte() != 0;
    }

    /**
     * Builds only the base class; a subclass has to declare its own CREATOR for its extra fields
     * to be read.
     */
    public static final Creator<CatalogueShow> CREATOR = new Creator<CatalogueShow>() {
        @Override
        public CatalogueShow createFromParcel(Parcel in) {
            return new CatalogueShow(in);
        }

        @Override
        public CatalogueShow[] newArray(int size) {
            return new CatalogueShow[size];
        }
    };

    public int getIdShowItem() {
        return idShowItem;
    }

    public Integer getRedirectToShowItem() {
        return redirectToShowItem;
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public ArrayList<PublicGenre> getGenres() {
        return genres;
    }

    public float getRating() {
        return rating;
    }

    public String getSmallSummary() {
        return smallSummary;
    }

    public int getYearBroadcasting() {
        return yearBroadcasting;
    }

    public String getTrueImageUrl() {
        return imageUrl;
    }

    /**
     * High-quality image, or the standard one when the show has none.
     */
    public String getTrueHQImageUrl() {
        return getTrueHQImageUrl(false);
    }

    /**
     * With hqOnly the result is null when the show has no high-quality image, so that the caller
     * can fall back itself.
     */
    public String getTrueHQImageUrl(boolean hqOnly) {
        if (hqImageUrl == null || hqImageUrl.isEmpty()) {
            // E.g. with hqImageUrl "", hqOnly false returns imageUrl and hqOnly true returns null.
            return hqOnly ? null : imageUrl;
        }
        return hqImageUrl;
    }

    public boolean isFollowedByMe() {
        return isFollowedByMe;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here has to be read at the same step in the constructor, and a
        // subclass's fields always follow the last one.
        dest.writeInt(idShowItem);
        dest.writeValue(redirectToShowItem);
        dest.writeString(name);
        dest.writeString(originalName);
        dest.writeTypedList(genres);
        dest.writeFloat(rating);
        dest.writeString(smallSummary);
        dest.writeInt(yearBroadcasting);
        dest.writeString(imageUrl);
        dest.writeString(hqImageUrl);
        dest.writeByte((byte) (isFollowedByMe ? 1 : 0));
    }
}
