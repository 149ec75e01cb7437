/*
 * Stand-in for the Branch link-attribution SDK, whose package no registry here serves and whose
 * servers can't be reached. It reads a link's referring params as the link's own query
 * parameters, and hands them to the listener later, on the main thread, as the SDK does.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * No link gives empty params; a link that is not hierarchical (mailto:x) gives an error.
     */
    public void initSession(final BranchReferralInitListener listener, final Uri data, Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null && !data.isHierarchical()) {
                listener.onInitFinished(null, new BranchError("Link not readable: " + data, BranchError.ERR_INVALID_LINK));
                return;
            }
            Map<String, String> params = new HashMap<>();
            if (data != null) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            listener.onInitFinished(new JSONObject(params), null);
        });
    }
}
