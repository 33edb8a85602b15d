/*
 * Shows a bundled HTML help page in a title-less dialog. The page path comes from a string
 * resource appended to the android_asset file URI. A plain WebViewClient keeps followed links
 * loading inside the same WebView rather than handing them to another app.
 */
package dalrotra.com.contactsmap.menu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.logging.Logging;

public class HelpDialogFragment extends DialogFragment {

	private Context mContext;
	private static final String ASSET_URI = "file:///android_asset/";

	public static HelpDialogFragment newInstance() {
		final HelpDialogFragment fragment =
				new HelpDialogFragment();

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
		// Must run before the dialog's content is set, which is why it comes first in
		// onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final View v =
				inflater.inflate(R.layout.help_dialog_fragment, container, false);

		final WebView webview = (WebView) v.findViewById(R.id.webview_help);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVisibility(View.VISIBLE);
		webview.setWebViewClient(new WebViewClient());
		// Makes pages without a declared charset decode as UTF-8.
		webview.getSettings().setDefaultTextEncodingName("utf-8");

		webview.loadUrl(ASSET_URI + getResources().getString(R.string.help_html_uri));

		return v;
	}
}
