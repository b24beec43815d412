/*
 * Keeps a process-wide registry of advertising objects and routes cross-promotion check replies to
 * them. init stores the module as the static instance, registers it as the transfer delegate for
 * two request names, and triggers advertising creation through MRGSAdvertisingFactory. Each advert
 * is stored at the index that addAdvertising returns. uploadFinished and uploadFailed read an
 * Integer advertisingid from the request's SENDING_PARAMS to pick the target, falling back to the
 * first advert. They then pass it the parsed content or a loading error.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate
{
    /**
     * Set only by init, so isInitialized returns false and getInstance returns null until the
     * service has initialized this module.
     */
    private static MRGSAdvertisingModule self = null;

    static boolean isInitialized() {
        return (self != null);
    }

	static MRGSAdvertisingModule getInstance() {
        return self;
    }

	private final  ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();
	
	/**
	 * Returns the new advert's position in the list; the first advert added gets 0.
	 */
	int addAdvertising(MRGSAdvertImpl adv) {
		this._mrgsAdverts.add(adv);
		return this._mrgsAdverts.size() - 1;
	}

	MRGSAdvertImpl getAdvertising(int index) {
		return this._mrgsAdverts.get(index);
	}
	
	int getAdvertisingCount() {
		return this._mrgsAdverts.size();
	}

	@Override
    public boolean init(MRGService service, Bundle applicationConfiguration, Bundle modulesConfigurations) {
		MRGSAdvertisingModule.self = this;
        this.initIntegrationCheck();
        this.initConfig(applicationConfiguration, modulesConfigurations);

        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

		return true;
	}
	
	private void initIntegrationCheck() {
		MRGSIntegrationCheck.getInstance().advertisingEnabled();
	}

	private void initConfig(Bundle applicationConfiguration, Bundle modulesConfigurations) {
		// The configuration bundles are not read here.
		MRGSAdvertisingFactory.createMRGSAdvertising(false);
	}
	
	@Override
	public String getVersion() {
		return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
	}
	
	@Override
	public String getBuild() {
		return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
	}
	
	@Override
	public String getName() {
		return "MRGSAdvertisingModule";
	}

	@Override
	public String getVersionString() {
		return getVersion() + ":" + getBuild();
	}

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


    @Override
    public void uploadFinished(String receivedData, MRGSMap request) {
        // Only requests that carry a cross_promo entry in SENDING_PARAMS are handled; the rest are
        // left alone.
        if (!isCrossPromoRequest(request)) {
            return;
        }
        MRGSMap response = MRGSJson.mapWithString(receivedData);

        if (response == null){
            this.uploadFailed(null,"invalid loadData: " + receivedData, request);
            return;
        }

        if (!response.containsKey("response")) {
            this.uploadFailed(response, "response is null", request);
            return;
        }

        // With no adverts registered there is no target, so the reply is dropped without reporting
        // an error.
        if (_mrgsAdverts.size() <= 0) {
            return;
        }

        MRGSAdvertImpl mrgsAdvert = this._mrgsAdverts.get(0);
        Object advertId = request.getFromPath("SENDING_PARAMS", "advertisingid");
        // advertisingid is used only when it is an Integer below the list size; otherwise the
        // first advert gets the reply.
        if (advertId instanceof Integer && ((Integer)advertId) < this._mrgsAdverts.size() ) {
            mrgsAdvert = this._mrgsAdverts.get((Integer)advertId);
        }


        boolean isRoller = false;
        if (response.containsKey("response_type")) {
            isRoller = "roller".equals(response.get("response_type"));
        }

        // A response_type of "roller" is turned into a failure, so the advert gets onLoadingError
        // instead of content.
        if (isRoller) {
            this.uploadFailed(response, "roller not supported anymore", request);
            return;
        }
        // Content reaches the advert only when "response" is itself a map; any other value ends
        // the call silently.
        if (response.get("response") instanceof MRGSMap) {
            mrgsAdvert.processContentCheck((MRGSMap)response.get("response"));
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String errorMsg, MRGSMap request) {
        if (!isCrossPromoRequest(request)) {
            return;
        }

        // The error is logged before the advert check, so it is reported even when no advert is
        // registered.
        MRGSLog.error("MRGSAdvertisingModule: " + errorMsg);

        if (_mrgsAdverts.size() <= 0) {
            return;
        }

        MRGSAdvertImpl mrgsAdvert = this._mrgsAdverts.get(0);
        Object advertId = request.getFromPath("SENDING_PARAMS", "advertisingid");
        if (advertId instanceof Integer && ((Integer)advertId) < this._mrgsAdverts.size() ) {
            mrgsAdvert = this._mrgsAdverts.get((Integer)advertId);
        }

        if (mrgsAdvert != null) {
            mrgsAdvert.onLoadingError();
        }
    }

    private boolean isCrossPromoRequest(@Nullable MRGSMap request) {
        return request != null && request.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

}
