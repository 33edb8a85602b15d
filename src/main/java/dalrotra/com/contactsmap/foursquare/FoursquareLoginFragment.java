/*
 * Login dialog that shows the authenticate page in a WebView, waits for the redirect to the
 * localhost callback, passes the code from its URL to the listener and then closes. The listener
 * must be set with setOnCodeLoadListener before the dialog is shown, as TokenManager.requestToken
 * does; onCreate treats a missing listener as a recreated dialog. A page load error or any
 * localhost URL dismisses the dialog. The code is passed on only when the URL contains "code=".
 */
package dalrotra.com.contactsmap.foursquare;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.logging.Logging;

public class FoursquareLoginFragment extends DialogFragment {
    private Activity mContext;
    private TokenManager.OnCodeAccessTokenLoaded mListener;
    private ProgressBar mProgressBar;

    /**
     * Creates a new login dialog.
     */
    static public FoursquareLoginFragment newInstance() {
        FoursquareLoginFragment f = new FoursquareLoginFragment();

        return f;
    }

    public void setOnCodeLoadListener(TokenManager.OnCodeAccessTokenLoaded listener) {
        mListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after a rotation or a process restart, the dialog has lost its listener, so it
        // makes way for a new login dialog, which saves the token it gets.
        if (mListener == null) {
            dismiss();
            // With a token already stored, this call ends at once because its listener is null;
            // otherwise it shows a fresh dialog.
            TokenManager.getInstance().requestToken(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to come before the dialog's content is set, so it runs first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.login_fragment_layout, container, false);
        WebView webView = (WebView) v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.loadUrl(TokenManager.AUTHENTICATE_URL);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

    }

    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Closes the dialog without calling the listener, so the caller of requestToken gets
            // no token in this case.
            dismiss();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden after the first page finishes and not shown again for later pages.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.w(FoursquareLoginFragment.class.getSimpleName() + " " + Uri.parse(url));
            if ("localhost".equals(Uri.parse(url).getHost())) {
                if (url.indexOf(TokenManager.CODE) != -1) {
                    // Everything after the first "code=" up to the end of the URL is taken as the
                    // code.
                    String code = url.substring(url.indexOf(TokenManager.CODE) + TokenManager.CODE.length());
                    if (mListener != null) mListener.onCodeLoaded(code);
                }
                dismiss();
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
