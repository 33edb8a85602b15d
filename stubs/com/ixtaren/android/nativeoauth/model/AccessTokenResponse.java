/*
 * Stand-in for the Foursquare native OAuth library's result of the Foursquare app: the access token or
 * the error.
 */
package com.ixtaren.android.nativeoauth.model;

public final class AccessTokenResponse {

    private final String mAccessToken;
    private final Exception mException;

    public AccessTokenResponse(String accessToken, Exception exception) {
        mAccessToken = accessToken;
        mException = exception;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Exception getException() {
        return mException;
    }
}
