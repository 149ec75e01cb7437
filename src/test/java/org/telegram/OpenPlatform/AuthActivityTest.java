package org.telegram.OpenPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import im.openi.messenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.OpenPlatform.api.model.AccessToken;
import org.telegram.OpenPlatform.fragments.OpenPlatformWelcomeFragment;
import org.telegram.messenger.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void setUp() throws Exception {
        StubApi.start();
        ShadowLog.stream = System.out;
    }

    private static ActivityController<AuthActivity> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static int barColour(AuthActivity activity) {
        Object container = ReflectionHelpers.getField(activity.getActionBar(), "mContainerView");
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    @Test
    public void launchShowsWelcomeGetsClientTokenAndColoursBarOnEveryResume() throws Exception {
        UserConfig.clientAccessToken = null;
        ActivityController<AuthActivity> controller = launch(null);
        AuthActivity activity = controller.get();

        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof OpenPlatformWelcomeFragment);
        assertEquals("Welcome", ((TextView) shown.getView()).getText().toString());
        StubApi.waitFor(() -> UserConfig.clientAccessToken != null);

        assertEquals(0xFFEC4844, barColour(activity));
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        controller.pause().resume();
        assertEquals(0xFFEC4844, barColour(activity));

        // A cached token is kept: the second launch asks for none.
        AccessToken cached = UserConfig.clientAccessToken;
        launch(null);
        Thread.sleep(500);
        assertSame(cached, UserConfig.clientAccessToken);
    }

    @Test
    public void referralLinkSetsInvitePhoneNumber() {
        launch("https://example.app.link/x?parent_phone=79001234567");
        assertEquals(79001234567L, UserConfig.invitePhoneNumber);

        launch(null);
        assertEquals(0L, UserConfig.invitePhoneNumber);

        UserConfig.invitePhoneNumber = 5;
        launch("mailto:x");
        assertEquals(5L, UserConfig.invitePhoneNumber);
        assertTrue(ShadowLog.getLogsForTag("BaseFragmentActivity").stream().anyMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void backRestoresFragmentShownBeforeBackStackEntry() {
        AuthActivity activity = launch(null).get();
        Fragment first = new OpenPlatformWelcomeFragment();
        Fragment second = new OpenPlatformWelcomeFragment();
        activity.showFragment(first, false);
        activity.showFragment(second, true);
        activity.getFragmentManager().executePendingTransactions();
        assertSame(second, activity.getFragmentManager().findFragmentById(R.id.content_frame));

        // Robolectric's shadow only finishes on Back: run the framework's own onBackPressed.
        Shadow.directlyOn(activity, Activity.class, "onBackPressed");
        assertSame(first, activity.getFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void showErrorMessageShowsAlertWithOk() {
        AuthActivity activity = launch(null).get();
        activity.showErrorMessage(R.string.welcome);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
