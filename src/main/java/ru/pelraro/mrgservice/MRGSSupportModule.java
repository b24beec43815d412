/*
 * Plugs support into the service: init marks support enabled for integration checks, creates the
 * shared MRGSMyComSupport, then inspects options only to flag a per-SDK config bundle that is no
 * longer used. The static accessors give other code that instance and report whether init has run.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import androidx.annotation.Nullable;

class MRGSSupportModule extends MRGSAdapterModule {
    private static final String TAG = "MRGSMyGamesSupport";
    private static volatile MRGSMyComSupport myComSupport;

    @Override
    public boolean init(MRGService service, @Nullable Bundle info, Bundle options) {
        MRGSIntegrationCheck.getInstance().supportEnabled();
        myComSupport = new MRGSMyComSupport();
        // Must run after myComSupport is assigned, because updateSdkOptions reads its SDK name.
        return updateSdkOptions(options);

    }

    /**
     * A non-empty bundle under the SDK name key is logged and recorded as an integration problem
     * but not applied; the result is still true, so init never fails here.
     */
    private boolean updateSdkOptions(@Nullable Bundle options) {
        if (null != options && !options.isEmpty()) {
            Bundle myGamesBundle = options.getBundle(myComSupport.getSdkName());
            if (null != myGamesBundle && !myGamesBundle.isEmpty()) {
                String errorMessage = "MyGamesSupport config doesn't supported anymore. You don't have to set it";
                MRGSIntegrationCheck.getInstance().addProblems(TAG, errorMessage);
                MRGSLog.error(errorMessage);
            }
        }
        return true;
    }

    static synchronized boolean isInitialized() {
        return null != myComSupport;
    }

    @Nullable
    static synchronized MRGSMyComSupport getMyComSupport() {
        // Before init this logs an error and returns null rather than throwing.
        if (myComSupport == null) {
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }
        return myComSupport;
    }


    @Override
    public String getVersion() { return MRGSSupportVersion.FRAMEWORK_VERSION; }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() { return MRGSSupportVersion.FRAMEWORK_BUILD; }

    @Override
    public String getName() { return "MRGSSupportModule"; }
}
