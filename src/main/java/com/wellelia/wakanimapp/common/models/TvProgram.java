/*
 * Parcelable model for a TV program: a display name, an optional program id, an optional row id
 * and an optional channel id. The channel id matches TvChannel.channelId in type. Fields cross
 * process or component boundaries through writeToParcel, and come back through CREATOR and the
 * protected Parcel constructor in the same order. The constructors set progressively more fields
 * and leave the rest null.
 */
package com.wellelia.wakanimapp.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TvProgram implements Parcelable {

    private String programName;
    private Long programId;
    private Integer id;
    private Long channelId;

    /**
     * Reads a string and then three typed values, in the order writeToParcel wrote them. A null id
     * or channelId comes back as null rather than 0.
     */
    protected TvProgram(Parcel in) {
        programName = in.readString();
        programId = (Long) in.readValue(Long.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        channelId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public TvProgram() {

    }

    public static final Creator<TvProgram> CREATOR = new Creator<TvProgram>() {
        @Override
        public TvProgram createFromParcel(Parcel in) {
            return new TvProgram(in);
        }

        @Override
        public TvProgram[] newArray(int size) {
            return new TvProgram[size];
        }
    };

    /**
     * id and channelId are left null here; the three-argument form still leaves channelId null.
     */
    public TvProgram(String programName, Long programId) {
        this.programName = programName;
        this.programId = programId;
    }

    public TvProgram(String programName, Long programId, Integer id) {
        this.programName = programName;
        this.programId = programId;
        this.id = id;
    }

    public TvProgram(String programName, Long programId, Integer id, Long channelId) {
        this.programName = programName;
        this.programId = programId;
        this.id = id;
        this.channelId = channelId;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public Long getProgramId() {
        return programId;
    }

    public void setProgramId(Long programId) {
        this.programId = programId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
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
        dest.writeString(programName);
        dest.writeValue(programId);
        dest.writeValue(id);
        // writeValue tags each value with its type, so an unset Long or Integer round-trips as
        // null.
        dest.writeValue(channelId);
    }
}
