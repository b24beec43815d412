package ru.pelraro.mrgservice;

import android.app.Activity;

/**
 * A module that does nothing on the Activity events.
 */
public abstract class MRGSAdapterModule implements MRGSModule {

    /**
     * Subclasses override only the events they use. The rest of MRGSModule is still theirs to
     * implement.
     */
    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }
}
