/*
 * Base activity with helpers that subclasses call from their lifecycle methods. initBranch starts
 * a Branch referral session for the launching intent's data and copies the referrer's parent_phone
 * into UserConfig.invitePhoneNumber. showFragment swaps fragments in the content_frame container.
 * Both showErrorMessage overloads show a one-button alert.
 */
package org.telegram.OpenPlatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import im.openi.messenger.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;
import org.telegram.messenger.UserConfig;

public abstract class BaseFragmentActivity extends Activity {

    private static final String TAG = BaseFragmentActivity.class.getSimpleName();

    /**
     * Static, so any activity can pass itself in. The result arrives later in the listener, not
     * before this method returns.
     */
    public static void initBranch(Activity activity) {
        Intent intent = activity.getIntent();

        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // optLong yields 0 when parent_phone is absent or not numeric. A launch
                    // without a referral therefore stores 0 as the invite phone number.
                    long parentPhone = referringParams.optLong("parent_phone");
                    Log.d(TAG, "Parent phone: " + parentPhone);
                    UserConfig.invitePhoneNumber = parentPhone;
                } else {
                    // On error invitePhoneNumber is left unchanged.
                    Log.e(TAG, String.format("Error occurred. Code: %d, Message: %s", error.getErrorCode(), error.getMessage()));
                }
            }
        }, intent.getData(), activity);

    }

    /**
     * replace removes whatever fragment is in content_frame. With addToBackStack false the Back
     * key does not return to it.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.content_frame, fragment);
        if (addToBackStack)
            tran.addToBackStack(null);
        tran.commit();
    }

    public void showErrorMessage(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Resolves a string resource id through getString and delegates to the String overload.
     */
    public void showErrorMessage(int res) {
        showErrorMessage(getString(res));
    }

}
