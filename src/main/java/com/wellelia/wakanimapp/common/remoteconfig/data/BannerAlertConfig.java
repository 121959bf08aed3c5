/*
 * Parcelable holder for the alert banner setting: an on/off flag plus an optional localized
 * BannerMessage. AppRemoteConfig fills it from remote JSON. It can then be passed between
 * components, writing the flag as a byte and nesting the message as its own Parcelable.
 */
package com.wellelia.wakanimapp.common.remoteconfig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerAlertConfig implements Parcelable {
    private boolean enabled;
    private BannerMessage bannerMessage;

    protected BannerAlertConfig(Parcel in) {
        enabled = in.readByte() != 0;
        // The message is read with BannerMessage's class loader so the nested Parcelable can be
        // found. A null message written by writeParcelable comes back as null.
        bannerMessage = in.readParcelable(BannerMessage.class.getClassLoader());
    }

    public static final Creator<BannerAlertConfig> CREATOR = new Creator<BannerAlertConfig>() {
        @Override
        public BannerAlertConfig createFromParcel(Parcel in) {
            return new BannerAlertConfig(in);
        }

        @Override
        public BannerAlertConfig[] newArray(int size) {
            return new BannerAlertConfig[size];
        }
    };

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BannerMessage getBannerMessage() {
        return bannerMessage;
    }

    public void setBannerMessage(BannerMessage bannerMessage) {
        this.bannerMessage = bannerMessage;
    }

    public BannerAlertConfig(boolean enabled, BannerMessage bannerMessage) {
        this.enabled = enabled;
        this.bannerMessage = bannerMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay flag then message to match the Parcel constructor.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeParcelable(bannerMessage, flags);
    }
}
