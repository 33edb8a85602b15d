/*
 * Runs one HTTP GET on a background thread and hands the response body and a StatusCode to the
 * Request given at construction. doInBackground records the outcome in mCode, and onPostExecute
 * passes both to Request.onLoad on the main thread. A cancelled task never reaches onPostExecute,
 * so its request is not called.
 */
package dalrotra.com.contactsmap.foursquare;

import android.os.AsyncTask;

import dalrotra.com.contactsmap.foursquare.request.Request;
import dalrotra.com.contactsmap.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FoursquareApiExplorerTask extends AsyncTask<String, Void, String> {
    /**
     * SUCCESSFUL stands for HTTP 200, UNKNOWN for any other status, and NETWORK_ERROR for when the
     * client throws.
     */
    public static enum StatusCode {
        SUCCESSFUL,
        NETWORK_ERROR,
        UNKNOWN
    }

    private final Request mRequest;
    /**
     * Starts as SUCCESSFUL and is overwritten only on failure; an AsyncTask runs once, so it needs
     * no reset.
     */
    private StatusCode mCode = StatusCode.SUCCESSFUL;

    public FoursquareApiExplorerTask(Request request) {
        mRequest = request;
    }

    /**
     * Only uri[0] is used, and the body stays null unless the status is 200. Example: a 401 closes
     * the entity stream, sets UNKNOWN and returns null.
     */
    @Override
    protected String doInBackground(String... uri) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString = null;
        HttpGet httpRequest = new HttpGet(uri[0]);
        Logging.w(getClass().getSimpleName() + " doInBackground() " + uri[0]);
        try {
            response = httpclient.execute(httpRequest);
            StatusLine statusLine = response.getStatusLine();
            Logging.w(getClass().getSimpleName() + " " + statusLine + " " + statusLine.getReasonPhrase());
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
            } else {
                //Closes the connection.
                response.getEntity().getContent().close();
                mCode = StatusCode.UNKNOWN;
            }
        } catch (ClientProtocolException e) {
            Logging.w(e.getMessage(), e);
            mCode = StatusCode.NETWORK_ERROR;
        } catch (IOException e) {
            Logging.w(e.getMessage(), e);
            mCode = StatusCode.NETWORK_ERROR;
        }
        return responseString;

    }

    @Override
    protected void onPostExecute(String result) {
        if (mRequest != null) {
            mRequest.onLoad(result, mCode);
        }
    }
}
