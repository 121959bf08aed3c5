package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract;

/**
 * Stand-in for androidx.tvprovider's PreviewProgram, which Maven Central does not serve: only the
 * members this app calls. It is a row of the platform's TvContract.PreviewPrograms table.
 */
public final class PreviewProgram extends BaseProgram {

    private PreviewProgram(ContentValues values) {
        super(values);
    }

    public static PreviewProgram fromCursor(Cursor cursor) {
        // Every column of the row is kept, and null ones become null entries; the public
        // PreviewProgram reads only the columns it knows.
        return new PreviewProgram(rowOf(cursor));
    }

    public static final class Builder extends BaseProgram.Builder<Builder> {
        public Builder() {
        }

        public Builder(PreviewProgram other) {
            super(other);
        }

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
