package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * The MyGames support screen of the Support module.
 */
public class MRGSMyComSupport {

    /**
     * The name of the support options bundle in the modules configuration.
     */
    @NonNull
    public String getSdkName() {
        // Renaming it changes the key the options bundle is looked up under.
        return "MyGamesSupport";
    }
}
