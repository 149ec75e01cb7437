/*
 * Sign-in screen that opens on the welcome fragment, without a back-stack entry, and starts a
 * Branch session to capture any inviter's phone number. When no client access token is cached in
 * UserConfig, it asks the network client for one in the background. On success the token is stored
 * in UserConfig. An error or failure is only logged, so the token stays null and later
 * client-token calls renew it themselves.
 */
package org.telegram.OpenPlatform;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import im.openi.messenger.R;

import org.telegram.OpenPlatform.api.OpenDollarNetClient;
import org.telegram.OpenPlatform.api.model.AccessToken;
import org.telegram.OpenPlatform.fragments.OpenPlatformWelcomeFragment;
import org.telegram.messenger.UserConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits initBranch and showFragment from BaseFragmentActivity. activity_auth must contain the
 * content_frame container that showFragment replaces.
 */
public class AuthActivity extends BaseFragmentActivity {
    private static final String TAG = "AuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auth);

        initBranch(this);

        showFragment(new OpenPlatformWelcomeFragment(), false);

        if (UserConfig.clientAccessToken == null) {
            requestClientAccessToken();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar colour is set again after returning from another
        // screen.
        this.getActionBar().setBackgroundDrawable(new ColorDrawable(0xFFEC4844));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Asynchronous. The activity does not wait for the result, and nothing else here reads the
     * stored token.
     */
    private void requestClientAccessToken() {
        OpenDollarNetClient.getInstance().requestClientAccessToken(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                if (response.isSuccessful()) {
                    UserConfig.clientAccessToken = response.body();
                    Log.d(TAG, "onResponse: Token received");
                } else {
                    Log.e(TAG, "Error: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                Log.e(TAG, "onFailure: " + t.getMessage());
            }
        });
    }
}
