/*
 * Hands out an access token through a lazily created singleton. requestToken first tries the token
 * stored by SharedPrefercesHelper. Without one, it shows FoursquareLoginFragment, whose code
 * callback appends the code to REQUEST_FOR_TOKEN and runs RequestTokenAsyncTask, which reads
 * access_token from the JSON reply. The token is saved before the caller's listener hears of it,
 * so later calls take the stored path. Listeners are called only on success; a failed page load,
 * exchange or parse ends without a callback.
 */
package dalrotra.com.contactsmap.foursquare;

import android.app.Activity;
import android.os.AsyncTask;

import dalrotra.com.contactsmap.logging.Logging;
import dalrotra.com.contactsmap.storage.SharedPrefercesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

    /**
     * Called from onPostExecute after an exchange, or synchronously inside requestToken when a
     * token is already stored.
     */
    public interface OnTokenLoadListener {
        public void onTokenLoad(String token);
    }

    /**
     * Receives the authorization code that the login dialog cut from the callback URL.
     */
    public interface OnCodeAccessTokenLoaded {
        void onCodeLoaded(String code);
    }

    public static final String AUTHENTICATE_URL = "https://ixtaren.com/oauth2/authenticate?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=https://localhost:8888/foursquare/callback";
    /**
     * Ends with "code=", so the exchange URL is built by appending the code; its redirect URI
     * matches the one in AUTHENTICATE_URL.
     */
    private static final String REQUEST_FOR_TOKEN = "https://ixtaren.com/oauth2/access_token?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=authorization_code&redirect_uri=https://localhost:8888/foursquare/callback&code=";
    private static final String MAIN = "https://ixtaren.com/oauth2/";
    private static final String AUTHENTICATE = "authenticate";
    private static final String CLIENT_ID = "client_id=";
    private static final String RESPONSE_TYPE = "response_type=code";
    private static final String REDIRECT_URI = "redirect_uri=";
    private static final String CLIENT_SECRET = "client_secret=";
    private static final String GRANT_TYPE = "grant_type=authorization_code";
    /**
     * Public so the login dialog can find the code in the callback URL.
     */
    public static final String CODE = "code=";
    private static final String ACCESS_TOKEN = "access_token";

    private static final String REDIRECT_URI_ADDRESS = "https://localhost:8888/foursquare/callback";
    public static final String ID_VALUE = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_VALUE = "YOUR_CLIENT_SECRET";

    private static TokenManager instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    /**
     * activity hosts the dialog and the stored token. onTokenLoadListener may be null, as when the
     * login dialog restarts itself.
     */
    public void requestToken(final Activity activity, final OnTokenLoadListener onTokenLoadListener) {
        String token = SharedPrefercesHelper.getToken(activity);
        if (token == null) {

            // 1. request code
            FoursquareLoginFragment newFragment = FoursquareLoginFragment.newInstance();
            newFragment.setOnCodeLoadListener(new OnCodeAccessTokenLoaded() {
                @Override
                public void onCodeLoaded(String code) {
                    // Example: code "abc" makes the token URL end in "&code=abc".
                    final String requestForToken = REQUEST_FOR_TOKEN + code;
                    Logging.w(getClass().getSimpleName() + " requesting token");
                    RequestTokenAsyncTask task = new RequestTokenAsyncTask(new OnTokenLoadListener() {
                        @Override
                        public void onTokenLoad(String token) {
                            // 3. return token
                            Logging.w("token loaded");
                            // Saving comes first, so a later requestToken finds the token and
                            // skips the dialog.
                            SharedPrefercesHelper.saveToken(activity, token);
                            if (onTokenLoadListener != null) onTokenLoadListener.onTokenLoad(token);
                        }

                    });
                    // 2. request token
                    task.execute(requestForToken);
                }
            });
            // The dialog is tagged with its class name. The listener set above lives only on this
            // fragment instance and is lost if the dialog is recreated.
            newFragment.show(activity.getFragmentManager(), FoursquareLoginFragment.class.getSimpleName());
        } else {
            if (onTokenLoadListener != null) onTokenLoadListener.onTokenLoad(token);
        }
    }

    /**
     * One GET for the code exchange; unlike FoursquareApiExplorerTask it reports no status, only
     * the body or null.
     */
    class RequestTokenAsyncTask extends AsyncTask<String, Void, String> {

        private final OnTokenLoadListener mOnTokenLoadListener;

        public RequestTokenAsyncTask(OnTokenLoadListener onTokenLoadListener) {
            mOnTokenLoadListener = onTokenLoadListener;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            HttpGet httpRequest = new HttpGet(uri[0]);
            try {
                response = httpclient.execute(httpRequest);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    Logging.w(" " + statusLine + " " + statusLine.getReasonPhrase());
                    response.getEntity().getContent().close();
                }
            } catch (ClientProtocolException e) {
                Logging.w("", e);
            } catch (IOException e) {
                Logging.w("", e);
            }
            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {

            // Only a non-null body with an access_token field reaches the listener, e.g.
            // {"access_token":"t"} gives "t". A missing field throws JSONException, which is only
            // logged.
            if (result != null) {
                Logging.w("token response received");
                JSONObject obj;
                try {
                    obj = new JSONObject(result);
                    String token = obj.getString(ACCESS_TOKEN);
                    if (mOnTokenLoadListener != null) mOnTokenLoadListener.onTokenLoad(token);
                } catch (JSONException e) {
                    Logging.w("", e);
                }

            }
        }
    }
}
