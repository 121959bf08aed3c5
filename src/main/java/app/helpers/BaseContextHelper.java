/*
 * Two groups of helpers. Instance methods read the display metrics of the stored context on every
 * call. Static methods check connectivity and turn an input stream into a string, and
 * readErrorStream wraps readStream for error bodies, giving null for a missing stream or a failed
 * read.
 */
package app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Helpers bound to a Context (screen size, density) and static helpers for the network and for
 * reading response streams.
 */
public class BaseContextHelper {

    private final Context context;

    public BaseContextHelper(Context context) {
        this.context = context;
    }

    /**
     * True when the device has an active network connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and that case counts as no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Without keepLineBreaks the lines are joined
     * as they are, with no separator.
     */
    public static String readStream(InputStream inputStream, boolean keepLineBreaks) throws IOException {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the reader, and the stream with it, even when reading throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops each line ending, whether \n, \r\n or \r; with keepLineBreaks every
            // line, the last one included, gets a single \n back. Example: "a\r\nb" gives
            // "a\nb\n", or "ab" without keepLineBreaks. An empty stream gives an empty string.
            while ((line = reader.readLine()) != null) {
                text.append(line);
                if (keepLineBreaks) {
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }

    /**
     * An error response may have no body: a null stream, or one that fails to read, gives null.
     */
    public static String readErrorStream(InputStream errorStream) {
        if (errorStream == null) {
            return null;
        }
        try {
            return readStream(errorStream, false);
        } catch (IOException e) {
            // Only IOException is caught; text read before the failure is discarded and null is
            // returned.
            return null;
        }
    }

    /**
     * Read when called, from the current display metrics, so a helper made before the Activity is
     * attached still answers.
     */
    public int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public int dpToPx(int dp) {
        // Example: density 1.5 and 3 dp give 4.5, which rounds to 5.
        return Math.round(dp * getDisplayMetrics().density);
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }
}
