package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider's Channel, which Maven Central does not serve: only the members
 * this app calls. A channel is the row of the platform's TvContract.Channels table it builds.
 */
public final class Channel {
    private final ContentValues values;

    private Channel(ContentValues values) {
        this.values = values;
    }

    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(TvContract.Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    /**
     * The row the app may write: the id and the fields only the system sets are left out.
     */
    public ContentValues toContentValues() {
        ContentValues row = new ContentValues(values);
        row.remove(TvContract.Channels._ID);
        row.remove(TvContract.Channels.COLUMN_BROWSABLE);
        row.remove(TvContract.Channels.COLUMN_LOCKED);
        row.remove(TvContract.Channels.COLUMN_PACKAGE_NAME);
        return row;
    }

    public static Channel fromCursor(Cursor cursor) {
        // As in BaseProgram.rowOf, every column is kept and a null column is kept as a null entry;
        // the public Channel reads only its known columns.
        return new Channel(BaseProgram.rowOf(cursor));
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setDisplayName(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setType(String type) {
            values.put(TvContract.Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setInputId(String inputId) {
            values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setAppLinkIconUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_ICON_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setAppLinkColor(int color) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_COLOR, color);
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
