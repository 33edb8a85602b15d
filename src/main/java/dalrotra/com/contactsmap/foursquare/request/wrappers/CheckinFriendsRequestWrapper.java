/*
 * Runs one HTTP GET for a CheckinFriendsRequest on whatever thread executes run, then hands the
 * result back through a Handler. The Handler is bound to the thread that constructs the wrapper,
 * so onLoad is delivered on that thread rather than on the worker thread. The body string reaches
 * onLoad only for a 200 response; every other outcome passes null, with the status code recorded
 * in mCode.
 */
package dalrotra.com.contactsmap.foursquare.request.wrappers;

import android.os.Handler;

import dalrotra.com.contactsmap.foursquare.FoursquareApiExplorerTask.StatusCode;
import dalrotra.com.contactsmap.foursquare.request.CheckinFriendsRequest;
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

public class CheckinFriendsRequestWrapper implements Runnable {

	public CheckinFriendsRequestWrapper(final CheckinFriendsRequest request) {
		super();
		mRequest = request;
		mHandler = new Handler();
	}

	private final Handler mHandler;
	private final CheckinFriendsRequest mRequest;
	/**
	 * Starts as SUCCESSFUL and is only overwritten on the non-200 and exception paths, so it holds
	 * the outcome by the time onPostExecute reads it.
	 */
	private StatusCode mCode = StatusCode.SUCCESSFUL;

	@Override
	public void run() {
		final HttpClient httpclient = new DefaultHttpClient();
		
		final HttpGet httpRequest = new HttpGet(mRequest.getUrlRequest());

		String responseString = null;

		try {
			final HttpResponse response = httpclient.execute(httpRequest);
			final StatusLine statusLine = response.getStatusLine();

			Logging.w(getClass().getSimpleName() + " " + statusLine + " " +
					statusLine.getReasonPhrase());

			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// Decodes the bytes with the platform default charset.
				responseString = out.toString();
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				mCode = StatusCode.UNKNOWN;
			}
		}
		catch (final ClientProtocolException e) {
			Logging.w(e.getMessage(), e);
			mCode = StatusCode.NETWORK_ERROR;
		}
		catch (final IOException e) {
			Logging.w(e.getMessage(), e);
			mCode = StatusCode.NETWORK_ERROR;
		}

		// Copied into a final local so the anonymous Runnable can capture it.
		final String finalResponseString = responseString;

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onPostExecute(finalResponseString);
			}
		});
	}

	private void onPostExecute(String s) {
		if (mRequest != null) {
			mRequest.onLoad(s, mCode);
		}
	}
}
