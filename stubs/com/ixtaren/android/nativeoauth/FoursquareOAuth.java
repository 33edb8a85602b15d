/*
 * Stand-in for the Foursquare native OAuth library (a sign-in SDK). It builds the intents to the
 * Foursquare app, or to its store page when the app is missing, and reads the app's results. The
 * Foursquare app itself answers these intents: nothing here makes up a code or a token.
 */
package com.ixtaren.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixtaren.android.nativeoauth.model.AccessTokenResponse;
import com.ixtaren.android.nativeoauth.model.AuthCodeResponse;

public final class FoursquareOAuth {

    /**
     * The Foursquare app's package.
     */
    public static final String FOURSQUARE_PACKAGE = "com.ixtaren.android";
    public static final String ACTION_CONNECT = "com.ixtaren.android.nativeoauth.CONNECT";
    public static final String ACTION_TOKEN_EXCHANGE = "com.ixtaren.android.nativeoauth.TOKEN_EXCHANGE";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_CLIENT_SECRET = "client_secret";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    private static final String MARKET_URI = "market://details?id=";

    public static Intent getConnectIntent(Context context, String clientId) {
        try {
            context.getPackageManager().getPackageInfo(FOURSQUARE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + FOURSQUARE_PACKAGE));
        }
        return new Intent(ACTION_CONNECT).setPackage(FOURSQUARE_PACKAGE).putExtra(EXTRA_CLIENT_ID, clientId);
    }

    public static boolean isPlayStoreIntent(Intent intent) {
        return intent.getData() != null && intent.getData().toString().startsWith(MARKET_URI);
    }

    public static Intent getTokenExchangeIntent(Context context, String clientId, String clientSecret, String code) {
        return new Intent(ACTION_TOKEN_EXCHANGE).setPackage(FOURSQUARE_PACKAGE)
                .putExtra(EXTRA_CLIENT_ID, clientId)
                .putExtra(EXTRA_CLIENT_SECRET, clientSecret)
                .putExtra(EXTRA_CODE, code);
    }

    public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
        Exception exception = getException(resultCode, data);
        return new AuthCodeResponse(exception == null ? data.getStringExtra(EXTRA_CODE) : null, exception);
    }

    public static AccessTokenResponse getTokenFromResult(int resultCode, Intent data) {
        Exception exception = getException(resultCode, data);
        return new AccessTokenResponse(exception == null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null, exception);
    }

    private static Exception getException(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return new FoursquareCancelException();
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error == null) {
            return null;
        }
        switch (error) {
            case "access_denied":
                return new FoursquareDenyException();
            case "invalid_request":
                return new FoursquareInvalidRequestException();
            case "unsupported_version":
                return new FoursquareUnsupportedVersionException();
            default:
                return new FoursquareOAuthException(error);
        }
    }
}
