package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: time, user defaults, storage encoding, hashes and ids.
 */
public final class MRGS {

    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Also feeds random(), not only the IVs.
     */
    private static final Random RANDOM = new SecureRandom();

    private MRGS() {
    }

    /**
     * Unix time in seconds.
     */
    public static int timeUnix() {
        // Divided before the cast, so the cast truncates seconds, not milliseconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    // region User defaults: every value is kept as a string and read back in the default's type

    @Nullable
    public static String getUserDefaults(@NonNull String key, @Nullable String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    /**
     * A stored value that is not a whole number in int range gives the default, e.g. "12.5" or
     * "3000000000".
     */
    public static int getUserDefaults(@NonNull String key, int defaultValue) {
        String value = getUserDefaults(key, null);
        try {
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getUserDefaults(@NonNull String key, long defaultValue) {
        String value = getUserDefaults(key, null);
        try {
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setUserDefaults(@NonNull String key, @Nullable String value) {
        // apply() writes to disk in the background, but the value can be read back at once. A null
        // value removes the key, so later reads give their default.
        userDefaults().edit().putString(key, value).apply();
    }

    /**
     * Stored as decimal text so both number readers parse it. A value beyond int range reads back
     * as the default through the int reader.
     */
    public static void setUserDefaults(@NonNull String key, long value) {
        setUserDefaults(key, String.valueOf(value));
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getSharedPreferences(USER_DEFAULTS);
    }
    // endregion

    // region Storage encoding

    /**
     * Encrypts the data with the key (AES, the key hashed to 128 bits, a random IV in front).
     */
    @Nullable
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        try {
            // A fresh IV on every call, so the same data and key encode to different bytes each
            // time.
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // Layout: 16 IV bytes, then the ciphertext. For example, 20 data bytes pad to 32,
            // giving 48 bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            MRGSLog.error("MRGS encode failed", e);
            return null;
        }
    }

    /**
     * Reverses {@link #encode(byte[], byte[])}; null when the data was not encoded with this key.
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key) {
        return decode(data, key, true);
    }

    /**
     * As {@link #decode(byte[], byte[])}; a failure is logged only when logErrors is set.
     */
    @Nullable
    public static byte[] decode(@Nullable byte[] data, @NonNull byte[] key, boolean logErrors) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is taken from the first 16 bytes. Null data, or data shorter than that,
            // throws and ends in the catch, giving null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            if (logErrors) {
                MRGSLog.error("MRGS decode failed", e);
            }
            return null;
        }
    }

    private static SecretKeySpec secretKey(@NonNull byte[] key) throws NoSuchAlgorithmException {
        // Key bytes of any length hash to 16 bytes, so the cipher is always AES-128.
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES");
    }
    // endregion

    /**
     * The lower-case hex MD5 of the UTF-8 text.
     */
    @NonNull
    public static String md5(@NonNull String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two hex digits per byte, with a leading zero where needed, so the 16-byte digest
                // gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is among the digests every Java platform must provide, so this is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int random(int min, int max) {
        // The span is computed in long so max - min + 1 cannot overflow int. Example: random(1, 6)
        // scales [0, 1) by 6 and truncates to 0..5, then adds 1.
        return min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
    }

    /**
     * The parameters as a form body, "key=value" pairs joined with "&", URL-encoded in the given
     * charset (UTF-8 when null).
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<Object, Object> params, @Nullable String charset) {
        String encoding = charset != null ? charset : "UTF-8";
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                // The separator goes only between pairs, so an empty map gives "".
                if (body.length() > 0) {
                    body.append('&');
                }
                // Pairs follow the map's iteration order. String.valueOf turns a null key or value
                // into "null".
                body.append(URLEncoder.encode(String.valueOf(entry.getKey()), encoding))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        return body.toString();
    }
}
