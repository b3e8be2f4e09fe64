/*
 * Encrypts and decrypts strings with DES and turns the ciphertext into lowercase hex text and
 * back. The key comes from the seed through buildDesKey. CacheStore uses the UUID from
 * getDeviceUuid as the seed, so its stored data decrypts only with that saved UUID. Both cipher
 * methods return null for null input and an empty string on any exception.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Key;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtils {

    private static String toHex(final byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking maps negative bytes to 0-255, and values below 16 get a leading zero so
            // every byte is exactly two digits, e.g. 10 becomes "0a".
            int value = b & 0xFF;
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(final String s) {
        byte[] raw = s.getBytes();
        // Expects an even-length hex string, where each pair becomes one byte, e.g. "ff" parses to
        // 255 and casts to -1.
        int len = raw.length / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < raw.length; i += 2) {
            String tmp = new String(raw, i, 2);
            result[i / 2] = (byte) Integer.parseInt(tmp, 16);
        }
        return result;
    }

    public static String encryptDes(final String raw, final String seed) {
        if (null == raw || null == seed) {
            return null;
        }
        try {
            // Encryption and decryption request the same transformation name, so ciphertext from
            // one reverses in the other only when the seed matches.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, buildDesKey(seed));
            byte[] encryptedBytes = cipher.doFinal(raw.getBytes());
            return toHex(encryptedBytes);
        } catch (Exception e) {
            return "";
        }
    }

    static String decryptDes(final String raw, final String seed) {
        if (null == raw || null == seed) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, buildDesKey(seed));
            byte[] decryptedBytes = cipher.doFinal(hexToBytes(raw));
            // Both raw.getBytes() on encrypt and this constructor use the platform default
            // charset, which keeps the round trip consistent on one device.
            return new String(decryptedBytes);
        } catch (Exception e) {
            return "";
        }
    }

    // The first 8 bytes of the seed, zero-padded, form the DES key.
    private static Key buildDesKey(final String seed) {
        byte[] rawKey = seed.getBytes();
        byte[] keyBytes = new byte[8];
        // For a UUID seed, only its first eight characters reach the key.
        for(int i = 0; i < rawKey.length && i < keyBytes.length; i ++){
            keyBytes[i] = rawKey[i];
        }
        return new SecretKeySpec(keyBytes, "DES");
    }

    static String getDeviceUuid(Context context) {
        // This file name is built from the package name and differs from CacheStore's file, so
        // removing cache entries never changes the key.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_device_uuid", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_uuid", null);
        if (null == uuid) {
            // Generated once and persisted for later calls.
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("device_uuid", uuid).commit();
        }
        return uuid;
    }
}
