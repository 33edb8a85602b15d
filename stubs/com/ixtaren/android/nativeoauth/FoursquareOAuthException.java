/*
 * Stand-in for the Foursquare native OAuth library's error for any other OAuth error code.
 */
package com.ixtaren.android.nativeoauth;

public class FoursquareOAuthException extends Exception {

    private final String mErrorCode;

    public FoursquareOAuthException(String errorCode) {
        super("OAuth error");
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
