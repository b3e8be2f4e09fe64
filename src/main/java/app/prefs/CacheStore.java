/*
 * Keeps values in one private SharedPreferences file. Objects are Java-serialized, Base64-encoded
 * and then DES-encrypted with the per-install UUID from CipherUtils, and getObject reverses those
 * steps in the opposite order. Strings are stored and returned exactly as given, without
 * encryption. Decryption and stream errors on read come back as null, and every write uses commit,
 * so it is stored synchronously before the method returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class CacheStore {

    private static final String PREFS_NAME = "wegamesdk_data";

    /**
     * Returns the object only when its runtime class equals clazz exactly, so an instance of a
     * subclass yields null. Empty input also yields null.
     */
    private static Serializable deserialize(final String string, final Class clazz) {
        if (TextUtils.isEmpty(string)) return null;
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(string.getBytes(), Base64.DEFAULT));
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object object = ois.readObject();
            return (object.getClass() == clazz) ? (Serializable) object : null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bais.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
        return null;
    }

    private static String serialize(final Object object) {
        if (null == object) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // deserialize decodes with the same DEFAULT flag, so the encoded text, including any
            // line breaks Base64 inserts, round-trips.
            return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
            // Returns empty rather than null on a write error, and putObject treats both as
            // nothing to store.
            return "";
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    public static void removeData(Context context, String key) {
        if (null == context) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static Serializable getObject(final Context context, final String key, final Class clazz) {
        if (null == context || TextUtils.isEmpty(key) || null == clazz) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as an empty string, and the check that follows turns that into a
        // null result.
        String string = prefs.getString(key, "");
        if (TextUtils.isEmpty(string)) return null;
        // The stored value is hex ciphertext, and decryptDes returns empty on any failure, so a
        // wrong key or corrupt entry stops here with null.
        String json = CipherUtils.decryptDes(string, CipherUtils.getDeviceUuid(context.getApplicationContext()));
        if (TextUtils.isEmpty(json)) return null;
        return deserialize(json, clazz);
    }

    public static String getString(final Context context, final String key) {
        if (null == context || TextUtils.isEmpty(key)) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the stored text unchanged, which is hex ciphertext for keys written by
        // putObject, and an empty string rather than null for a missing key.
        return prefs.getString(key, "");
    }

    public static void putObject(final Context context, final String key, final Object object) {
        if (null == context || TextUtils.isEmpty(key) || null == object) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String json = serialize(object);
        // If serialization or encryption fails, the method returns before putString, leaving any
        // existing entry for the key untouched.
        if (TextUtils.isEmpty(json)) return;
        String data = CipherUtils.encryptDes(json, CipherUtils.getDeviceUuid(context.getApplicationContext()));
        if (TextUtils.isEmpty(data)) return;
        editor.putString(key, data);
        editor.commit();
    }

    public static void putString(final Context context, final String key, final String string) {
        if (null == context || TextUtils.isEmpty(key) || null == string) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, string);
        editor.commit();
    }
}
