/*
 * Lists the permissions currently granted to the token by reading me/permissions. The GET and the
 * JSON parse run in GraphRequest's background runnable, and extractPermissionsFromResponse then
 * filters the "data" array. The PermissionsCallback is called from that same runnable, with no
 * UI-thread repost.
 */
package ru.pelraro.mrgservice.facebook.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UpdatePermissions extends GraphRequest {

    public UpdatePermissions(@NonNull Token token) {
        super(token, "me/permissions");
    }

    public void execute(@NonNull final PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap result) {
                List<String> permissions = extractPermissionsFromResponse(result);
                callback.onSuccess(permissions);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Keeps only entries whose status equals "granted" and whose permission name is non-empty.
     * Example: [{permission: email, status: granted}, {permission: user_friends, status:
     * declined}] gives [email]. A missing "data" key gives an empty list, which is logged like any
     * other result.
     */
    private List<String> extractPermissionsFromResponse(@NonNull MRGSMap response) {
        List<String> permissions = new ArrayList<String>();
        MRGSList data = (MRGSList) response.get("data");
        if (data != null) {
            for (Object aData : data) {
                // Each element must be a map with String values; any other shape throws
                // ClassCastException out of onSuccess, outside executeRequest's catch.
                MRGSMap permissionData = (MRGSMap) aData;
                String permission = (String) permissionData.get("permission");
                String status = (String) permissionData.get("status");
                if (!MRGSStringUtils.isEmpty(status) && status.equals("granted") && !MRGSStringUtils.isEmpty(permission)) {
                    permissions.add(permission);
                }
            }
        }

        MRGSLog.vp("Facebook, permissions granted: " + permissions);
        return permissions;
    }

    public interface PermissionsCallback {
        void onSuccess(List<String> permissions);

        void onError(MRGSError error);
    }
}
