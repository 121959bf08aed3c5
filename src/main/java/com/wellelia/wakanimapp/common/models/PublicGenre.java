/*
 * Holds a genre's id, name and show count so it can travel between Android components as a Parcel
 * or through Java serialization. writeToParcel writes the fields and CREATOR reads them back
 * through the protected constructor, in the same order. id and name are fixed once built; quantity
 * alone can be changed, through setQuantity.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable genre. quantity is the number of catalogue shows in it, counted by the app.
 */
public class PublicGenre implements Parcelable, Serializable {

    private int id;
    private String name;
    private int quantity;

    /**
     * Must read in the order writeToParcel writes: id, name, quantity.
     */
    protected PublicGenre(Parcel in) {
        id = in.readInt();
        name = in.readString();
        quantity = in.readInt();
    }

    /**
     * Framework entry point for unparcelling. newArray returns a null-filled array of the
     * requested size.
     */
    public static final Creator<PublicGenre> CREATOR = new Creator<PublicGenre>() {
        @Override
        public PublicGenre createFromParcel(Parcel in) {
            return new PublicGenre(in);
        }

        @Override
        public PublicGenre[] newArray(int size) {
            return new PublicGenre[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(quantity);
    }
}
