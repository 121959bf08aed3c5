/*
 * Encrypts and decrypts byte data with AES in GCM mode under one 256-bit key that getKey creates
 * on first need and stores Base64-encoded in a private prefs file. Each encrypt call draws a fresh
 * 12-byte IV and puts it in front of the ciphertext, and decrypt reads it back from the same first
 * 12 bytes, so both depend on ivLength. Every key lookup goes through the static synchronized
 * getKey, so two first calls cannot both create a key. After clear, the next call creates a new
 * key and earlier output no longer decrypts.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored tokens and refresh date with an AES key of the app's own, kept in the app's
 * private prefs. encrypt returns Base64 text of IV + ciphertext; decrypt takes those bytes after
 * Base64 decoding.
 */
public class TokenCrypto {

    private static final String prefsName = "TokenCrypto";
    private static final String keyName = "key";
    private static final String transformation = "AES/GCM/NoPadding";
    private static final int ivLength = 12;
    /**
     * Tag size in bits: doFinal appends a 16-byte tag, so 20 bytes of data give 12 + 20 + 16 = 48
     * bytes, which Base64 turns into 64 characters.
     */
    private static final int tagLength = 128;
    private static final String logTag = "TokenCrypto";

    private final SharedPreferences prefs;

    public TokenCrypto(Context context) {
        // Whatever context is passed, the application context opens the same prefs file, so all
        // instances share one key.
        this.prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        try {
            // Only asks for the transformation; no key is loaded or made.
            Cipher.getInstance(transformation);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the key, or makes and keeps a new one when there is none yet.
     */
    public boolean isInitialized() {
        // False when the key can neither be read nor generated and committed.
        return getKey(prefs) != null;
    }

    /**
     * Returns null when the text cannot be encrypted.
     */
    public String encrypt(Context context, byte[] data) {
        try {
            byte[] iv = new byte[ivLength];
            // A new random IV for every call, since GCM must never use the same IV twice under one
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(prefs), new GCMParameterSpec(tagLength, iv));
            byte[] encrypted = cipher.doFinal(data);
            // Copies the IV into a buffer sized for both parts, then appends the ciphertext after
            // it, giving the layout IV, ciphertext, tag.
            byte[] out = Arrays.copyOf(iv, ivLength + encrypted.length);
            System.arraycopy(encrypted, 0, out, ivLength, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(logTag, "Failed to encrypt.", e);
            return null;
        }
    }

    /**
     * Returns null when the data was not made by encrypt with the current key.
     */
    public String decrypt(Context context, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The IV is taken from the first ivLength bytes of data; input shorter than that
            // throws here and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(prefs), new GCMParameterSpec(tagLength, data, 0, ivLength));
            // Decrypts everything after the IV; a wrong key or an altered byte fails the tag
            // check, so doFinal throws instead of returning wrong text, and the result is read as
            // UTF-8.
            return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(logTag, "Failed to decrypt.", e);
            return null;
        }
    }

    /**
     * Forgets the key, so everything encrypted with it can no longer be read.
     */
    public void clear() {
        // Clears the whole prefs file, which holds only the key; commit writes before returning.
        prefs.edit().clear().commit();
    }

    private static synchronized SecretKey getKey(SharedPreferences prefs) {
        try {
            String stored = prefs.getString(keyName, null);
            // A stored key is reused on every call, so all encryptions, in this run and later
            // ones, share it.
            if (stored != null) {
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey newKey = generator.generateKey();
            // A new key is returned only once it has been saved, so nothing gets encrypted under a
            // key that would be lost; a failed commit ends in null.
            if (prefs.edit().putString(keyName, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).commit()) {
                return newKey;
            }
        } catch (Exception e) {
            Log.e(logTag, "Failed to load the key.", e);
        }
        return null;
    }
}
