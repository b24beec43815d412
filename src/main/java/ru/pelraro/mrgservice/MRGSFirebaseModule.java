/*
 * Connects the Firebase analytics to the service's module lifecycle and forwards server-validated
 * purchases to it. init creates and initialises the shared MRGSFirebaseAnalytics and registers
 * this object as the transfer-manager delegate for BankCheckReceipt. If init fails, the field is
 * null and onAppStart does nothing. uploadFinished parses the validation response and makes sure
 * it is a first validation. It then takes the Google item, data and signature from the request and
 * calls trackPurchase with the reported USD amount and first-payment flag.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSFirebaseModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

	private MRGSFirebaseAnalytics mrgsFirebaseAnalytics;

	private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

	private static final int STATUS_FIRST_VALIDATION = 0;
	private static final int STATUS_WAS_NOT_CLOSED_YET = 1;
	private static final int STATUS_WAS_VALIDATED_BEFORE = 2;

	/**
	 * Catches Throwable so that a failing Firebase setup disables only this module, which returns
	 * false, instead of throwing out of init.
	 */
	@Override public boolean init(MRGService parent, Bundle parameters, Bundle config) {
		MRGSIntegrationCheck.getInstance().firebaseEnabled();

		try {
			mrgsFirebaseAnalytics = MRGSFirebaseAnalytics.createInstance();
			mrgsFirebaseAnalytics.init(MRGService.getAppContext());
			// Reached only after the analytics init above returns without throwing.
			parent.registerTransferManagerDelegate("BankCheckReceipt", this);
			return true;
		} catch (Throwable e) {
			MRGSLog.d("MRGSFirebaseModule init failed: " + e);
			mrgsFirebaseAnalytics = null;
			return false;
		}
	}

	@Override public String getName() {
		return "MRGSFirebaseModule";
	}

	@Override public String getVersion() {
		return MRGSFirebaseVersion.FRAMEWORK_VERSION;
	}

	@Override public String getBuild() {
		return MRGSFirebaseVersion.FRAMEWORK_BUILD;
	}

	@Override
	public String getVersionString() {
		// E.g. "4.12.1:11330".
		return  getVersion() + ":" + getBuild();
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onAppStart(Activity activity) {
		if (mrgsFirebaseAnalytics != null) {
			mrgsFirebaseAnalytics.onAppStart();
		}
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void onAppStop(Activity activity) {
	}

	// region MRGSTransferManagerDelegate
	@Override
	public void uploadFailed(MRGSMap error, String message, MRGSMap request) {}

	@Override
	public void uploadFinished(String responseJson, MRGSMap request) {
		// No event is sent if the request is null, the response is not JSON, "action" is missing
		// or "errorText" is present.
		if (request == null)
			return;

		MRGSMap successMap = MRGSJson.mapWithString(responseJson);
		if (successMap == null || successMap.valueForKey("action") == null) {
			return;
		}

		if (successMap.valueForKey("errorText") != null) {
			return;
		}

		// Only the first validation of a receipt is tracked; repeats are only logged.
		if (!isAlreadySent(successMap)) {
			MRGSLog.v("MRGSFirebase trackPurchase " + successMap);

			// The original Google item, data and signature travel inside the request under
			// SENDING_PARAMS.
			MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
			if (sendingParams == null) {
				return;
			}

			String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
			String googleData = (String) sendingParams.get("GOOGLE_DATA");
			String googleSignature = (String) sendingParams.get("GOOGLE_SIGNATURE");

			if (!checkGooglePurchaseParams(googleItem, googleData, googleSignature)) {
				return;
			}

			// A non-numeric paymentAmount leaves 0.0, which still sends the base purchase event
			// but fires no tier event.
			double paymentAmount = 0.0;
			Object amount = successMap.get("paymentAmount", 0);
			if (amount instanceof Number) {
				paymentAmount = ((Number)amount).doubleValue();
			}
			// Only the value 1 marks a first payment; any other number, including the default 0,
			// does not.
			int firstUserPayment = successMap.get("firstPaymentUser", 0);

			mrgsFirebaseAnalytics.trackPurchase(googleItem, googleData, googleSignature, paymentAmount, firstUserPayment == 1);
		} else {
			MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + successMap);
		}
	}

	/**
	 * All three must be non-empty. The first empty one is logged and ends the check with false.
	 */
	private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {

		if(MRGSStringUtils.isEmpty(skuDetails)) {
			MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
			return false;
		}

		if(MRGSStringUtils.isEmpty(purchaseData)) {
			MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
			return false;
		}

		if(MRGSStringUtils.isEmpty(dataSignature)) {
			MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
			return false;
		}

		return true;
	}

	/**
	 * Check status for validation.
	 * @param info Response from transfer manager
	 * @return FALSE only for the first successful validation (status 0, or the first client validation flag set), TRUE otherwise.
	 */
	private boolean isAlreadySent(@NonNull MRGSMap info) {
		// -1 when status is absent; that counts as already sent, so nothing is tracked.
		int status = info.get("status", -1);
		MRGSLog.vp("MRGSFirebase status: " + status);
		if (status < 0) {
			return true;
		}

		// When present, the flag overrides status: status 2 with the flag true is still tracked as
		// a first validation.
		if (info.containsKey(J_FIRST_CLIENT_VALIDATION)) {
			boolean isFirstClientValidation = info.get(J_FIRST_CLIENT_VALIDATION, false);
			MRGSLog.vp("MRGSFirebase " + J_FIRST_CLIENT_VALIDATION + ": " + isFirstClientValidation);
			return !isFirstClientValidation;
		}

		// Without the flag, only status 0 counts as a first validation.
		return (status != STATUS_FIRST_VALIDATION);
	}

	// endregion
}
