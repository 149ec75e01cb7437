package org.telegram.messenger;

import org.telegram.OpenPlatform.api.model.AccessToken;

/**
 * The signed-in state the screens and OpenDollarNetClient share.
 */
public class UserConfig {

    public static AccessToken clientAccessToken;

    public static AccessToken userAccessToken;

    /**
     * The inviting user's phone from the referral link, 0 without one.
     */
    public static long invitePhoneNumber;
}
