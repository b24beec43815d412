/*
 * Stand-in for Google Play services' App Set id answer (play-services-appset): see {@link AppSet}.
 */
package com.google.android.gms.appset;

import androidx.annotation.NonNull;

public final class AppSetIdInfo {

    private final String id;

    public AppSetIdInfo(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
