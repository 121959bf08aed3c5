/*
 * Keeps strings and maps in one private SharedPreferences file. Strings go in directly through
 * save, while maps are copied into a HashMap, Java-serialized, Base64-encoded and then stored as a
 * string through save; read reverses those steps. getMap with saveMap and getBuilders with
 * saveBuilders are the same two operations under other names, so a key written through one pair
 * can be read through the other.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Values kept across runs in the app's private prefs: JSON text under the cache keys, and maps
 * (kept with Java serialization, so their keys and values must be Serializable).
 */
public class LocalStore {

    public static final String DEFAULT_KEY = "default";
    /**
     * Both recommendation services keep the map of the notifications they posted under this one
     * key.
     */
    public static final String RECOMMENDATIONS = "recommendations";
    /**
     * The same string as RECOMMENDATIONS, so the builders map and the recommendations map are one
     * prefs entry.
     */
    public static final String BUILDERS_KEY = RECOMMENDATIONS;

    private static final String prefsName = "LocalStore";
    private static final String logTag = "LocalStore";

    private final SharedPreferences prefs;

    public LocalStore(Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing was saved under this key.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void save(String data, String key) {
        // commit writes before returning; a null data removes the key, as putString with null
        // does.
        prefs.edit().putString(key, data).commit();
    }

    public void write(Map<?, ?> map, String key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // Copying into a HashMap fixes the stored class, so read can cast back to HashMap
                // whatever kind of Map was passed.
                out.writeObject(new HashMap<>(map));
            }
            // Saved only after the object stream is closed, so the bytes are complete; any
            // failure, such as a key or value that is not Serializable, is only logged and leaves
            // the earlier value in place.
            save(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), key);
        } catch (Exception e) {
            Log.e(logTag, "Failed to write " + key, e);
        }
    }

    /**
     * Returns an empty map when nothing was written under this key or it cannot be read back.
     */
    @SuppressWarnings("unchecked")
    private <K, V> HashMap<K, V> read(String key) {
        String data = getString(key);
        if (data != null) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)))) {
                // The cast is unchecked: K and V are not verified, so a wrong type shows up as a
                // ClassCastException only where an entry is used.
                return (HashMap<K, V>) in.readObject();
            } catch (Exception e) {
                Log.e(logTag, "Failed to read " + key, e);
            }
        }
        // A fresh map on each call, so changes to it are kept only when the caller writes it back
        // with saveMap or saveBuilders.
        return new HashMap<>();
    }

    public <K, V> HashMap<K, V> getMap(String key) {
        return read(key);
    }

    public void saveMap(Map<?, ?> map, String key) {
        write(map, key);
    }

    public <K, V> HashMap<K, V> getBuilders(String key) {
        return read(key);
    }

    public void saveBuilders(Map<?, ?> map, String key) {
        write(map, key);
    }
}
