/*
 * Parcelable model for a TV channel: a name key, a display name, an optional channel id, an
 * optional row id and a published flag. It travels between Android components through a Parcel.
 * writeToParcel writes the fields in a fixed order, and the protected Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The shorter constructors leave channelId
 * and id null and isPublished false, so callers fill in only what they know.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TvChannel  implements Parcelable {

    public static final String CHANNEL_NAME_LAST_EP = "Last episodes";
    public static final String CHANNEL_NAME_LAST_FREE_EP = "Last Free episodes";
    public static final String CHANNEL_NAME_WATCHLIST = "Watchlist";
    public static final String CHANNEL_NAME_COLLECTION = "Collection";


    private String channelNameId;
    private String channelName;
    /**
     * channelId and id are boxed so that null can mean "not assigned". writeValue and readValue
     * carry that null through a parcel, which writeLong or writeInt could not.
     */
    private Long channelId;
    private Integer id;
    private boolean isPublished;

    /**
     * Must read in exactly the order writeToParcel writes: two strings, two typed values, then one
     * byte. Changing either side alone shifts every later field.
     */
    protected TvChannel(Parcel in) {
        channelNameId = in.readString();
        channelName = in.readString();
        channelId = (Long) in.readValue(Long.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        isPublished = in.readByte() != 0;
    }

    /**
     * Leaves every reference field null and isPublished false, so a caller filling the object
     * through setters starts from nothing.
     */
    public TvChannel() {

    }

    /**
     * Android's Parcelable contract looks up this static field by name to rebuild instances and
     * typed arrays when unparcelling.
     */
    public static final Creator<TvChannel> CREATOR = new Creator<TvChannel>() {
        @Override
        public TvChannel createFromParcel(Parcel in) {
            return new TvChannel(in);
        }

        @Override
        public TvChannel[] newArray(int size) {
            return new TvChannel[size];
        }
    };

    public TvChannel(String channelNameId, String channelName) {
        this.channelNameId = channelNameId;
        this.channelName = channelName;
        this.channelId = null;
        this.id = null;
        this.isPublished = false;
    }

    public TvChannel(String channelNameId, String channelName, Long channelId) {
        this.channelNameId = channelNameId;
        this.channelName = channelName;
        this.channelId = channelId;
        this.id = null;
        this.isPublished = false;
    }

    public TvChannel(String channelNameId, String channelName, Long channelId, Integer id) {
        this.channelNameId = channelNameId;
        this.channelName = channelName;
        this.channelId = channelId;
        this.id = id;
        this.isPublished = false;

    }

    public TvChannel(String channelNameId, String channelName, Long channelId, Integer id, boolean isPublished ) {
        this.channelNameId = channelNameId;
        this.channelName = channelName;
        this.channelId = channelId;
        this.id = id;
        this.isPublished = isPublished;
    }

    public String getChannelNameId() {
        return channelNameId;
    }

    public void setChannelNameId(String channelNameId) {
        this.channelNameId = channelNameId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setPublished(boolean published) {
        isPublished = published;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelNameId);
        dest.writeString(channelName);
        dest.writeValue(channelId);
        dest.writeValue(id);
        // A boolean has no direct Parcel write here, so it goes out as a byte: true becomes 1 and
        // false becomes 0.
        dest.writeByte((byte) (isPublished ? 1 : 0));
    }
}
