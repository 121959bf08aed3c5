/*
 * Keeps a signed-in user, TV channels with their programs, and search-suggestion rows for shows in
 * one SQLite database, held open through a single process-wide helper. getInstance builds the
 * helper from the application context, and its constructor opens the writable database once. The
 * public data methods then share that one handle under dbLock; once closeDatabase has nulled it,
 * they log an error and do nothing or return null. The add methods for channels, programs and
 * users first look the row up by its natural key (channelNameId, programId or case-insensitive
 * uguid) and turn into the matching update when it already exists. onCreate builds five tables,
 * and onUpgrade either recreates the user table or patches columns, depending on the stored
 * version.
 */
package app.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.resources.StringResources;

import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.TvChannel;
import com.wellelia.wakanimapp.common.models.TvProgram;
import com.wellelia.wakanimapp.common.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WelleliaDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "welleliaDB.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher, so raising it needs a matching branch in onUpgrade.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * Shared handle for every data method; null after closeDatabase, which each locked method
     * checks before touching it.
     */
    private SQLiteDatabase database;
    /**
     * Always the application context, taken from getInstance; addLocalShow uses it only to resolve
     * the intent action string.
     */
    private Context context;

    // singleton
    private static WelleliaDatabaseHelper instance;
    /**
     * Guards creation of the single instance, while dbLock below serializes every use of the
     * database field.
     */
    private static final Object instanceLock = new Object();

    final private Object dbLock = new Object();

    /**
     * getWritableDatabase here triggers onCreate or onUpgrade on first open, so the schema is
     * ready before any data method can run.
     */
    private WelleliaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        synchronized (dbLock) {
            database = this.getWritableDatabase();
            dbLock.notifyAll();
        }

        Log.d("WDBH", "initDefault");
    }

    /**
     * Double-checked creation: only the first caller's context is used and later contexts are
     * ignored; taking the application context keeps the helper from holding an activity.
     */
    public static WelleliaDatabaseHelper getInstance(Context c) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new WelleliaDatabaseHelper(c.getApplicationContext());
                }
                instanceLock.notifyAll();
            }
        }
        return instance;
    }

    /**
     * Maps the cursor's current row to a User; the caller must have moved the cursor onto a row
     * first, and the user table's columns must be selected.
     */
    private User cursorToUser(Cursor cursor) {
        User user = new User();

        Date svodEndDateUtc = null;
        // The same pattern addUser and updateUser format with, so a stored end date parses back; a
        // string in another shape is only logged and leaves the date null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        String dateString = cursor.getString(cursor.getColumnIndex("SVODEndDateUtc"));
        try {
            svodEndDateUtc = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        List<String> columnsNames = Arrays.asList(cursor.getColumnNames());

        user.setUserId(cursor.getString(cursor.getColumnIndex("uguid")));
        user.setAccountType(cursor.getInt(cursor.getColumnIndex("accountType")));
        user.setSVODAvailable(cursor.getInt(cursor.getColumnIndex("isSVODAvailable")) != 0);
        user.setSVODEndDateUtc(svodEndDateUtc);
        user.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
        user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
        user.setAccessToken(cursor.getString(cursor.getColumnIndex("accessToken")));
        user.setRefreshToken(cursor.getString(cursor.getColumnIndex("refreshToken")));
        user.setCreatedDate(cursor.getString(cursor.getColumnIndex("createdDate")));
        user.setModerator(cursor.getInt(cursor.getColumnIndex("isModerator")) != 0);
        user.setUserHasBought(cursor.getInt(cursor.getColumnIndex("userHasBought")) != 0);
        user.setLocked(cursor.getInt(cursor.getColumnIndex("isLocked")) != 0);
        user.setSecret(cursor.getString(cursor.getColumnIndex("secret")));

        // Looks the column up by name first, so a cursor whose columns lack IsTrialAvailable still
        // maps, with the flag reading as false.
        if (columnsNames.contains("IsTrialAvailable")) {
            user.setTrialAvailable(cursor.getInt(cursor.getColumnIndex("IsTrialAvailable")) != 0);
        }
        else {
            user.setTrialAvailable(false);
        }

        return user;
    }

    /**
     * Every call inserts a new row with no duplicate check, so repeating a show yields repeated
     * suggestions until removeAllLocalShows clears the table.
     */
    public void addLocalShow(CatalogueShow show) {
        Log.d("WDBH", "addLocalShow");

        ContentValues values = new ContentValues();
        // Columns use the SearchManager suggestion names, so the cursor from getLocalShowByQuery
        // can be handed straight to the search framework.
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, show.getName());
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_2, show.getSmallSummary());
        values.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE, show.getRating());
        values.put(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, show.getYearBroadcasting());
        values.put(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, show.getTrueImageUrl());
        values.put("showId", show.getIdShowItem());
        // suggest_intent_action is NOT NULL in local_shows, so the insert needs this value.
        values.put("suggest_intent_action", context.getString(StringResources.detailIntentAction));

        synchronized (dbLock) {
            if (database != null) {
                database.insert("local_shows", null, values);
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * channelNameId names the channel. Nothing is inserted if no such channel exists. A
     * programId already stored leads to an update with the given name and channel instead (an
     * unknown channel keeps the stored link), so this path never inserts a second row for it.
     */
    public void addProgramIntoChannel(TvProgram program, String channelNameId) {
        Log.d("WDBH", "addProgramIntoChannel");

        TvProgram programExisting = getProgramById(program.getProgramId());
        TvChannel channel = getChannelByName(channelNameId);
        // Covers three outcomes: an existing program is updated, a missing channel with no
        // existing program returns without a write, and only a new program on a known channel
        // falls through to the insert.
        if (channel == null || programExisting != null)
        {
            if (programExisting != null) {
                programExisting.setProgramName(program.getProgramName());
                if (channel != null) {
                    programExisting.setChannelId(channel.getId().longValue());
                }
                updateProgram(programExisting);
            }
            return;
        }

        ContentValues values = new ContentValues();
        // Stores the channel's row _id, not its channelId, because getProgramInChannel joins
        // tvchannelsv2._id to this column.
        values.put("tvchannelsv2_id", channel.getId());
        values.put("programName", program.getProgramName());
        values.put("programId", program.getProgramId());

        synchronized (dbLock) {
            if (database != null) {
                database.insert("tvprogramsv2", null, values);
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Upserts by channelNameId: an existing channel is rewritten through updateTvChannel, which
     * matches on the same key, so its row _id and linked programs stay in place.
     */
    public void addTvChannel(TvChannel tvChannel) {
        Log.d("WDBH", "addTvChannel");

        TvChannel tvChannelInDb = getChannelByName(tvChannel.getChannelNameId());
        if (tvChannelInDb != null)
        {
            updateTvChannel(tvChannel);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("channelNameId", tvChannel.getChannelNameId());
        values.put("channelName", tvChannel.getChannelName());
        values.put("channelId", tvChannel.getChannelId());
        // The boolean is bound as 1 or 0, which getChannelByName reads back with getInt != 0.
        values.put("isPublished", tvChannel.isPublished());

        synchronized (dbLock) {
            if (database != null) {
                database.insert("tvchannelsv2", null, values);
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Upserts by user id; because getUserById compares case-insensitively, an id that differs only
     * in letter case updates the stored row instead of adding one.
     */
    public void addUser(User user) {
        Log.d("WDBH", "addUser");

        User userFromDB = getUserById(user.getUserId());
        if (userFromDB != null) {
            updateUser(user);

            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date svodEndDateUtcOld = user.getSVODEndDateUtc();

        ContentValues values = new ContentValues();
        values.put("uguid", user.getUserId());
        values.put("accountType", user.getAccountType());
        // Flags are stored as 1 or 0, matching the != 0 checks in cursorToUser.
        values.put("isSVODAvailable", user.isSVODAvailable() ? 1 : 0);
        values.put("SVODEndDateUtc", dateFormat.format(svodEndDateUtcOld));
        values.put("displayName", user.getDisplayName());
        values.put("avatar", user.getAvatar());
        values.put("accessToken", user.getAccessToken());
        values.put("refreshToken", user.getRefreshToken());
        values.put("createdDate", user.getCreatedDate());
        values.put("isModerator", user.isModerator() ? 1 : 0);
        values.put("userHasBought", user.userHasBought() ? 1 : 0);
        values.put("isLocked", user.isLocked() ? 1 : 0);
        values.put("secret", user.getSecret());
        values.put("IsTrialAvailable", user.isTrialAvailable() ? 1 : 0);

        synchronized (dbLock) {
            if (database != null)
            {
                database.insert("user", null, values);
            }
            else
            {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Returns the first row whose channelNameId matches exactly, or null; its _id becomes
     * TvChannel.id, the key that programs point to.
     */
    public TvChannel getChannelByName(String channelNameId) {
        Log.d("WDBH", "getChannelByName");

        String selectQuery = "Select * FROM tvchannelsv2 WHERE channelNameId =  ?";
        TvChannel tvChannel = null;
        synchronized (dbLock) {
            if (database != null) {
                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(channelNameId)});
                if (cursor.moveToFirst()) {
                    tvChannel = new TvChannel();
                    tvChannel.setChannelNameId(cursor.getString(cursor.getColumnIndex("channelNameId")));
                    tvChannel.setChannelName(cursor.getString(cursor.getColumnIndex("channelName")));
                    tvChannel.setChannelId(cursor.getLong(cursor.getColumnIndex("channelId")));
                    tvChannel.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    tvChannel.setPublished(cursor.getInt(cursor.getColumnIndex("isPublished")) != 0);
                }
                cursor.close();
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }

        return tvChannel;
    }

    /**
     * Closes the shared handle when the helper is garbage-collected, then hands on to the
     * superclass.
     */
    @Override
    public void finalize() throws Throwable {
        Log.d("WDBH", "finalize");
        closeDatabase();

        super.finalize();
    }

    /**
     * Lowercases the text and wraps it in percent signs, so "One" becomes "%one%" and matches
     * anywhere in either suggestion text column. SQLite LIKE already ignores case for ASCII
     * letters.
     */
    public Cursor getLocalShowByQuery(String query) {
        query = query.toLowerCase();
        Log.d("WDBH", "getLocalShowByQuery");

        // Aliasing showId as suggest_intent_data_id gives the search framework the show id to put
        // into the launched intent.
        String selectQuery = "Select *, showId AS suggest_intent_data_id" +
                " FROM local_shows" +
                " WHERE " + SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?" +
                " OR " + SearchManager.SUGGEST_COLUMN_TEXT_2 + " LIKE ?";
        String pattern = "%" + query + "%";

        // The returned cursor stays open and belongs to the caller, who must close it; null comes
        // back once the database is closed.
        if (database != null) {
            return database.rawQuery(selectQuery, new String[]{pattern, pattern});
        }
        else return null;
    }

    /**
     * Looks up by the external programId rather than the row _id, returning the first match or
     * null; channelId is filled from tvchannelsv2_id, that is, the channel's row _id.
     */
    public TvProgram getProgramById(Long programId) {
        Log.d("WDBH", "getProgramById");

        String selectQuery = "Select * FROM tvprogramsv2 WHERE programId =  ?";

        TvProgram tvProgram = null;
        synchronized (dbLock) {
            if (database != null) {
                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(programId)});
                if (cursor.moveToFirst()) {
                    tvProgram = new TvProgram();
                    tvProgram.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    tvProgram.setProgramId(cursor.getLong(cursor.getColumnIndex("programId")));
                    tvProgram.setProgramName(cursor.getString(cursor.getColumnIndex("programName")));
                    tvProgram.setChannelId(cursor.getLong(cursor.getColumnIndex("tvchannelsv2_id")));
                }
                cursor.close();
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }

        return tvProgram;
    }

    /**
     * Returns null rather than an empty list when the channel has no programs or does not exist,
     * so callers must check for null.
     */
    public ArrayList<TvProgram> getProgramInChannel(String channelNameId) {
        Log.d("WDBH", "getProgramInChannel");

        String selectQuery = "Select tvprogramsv2.* FROM tvprogramsv2 INNER JOIN tvchannelsv2 ON tvchannelsv2._id = tvprogramsv2.tvchannelsv2_id WHERE tvchannelsv2.channelNameId =  ?";

        ArrayList<TvProgram> tvProgramList = null;
        synchronized (dbLock) {
            if (database != null) {
                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(channelNameId)});
                if (cursor.moveToFirst()) {
                    tvProgramList = new ArrayList<>();

                    // The loop runs getCount times and advances with moveToNext after each row, so
                    // every joined row is read once, starting from the row moveToFirst selected.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        TvProgram tvProgram = new TvProgram();
                        tvProgram.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        tvProgram.setProgramId(cursor.getLong(cursor.getColumnIndex("programId")));
                        tvProgram.setProgramName(cursor.getString(cursor.getColumnIndex("programName")));
                        tvProgram.setChannelId(cursor.getLong(cursor.getColumnIndex("tvchannelsv2_id")));

                        tvProgramList.add(tvProgram);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }

        return tvProgramList;
    }

    public User getUserById(String userId) {
        Log.d("WDBH", "getUserById");

        // LOWER on both sides makes the match case-insensitive, e.g. a stored "abc" is found for
        // "ABC".
        String selectQuery = "Select * FROM user WHERE LOWER(uguid) =  LOWER(?)";
        User user = null;
        synchronized (dbLock) {
            if (database != null) {
                Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
                if (cursor.moveToFirst()) {
                    user = cursorToUser(cursor);
                }
                cursor.close();
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }

        return user;
    }

    /**
     * Nulls the field after closing, so every later call on this helper logs and skips.
     * getInstance keeps returning this same instance with no reopen.
     */
    public void closeDatabase() {
        Log.e("WDBH", "onDestroy");
        synchronized (dbLock) {
            if (database != null) {
                database.close();
                database = null;
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Deletes every row of local_shows, giving an empty suggestion set before shows are added
     * again.
     */
    public void removeAllLocalShows()
    {
        Log.d("WDBH", "removeAllLocalShow");
        synchronized (dbLock) {
            if (database != null) {
                database.delete("local_shows", null, null);
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade for versions below
     * 10. CREATE TABLE IF NOT EXISTS leaves existing tables and their rows untouched on that
     * reuse.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("WDBH", "onCreate");

        String query = "CREATE TABLE IF NOT EXISTS user(_id INTEGER PRIMARY KEY AUTOINCREMENT,uguid TEXT,accountType INTEGER,isSVODAvailable INTEGER,SVODEndDateUtc TEXT,displayName TEXT,avatar TEXT,accessToken TEXT,refreshToken TEXT,createdDate TEXT,isModerator INTEGER,userHasBought INTEGER,isLocked INTEGER,secret TEXT,IsTrialAvailable INTEGER)";

        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS tvchannelsv2(_id INTEGER PRIMARY KEY AUTOINCREMENT,channelNameId TEXT,channelName TEXT,channelId INTEGER,isPublished INTEGER)";

        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS tvprogramsv2(_id INTEGER PRIMARY KEY AUTOINCREMENT,programName TEXT,programId INTEGER,tvchannelsv2_id INTEGER, FOREIGN KEY (tvchannelsv2_id) REFERENCES tvchannelsv2(_id))";

        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS dtr_episodes_stats(_id INTEGER PRIMARY KEY AUTOINCREMENT,idEpisode INTEGER,showId INTEGER,playTime INTEGER,duration INTEGER,totalPlayedTime INTEGER)";

        db.execSQL(query);

        // Defaults let addLocalShow omit rating style, duration and related columns;
        // suggest_intent_action must always be supplied.
        query = "CREATE TABLE IF NOT EXISTS local_shows(_id INTEGER PRIMARY KEY AUTOINCREMENT,suggest_text_1 TEXT,suggest_text_2 TEXT,suggest_rating_style INTEGER DEFAULT 5,suggest_rating_score INTEGER DEFAULT 0,suggest_duration INTEGER DEFAULT 0,suggest_production_year TEXT,showId INTEGER DEFAULT 0,suggest_intent_action TEXT NOT NULL,suggest_result_card_image TEXT)";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("WDBH", "onUpgrade");

        if (oldVersion < newVersion) {
            // From a version below 10, only the user table is dropped, so the stored user is lost.
            // onCreate then recreates it and adds any other missing tables, while channel and
            // program rows survive.
            if (oldVersion < 10) {
                db.execSQL("DROP TABLE IF EXISTS user");

                onCreate(db);
            }
            else {
                // Queries the table only to read its column names, which a cursor reports even
                // when the table is empty; the column is added only if absent, so rerunning does
                // no harm.
                Cursor cursor = db.rawQuery("Select * FROM user", null);
                int isTrialAvailableColumnIndex = cursor.getColumnIndex("IsTrialAvailable");
                if (isTrialAvailableColumnIndex < 0) {
                    db.execSQL("ALTER TABLE user ADD COLUMN IsTrialAvailable INTEGER DEFAULT 0");
                }
                cursor.close();
                // Versions 10 to 12 get local_shows created here; if it already exists, IF NOT
                // EXISTS skips it.
                if (oldVersion < 13) {
                    String query = "CREATE TABLE IF NOT EXISTS local_shows(_id INTEGER PRIMARY KEY AUTOINCREMENT,suggest_text_1 TEXT,suggest_text_2 TEXT,suggest_rating_style INTEGER DEFAULT 5,suggest_rating_score INTEGER DEFAULT 0,suggest_duration INTEGER DEFAULT 0,suggest_production_year INTEGER,showId INTEGER DEFAULT 0,suggest_intent_action TEXT NOT NULL,suggest_result_card_image INTEGER)";

                    db.execSQL(query);
                }
                // Adds showId and suggest_intent_action when missing. SQLite rejects adding a NOT
                // NULL column without a default, hence the DEFAULT clause. Coming from 12, the
                // table just created already has both columns, so neither ALTER runs.
                if (oldVersion < 14) {
                    Cursor cursor1 = db.rawQuery("Select * FROM local_shows", null);
                    int showIdColumnIndex = cursor1.getColumnIndex("showId");
                    if (showIdColumnIndex < 0) {
                        db.execSQL("ALTER TABLE local_shows ADD COLUMN showId INTEGER DEFAULT 0");
                    }

                    int intentActionColumnIndex = cursor1.getColumnIndex("suggest_intent_action");
                    if (intentActionColumnIndex < 0) {
                        db.execSQL("ALTER TABLE local_shows ADD COLUMN suggest_intent_action TEXT NOT NULL DEFAULT ''");
                    }
                    cursor1.close();
                }
            }
        }
    }

    /**
     * Deletes by the external programId, not the row _id, removing every row that carries it.
     */
    public void removeProgramById(Long androidProgramId) {
        Log.d("WDBH", "removeProgramForId");
        synchronized (dbLock) {
            if (database != null) {
                database.delete("tvprogramsv2", "programId= ?", new String[]{androidProgramId.toString()});
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Deletes every row of the user table; no id is taken, so it signs out whoever is stored.
     */
    public void removeUser() {
        Log.d("WDBH", "removeUser");
        synchronized (dbLock) {
            if (database != null) {
                database.delete("user", null, null);
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Matches on programId and rewrites all three columns; if no row matches, nothing changes and
     * no row is inserted.
     */
    public void updateProgram(TvProgram tvProgram) {
        Log.d("WDBH", "updateProgram");

        ContentValues values = new ContentValues();
        values.put("tvchannelsv2_id", tvProgram.getChannelId());
        values.put("programName", tvProgram.getProgramName());
        values.put("programId", tvProgram.getProgramId());

        synchronized (dbLock) {
            if (database != null) {
                database.update("tvprogramsv2", values, "programId= ?", new String[]{tvProgram.getProgramId().toString()});
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    /**
     * Matches on channelNameId and rewrites all four columns; the row _id is left unchanged, so
     * programs stay linked.
     */
    public void updateTvChannel(TvChannel tvChannel) {
        Log.d("WDBH", "updateTvChannel");

        ContentValues values = new ContentValues();
        values.put("channelNameId", tvChannel.getChannelNameId());
        values.put("channelName", tvChannel.getChannelName());
        values.put("channelId", tvChannel.getChannelId());
        values.put("isPublished", tvChannel.isPublished());

        synchronized (dbLock) {
            if (database != null) {
                database.update("tvchannelsv2", values, "channelNameId= ?", new String[]{tvChannel.getChannelNameId()});
            } else {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }

    public void updateUser(User user) {
        Log.d("WDBH", "updateUser");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date svodEndDateUtcOld = user.getSVODEndDateUtc();

        ContentValues values = new ContentValues();
        // Also rewrites uguid with the caller's casing, so a stored "abc" updated with "ABC" is
        // saved as "ABC".
        values.put("uguid", user.getUserId());
        values.put("accountType", user.getAccountType());
        values.put("isSVODAvailable", user.isSVODAvailable() ? 1 : 0);
        values.put("SVODEndDateUtc", dateFormat.format(svodEndDateUtcOld));
        values.put("displayName", user.getDisplayName());
        values.put("avatar", user.getAvatar());
        values.put("accessToken", user.getAccessToken());
        values.put("refreshToken", user.getRefreshToken());
        values.put("createdDate", user.getCreatedDate());
        values.put("isModerator", user.isModerator() ? 1 : 0);
        values.put("userHasBought", user.userHasBought() ? 1 : 0);
        values.put("isLocked", user.isLocked() ? 1 : 0);
        values.put("secret", user.getSecret());
        values.put("IsTrialAvailable", user.isTrialAvailable() ? 1 : 0);

        synchronized (dbLock) {
            if (database != null)
            {
                // Uses the same case-insensitive match as getUserById, so the row addUser found is
                // the one updated.
                database.update("user", values, "LOWER(uguid) = LOWER(?)", new String[]{String.valueOf(user.getUserId())});
            }
            else
            {
                Log.e("WDBH", "currentDatabase is null, cannot process.");
            }
            dbLock.notifyAll();
        }
    }
}
