package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * SDK-wide constants.
 */
public final class MRGSDefine {

    // Placeholder key material, turned into a key string by show_encript_string()
    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private MRGSDefine() {
    }

    /**
     * The key string whose characters are the given numbers.
     */
    @NonNull
    public static String show_encript_string(@NonNull int[] numbers) {
        // Each number becomes one char, so the key is as long as the array. A number above 0xFFFF
        // keeps only its low 16 bits.
        StringBuilder key = new StringBuilder(numbers.length);
        for (int number : numbers) {
            key.append((char) number);
        }
        return key.toString();
    }
}
