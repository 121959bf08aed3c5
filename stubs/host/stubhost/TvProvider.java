// Stand-in for Android's TV provider (authority android.media.tv, the system content provider
// behind android.media.tv.TvContract), which the host (Robolectric) does not have. It keeps the
// channels, preview programs and Watch Next programs in an in-memory SQLite database. Tests and
// the start register it with Robolectric.setupContentProvider(TvProvider.class, "android.media.tv").
package stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows here carry no package name, and every caller sees and changes all of them; Android's
 * provider fills in the package name and limits an app without the EPG permissions to its own
 * rows.
 */
public class TvProvider extends ContentProvider {

    private static final String CHANNEL = "channel";
    private static final String PREVIEW_PROGRAM = "preview_program";
    private static final String WATCH_NEXT_PROGRAM = "watch_next_program";

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int CHANNEL_LOGO = 3;
    private static final int PREVIEW_PROGRAMS = 4;
    private static final int PREVIEW_PROGRAM_ID = 5;
    private static final int WATCH_NEXT_PROGRAMS = 6;
    private static final int WATCH_NEXT_PROGRAM_ID = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only channel, preview program and Watch Next URIs are matched here, and table() throws
        // for any other; Android's provider also serves the program and recorded program tables.
        MATCHER.addURI(TvContract.AUTHORITY, CHANNEL, CHANNELS);
        MATCHER.addURI(TvContract.AUTHORITY, CHANNEL + "/#", CHANNEL_ID);
        MATCHER.addURI(TvContract.AUTHORITY, CHANNEL + "/#/logo", CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, PREVIEW_PROGRAM, PREVIEW_PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, PREVIEW_PROGRAM + "/#", PREVIEW_PROGRAM_ID);
        MATCHER.addURI(TvContract.AUTHORITY, WATCH_NEXT_PROGRAM, WATCH_NEXT_PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, WATCH_NEXT_PROGRAM + "/#", WATCH_NEXT_PROGRAM_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // As in Android's provider, a new channel is not browsable until the user adds it, while
        // programs are browsable by default.
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, internal_provider_id TEXT, display_name TEXT, browsable INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, internal_provider_id TEXT, title TEXT, browsable INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE watch_next_program (_id INTEGER PRIMARY KEY AUTOINCREMENT, internal_provider_id TEXT, title TEXT, browsable INTEGER DEFAULT 1)");
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CHANNELS:
            case CHANNEL_ID:
                return CHANNEL;
            case PREVIEW_PROGRAMS:
            case PREVIEW_PROGRAM_ID:
                return PREVIEW_PROGRAM;
            case WATCH_NEXT_PROGRAMS:
            case WATCH_NEXT_PROGRAM_ID:
                return WATCH_NEXT_PROGRAM;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    private static boolean isItem(int match) {
        return match == CHANNEL_ID || match == PREVIEW_PROGRAM_ID || match == WATCH_NEXT_PROGRAM_ID;
    }

    /** Adds the columns a caller names that the table does not have yet. */
    private synchronized void ensureColumns(String table, Iterable<String> columns) {
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                existing.add(c.getString(1));
            }
        }
        for (String column : columns) {
            if (!existing.contains(column) && column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                existing.add(column);
            }
        }
    }

    /** Joins the caller's selection with the row id of an item URI and the channel filter. */
    private static String where(Uri uri, int match, String selection, List<String> args) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        if (isItem(match)) {
            parts.add("_id = ?");
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (match == PREVIEW_PROGRAMS && uri.getQueryParameter("channel") != null) {
            parts.add("channel_id = ?");
            args.add(uri.getQueryParameter("channel"));
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    private static List<String> args(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (projection != null) {
            ensureColumns(table, Arrays.asList(projection));
        }
        List<String> args = args(selectionArgs);
        String where = where(uri, match, selection, args);
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(MATCHER.match(uri));
        ContentValues row = new ContentValues(values);
        // An unset value takes the column default.
        for (String key : values.keySet()) {
            if (values.get(key) == null) {
                row.remove(key);
            }
        }
        ensureColumns(table, row.keySet());
        long id = db.insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        ensureColumns(table, values.keySet());
        List<String> args = args(selectionArgs);
        String where = where(uri, match, selection, args);
        return db.update(table, values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        List<String> args = args(selectionArgs);
        String where = where(uri, match, selection, args);
        if (CHANNEL.equals(table)) {
            // Deleting a channel deletes its preview programs, as Android's provider does.
            db.delete(PREVIEW_PROGRAM, "channel_id IN (SELECT _id FROM channel" + (where == null ? "" : " WHERE " + where) + ")",
                    args.toArray(new String[0]));
        }
        return db.delete(table, where, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CHANNEL_LOGO) {
            throw new FileNotFoundException(uri.toString());
        }
        File dir = new File(getContext().getCacheDir(), "tvprovider-logos");
        dir.mkdirs();
        File logo = new File(dir, uri.getPathSegments().get(1) + ".png");
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's provider returns the TvContract MIME types, such as
        // Channels.CONTENT_TYPE for the channel list.
        return null;
    }
}
