/*
 * Shows a bundled privacy-policy HTML page in a title-less dialog, laid out in a single column so
 * it fits the dialog width. The page path is a string resource appended to the android_asset file
 * URI. Link taps pass through CustomWebViewClient, which sends https links to an external viewer
 * and lets everything else load in place.
 */
package dalrotra.com.contactsmap.menu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.logging.Logging;

public class PrivacyPolicyDialogFragment extends DialogFragment {

	private Context mContext;
	private static final String ASSET_URI = "file:///android_asset/";
	private static final String HTTPS = "https://";
	private TextView mText;

	public static PrivacyPolicyDialogFragment newInstance() {
		final PrivacyPolicyDialogFragment fragment =
				new PrivacyPolicyDialogFragment();

		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		Logging.w("onAttach ");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final View v =
				inflater.inflate(R.layout.policy_dialog_fragment, container, false);

		mText = (TextView) v.findViewById(R.id.privacy_dialog_title);

		final WebView webview = (WebView) v.findViewById(R.id.webview_help);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.setVisibility(View.VISIBLE);
		webview.setWebViewClient(new CustomWebViewClient());
		webview.getSettings().setDefaultTextEncodingName("utf-8");

		webview.loadUrl(ASSET_URI
				+ getResources().getString(R.string.privacy_html_uri));

		return v;
	}

	/**
	 * Inner rather than static, so it can call the fragment's startActivity.
	 */
	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (url.startsWith(HTTPS)) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);

				// Returning true tells the WebView the load was handled, so it does not also open
				// the page itself; false lets it load the URL normally.
				return true;
			}

			return false;
		}
	}
}
