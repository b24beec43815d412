/*
 * Handles a finished purchase-check upload by parsing the server reply. It drops replies that have
 * no action, that carry an errorText, or that isAlreadySent marks as handled. Otherwise it
 * forwards the purchase details stored in the request's SENDING_PARAMS to MRGSAnalytics. The
 * store-specific helpers are tried in a fixed order and the first whose keys are present reports
 * the purchase, so each reply makes at most one tracking call. Failed uploads are ignored.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * This reply key holds a boolean that, when present, replaces the status test in
     * isAlreadySent.
     */
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    @Override
    public void uploadFinished(String data, MRGSMap request) {
        if (request == null) {
            return;
        }

        MRGSMap checkResult = MRGSJson.mapWithString(data);
        if (checkResult == null || checkResult.valueForKey("action") == null) {
            return;
        }

        if (checkResult.valueForKey("errorText") != null) {
            return;
        }

        if (isAlreadySent(checkResult)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + checkResult);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + checkResult);

        // SENDING_PARAMS holds what was sent with the request; without it there is nothing to
        // report.
        MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        if (sendingParams == null) {
            return;
        }

        if (trackGooglePurchase(sendingParams)) {
            return;
        }

        if (trackSamsungPurchase(sendingParams)) {
            return;
        }

        if (trackHuaweiPurchase(sendingParams)) {
            return;
        }

        // Reached only when none of the three helpers found its keys.
        MRGSLog.error("MRGSAnalytics unknown params: " + sendingParams);
    }

    @Override
    public void uploadFailed(MRGSMap loadError, String message, MRGSMap request) {
        // ignore
    }

    /**
     * Returns true to suppress tracking. A missing or negative status (-1 is the fallback) always
     * suppresses. Otherwise the isFirstClientValidation flag decides when it is present, and
     * tracking happens only when the flag is true. Without the flag, only status 0 is tracked. For
     * example, status 2 with the flag true is tracked, but status 2 without the flag is not.
     */
    private boolean isAlreadySent(@NonNull MRGSMap checkResult)
    {
        int status = checkResult.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status < 0) {
            return true;
        }

        if (checkResult.containsKey(J_FIRST_CLIENT_VALIDATION)) {
            boolean isFirstClientValidation  = checkResult.get(J_FIRST_CLIENT_VALIDATION, false);
            MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
            return !isFirstClientValidation;
        } else {
            return status != 0;
        }
    }

    private boolean trackGooglePurchase(@NonNull MRGSMap sendingParams)
    {
        String skuDetails  = (String) sendingParams.get("GOOGLE_ITEM");
        String purchaseData  = (String) sendingParams.get("GOOGLE_DATA");
        String dataSignature  = (String) sendingParams.get("GOOGLE_SIGNATURE");

        // All three strings must be non-empty; if any is empty, uploadFinished moves on to the
        // Samsung helper.
        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            MRGSAnalytics.getInstance().trackPurchase(skuDetails, purchaseData, dataSignature);
            return true;
        }

        return false;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    /**
     * Tracks only when SAMSUNG_ITEM holds a map, which goes straight to
     * MRGSAnalytics.trackSamsungPurchase.
     */
    private boolean trackSamsungPurchase(@NonNull MRGSMap sendingParams) {
        MRGSMap item  = (MRGSMap) sendingParams.get("SAMSUNG_ITEM");
        if (item == null) {
            return false;
        }

        MRGSAnalytics.getInstance().trackSamsungPurchase(item);
        return true;
    }

    /**
     * This is the last helper tried; returning false makes uploadFinished log the params as
     * unknown.
     */
    private boolean trackHuaweiPurchase(@NonNull MRGSMap sendingParams) {
        MRGSMap item  = (MRGSMap) sendingParams.get("HUAWEI_ITEM");
        if (item == null) {
            return false;
        }

        MRGSAnalytics.getInstance().trackHuaweiPurchase(item);
        return true;
    }

}
