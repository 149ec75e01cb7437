package org.telegram.OpenPlatform.api.model;

/**
 * An OAuth token as the /oauth/token endpoint answers it.
 */
public class AccessToken {

    private String access_token;

    private String token_type;

    /**
     * Lifetime in seconds, counted from when the token was received.
     */
    private long expires_in;

    /**
     * Set when Gson builds the token through the default constructor; transient, so never parsed.
     */
    private transient long receivedAt = System.currentTimeMillis();

    public String getAccessToken() {
        return access_token;
    }

    public String getTokenType() {
        return token_type;
    }

    public long getExpiresIn() {
        return expires_in;
    }

    /**
     * The time the token runs out, in ms since the epoch.
     */
    public long getExpiresAt() {
        return receivedAt + expires_in * 1000;
    }

    public String toAuthorizationHeaderValue() {
        return "Bearer " + access_token;
    }
}
