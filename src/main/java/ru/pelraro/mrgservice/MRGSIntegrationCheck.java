/*
 * Collects the names of enabled parts without duplicates and in first-recorded order, and collects
 * problem lines with duplicates kept. Both are guarded by the instance lock and printed by
 * toString. Entries are only ever added.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records which parts the game enabled and the problems found in their set-up, for the log the
 * start writes.
 */
public final class MRGSIntegrationCheck {

    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();

    /**
     * A second call for the same part adds nothing; calling authEnabled twice leaves one
     * "Authentication".
     */
    private final Set<String> enabled = new LinkedHashSet<>();
    private final List<String> problems = new ArrayList<>();

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    public void advertisingEnabled() { enable("Advertising"); }

    public void authEnabled() { enable("Authentication"); }

    public void authFacebookInitialized() { enable("Authentication.Facebook"); }

    public void authGoogleGamesInitialized() { enable("Authentication.GoogleGames"); }

    public void authAmazonInitialized() { enable("Authentication.Amazon"); }

    public void authVKInitialized() { enable("Authentication.VK"); }

    public void authMyGamesInitialized() { enable("Authentication.MyGames"); }

    /**
     * Each distinct client id adds its own entry, so two ids give two MyGames clientId entries.
     */
    public void authMyGamesClientId(String clientId) { enable("Authentication.MyGames.clientId=" + clientId); }

    public void firebaseEnabled() { enable("Firebase"); }

    public void recSysEnabled() { enable("Recommendations"); }

    public void supportEnabled() { enable("Support"); }

    /**
     * Tag "Auth" with problem "no id" is stored as "Auth: no id", and repeats are kept.
     */
    public synchronized void addProblems(String tag, String problem) {
        problems.add(tag + ": " + problem);
    }

    private synchronized void enable(String part) {
        enabled.add(part);
    }

    /**
     * Holds the lock so that neither collection changes while it is printed.
     */
    @NonNull
    @Override
    public synchronized String toString() {
        return "MRGSIntegrationCheck{enabled=" + enabled + ", problems=" + problems + "}";
    }
}
