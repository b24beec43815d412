package ru.pelraro.mrgservice.authentication;

/**
 * The social networks a game can sign in with.
 */
public enum MRGSAuthenticationNetwork {
    /**
     * These names are stored in MRGSAuthInfo parcels; renaming one breaks saved sessions.
     */
    MRGSAuthenticationNetworkFacebook,
    MRGSAuthenticationNetworkMyGames
}
