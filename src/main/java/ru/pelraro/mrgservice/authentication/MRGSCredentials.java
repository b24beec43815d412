package ru.pelraro.mrgservice.authentication;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * What a sign-in gives the game: the network's tokens and the signed-in user.
 */
public class MRGSCredentials {

    private final MRGSAuthenticationNetwork network;
    /**
     * Null until setAuthInfo is called.
     */
    private MRGSAuthInfo authInfo;
    private String userId;
    @Nullable
    private MRGSUser user;

    /**
     * Only the network is fixed. Tokens, user id and user are set afterwards and may stay null.
     */
    public MRGSCredentials(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The signed-in user; null when the reply that made these credentials carried none.
     */
    @Nullable
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(@Nullable MRGSUser user) {
        this.user = user;
    }
}
