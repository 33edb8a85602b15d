/*
 * Runs the OAuth2 code flow in a full-screen WebView. onCreate loads the authenticate page with
 * the client id, response_type=code and the redirect URI. CustomWebViewClient catches the redirect
 * whose host is localhost and cuts the code out of its URL. RequestTokenAsyncTask then exchanges
 * that code with a GET built from the client id, secret, grant type, redirect URI and code, and
 * parses the JSON answer in onPostExecute. The query pieces below are joined with "?" and "&", so
 * each key constant already ends with its "=".
 */
package dalrotra.com.contactsmap.foursquare;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

public class FoursquareLoginActivity extends Activity {

    /**
     * Base path shared by the authenticate and access_token endpoints; the endpoint name is
     * appended directly after it.
     */
    private static final String MAIN = "https://ixtaren.com/oauth2/";
    private static final String AUTHENTICATE = "authenticate";
    private static final String CLIENT_ID = "client_id=";
    private static final String RESPONSE_TYPE = "response_type=code";
    private static final String REDIRECT_URI = "redirect_uri=";
    private static final String CLIENT_SECRET = "client_secret=";
    private static final String GRANT_TYPE = "grant_type=authorization_code";
    private static final String CODE = "code=";
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * The same value goes into both the authenticate URL and the token URL.
     */
    private static final String REDIRECT_URI_ADDRESS = "https://localhost:8888/foursquare/callback";
    private static final String ID_VALUE = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET_VALUE = "YOUR_CLIENT_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);
        // JavaScript is enabled for the login page, and the client is set before loadUrl so the
        // first redirect is already caught.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setVisibility(View.VISIBLE);
        setContentView(webview);
        webview.setWebViewClient(new CustomWebViewClient());
        webview.loadUrl(MAIN + AUTHENTICATE + "?" + CLIENT_ID + ID_VALUE + "&" + RESPONSE_TYPE + "&" + REDIRECT_URI + REDIRECT_URI_ADDRESS);
    }

    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.w("1", " " + Uri.parse(url));
            if ("localhost".equals(Uri.parse(url).getHost())) {
                if (url.indexOf(CODE) != -1) {
                    String requestForToken;
                    // Takes everything after the first "code=" to the end of the URL, e.g.
                    // ".../callback?code=abc" gives "abc".
                    String code = url.substring(url.indexOf(CODE) + CODE.length());
                    requestForToken = MAIN + ACCESS_TOKEN + "?" + CLIENT_ID + ID_VALUE + "&" + CLIENT_SECRET + CLIENT_SECRET_VALUE + "&" + GRANT_TYPE + "&" + REDIRECT_URI
                            + REDIRECT_URI_ADDRESS + "&" + CODE + code;
                    RequestTokenAsyncTask task = new RequestTokenAsyncTask();
                    task.execute(requestForToken);
                    Log.w("1", "token requested");
                }

                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Same GET as FoursquareApiExplorerTask but with no status code: any failure is only logged
     * and yields null.
     */
    class RequestTokenAsyncTask extends AsyncTask<String, Void, String> {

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
                    Log.w("1", " " + statusLine + " " + statusLine.getReasonPhrase());
                    response.getEntity().getContent().close();
                }
            } catch (ClientProtocolException e) {
                Log.w("1", "", e);
            } catch (IOException e) {
                Log.w("1", "", e);
            }
            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {

            // A null body means the exchange failed, and nothing is parsed. A body without
            // access_token throws JSONException, which is logged.
            if (result != null) {
                Log.w("1", "token response received");
                JSONObject obj;
                try {
                    obj = new JSONObject(result);
                    obj.getString(ACCESS_TOKEN);
                    Log.w("1", "token received");
                } catch (JSONException e) {
                    Log.w("1", "", e);
                }

            }
        }
    }
}
