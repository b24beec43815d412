/*
 * Plugs recommendations into the service: init only marks them enabled for integration checks and
 * always succeeds, ignoring info and options, while version getters read
 * MRGSRecommendationsVersion.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.annotation.Nullable;

/*package*/ class MRGSRecommendationsModule extends MRGSAdapterModule {
    @Override
    public boolean init(MRGService service, @Nullable Bundle info, Bundle options) {
        MRGSIntegrationCheck.getInstance().recSysEnabled();
        return true;
    }

    @Override
    public String getVersion() { return MRGSRecommendationsVersion.FRAMEWORK_VERSION; }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "4.12.1:11330".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() { return MRGSRecommendationsVersion.FRAMEWORK_BUILD; }

    @Override
    public String getName() { return "MRGSRecommendationsModule"; }
}
