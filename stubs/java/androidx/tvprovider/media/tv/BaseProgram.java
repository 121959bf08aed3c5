package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider's BaseProgram, which Maven Central does not serve: the members
 * this app calls on preview and Watch Next programs. A program is the row it builds, under the
 * column names of the platform's android.media.tv.TvContract (the same in both tables).
 */
public abstract class BaseProgram {
    final ContentValues values;

    BaseProgram(ContentValues values) {
        this.values = values;
    }

    /**
     * The row the app may write: the id and the fields only the system sets are left out.
     */
    public ContentValues toContentValues() {
        ContentValues row = new ContentValues(values);
        row.remove(TvContract.PreviewPrograms._ID);
        row.remove(TvContract.PreviewPrograms.COLUMN_BROWSABLE);
        row.remove(TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME);
        return row;
    }

    /**
     * Every column of the cursor's current row, with its stored type.
     */
    static ContentValues rowOf(Cursor cursor) {
        // Every column is copied, including columns that no setter writes, and a null field
        // becomes an explicit null entry; the public fromCursor reads only the columns it knows by
        // name and skips the null ones.
        ContentValues row = new ContentValues();
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.put(columns[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    row.put(columns[i], cursor.getBlob(i));
                    break;
                default:
                    row.putNull(columns[i]);
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder> {
        final ContentValues values;

        Builder() {
            values = new ContentValues();
        }

        Builder(BaseProgram other) {
            values = new ContentValues(other.values);
        }

        public T setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return (T) this;
        }

        public T setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return (T) this;
        }

        public T setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return (T) this;
        }

        public T setEpisodeNumber(int episodeNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return (T) this;
        }

        public T setPosterArtUri(Uri posterArtUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
            return (T) this;
        }

        public T setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return (T) this;
        }

        public T setIntentUri(Uri intentUri) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return (T) this;
        }

        public T setInternalProviderId(String internalProviderId) {
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return (T) this;
        }

        public T setContentId(String contentId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return (T) this;
        }

        public T setDurationMillis(int durationMillis) {
            values.put(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return (T) this;
        }

        public T setLastPlaybackPositionMillis(int positionMillis) {
            values.put(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
            return (T) this;
        }
    }
}
