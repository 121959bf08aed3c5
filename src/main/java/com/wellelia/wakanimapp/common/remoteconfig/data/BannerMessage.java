/*
 * Parcelable holder for one banner text in three languages (en, fr, de). The fields are filled
 * from remote config JSON or by the constructor and setters, and they travel as three strings in a
 * fixed order. getMessageWithLocale picks the text for a locale's language code, and
 * shouldDisplayMessage builds on it to decide whether anything should be shown.
 */
package com.wellelia.wakanimapp.common.remoteconfig.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class BannerMessage implements Parcelable {
    private String en;
    private String fr;
    private String de;

    /**
     * Reads en, fr, de in the same order writeToParcel writes them. A null field round-trips as
     * null.
     */
    protected BannerMessage(Parcel in) {
        en = in.readString();
        fr = in.readString();
        de = in.readString();
    }

    public static final Creator<BannerMessage> CREATOR = new Creator<BannerMessage>() {
        @Override
        public BannerMessage createFromParcel(Parcel in) {
            return new BannerMessage(in);
        }

        @Override
        public BannerMessage[] newArray(int size) {
            return new BannerMessage[size];
        }
    };

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public BannerMessage(String en, String fr, String de) {
        this.en = en;
        this.fr = fr;
        this.de = de;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(en);
        dest.writeString(fr);
        dest.writeString(de);
    }

    /**
     * True only when the locale's language has a non-empty message. Languages other than en, fr
     * and de map to "" and give false, as does a language the remote config leaves out (null).
     */
    public boolean shouldDisplayMessage(Locale currentLocale) {
        String msg = getMessageWithLocale(currentLocale);
        return msg != null && !msg.isEmpty();
    }

    /**
     * Switches on the bare language code. For example, Locale.FRANCE gives "fr" and returns the fr
     * field, and Locale.CANADA_FRENCH also gives "fr". Spanish ("es") falls to default and returns
     * "". The result can be null when the matching field was never set.
     */
    public String getMessageWithLocale(Locale locale) {
        String message;
        switch (locale.getLanguage()) {
            case "en":
                message = getEn();
                break;
            case "fr":
                message = getFr();
                break;
            case "de":
                message = getDe();
                break;
            default:
                message = "";
                break;
        }
        return message;
    }
}
