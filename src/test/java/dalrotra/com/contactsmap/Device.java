package dalrotra.com.contactsmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.ixtaren.android.nativeoauth.FoursquareOAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays what is around the app in the tests and the start: the device's installed apps, the
 * Foursquare app, the user on the login page, and the time that the app's background work takes.
 */
final class Device {

    static final String PLAY_SERVICES = "com.google.android.gms";
    private static final String LOGIN_PAGE = "https://ixtaren.com/oauth2/authenticate?redirect_uri=app://callback";
    private static final String TOKEN_EXCHANGE = "https://ixtaren.com/oauth2/access_token?code=";

    /**
     * Starts the app on a device that has Play services.
     */
    static MapActivity startApp() {
        install(PLAY_SERVICES);
        return Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    static GoogleMap map(MapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Runs the main looper, its clock going with real time, while background work goes on.
     */
    static void settle(long millis) {
        await(() -> false, millis);
    }

    static void await(BooleanSupplier condition) {
        if (!await(condition, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    private static boolean await(BooleanSupplier condition, long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    static String get(String url, boolean redirect) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (redirect) {
            return connection.getHeaderField("Location");
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString();
        }
    }

    /**
     * The user signs in on the login page that the web view shows (as the given user, or the
     * server's own when null), and the page's redirect goes to the web view's client.
     */
    static void signInOnPage(WebView webView, String user) throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl() + (user == null ? "" : "&user=" + user);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, get(page, true));
    }

    /**
     * The code that the login page gives when the user (the server's own when null) signs in.
     */
    static String code(String user) throws Exception {
        return Uri.parse(get(LOGIN_PAGE + (user == null ? "" : "&user=" + user), true)).getQueryParameter("code");
    }

    /**
     * The token that the server gives for the code.
     */
    static String token(String code) throws Exception {
        return new JSONObject(get(TOKEN_EXCHANGE + code, false)).getString("access_token");
    }

    /**
     * The Foursquare app answers the app's connect intent with the user's code, and then the token
     * exchange intent with the token that the server gives for it.
     */
    static void answerFoursquareApp(Activity activity, String user) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent connect = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(connect, Activity.RESULT_OK, new Intent().putExtra(FoursquareOAuth.EXTRA_CODE, code(user)));
        Intent exchange = shadow.getNextStartedActivityForResult().intent;
        String token = token(exchange.getStringExtra(FoursquareOAuth.EXTRA_CODE));
        shadow.receiveResult(exchange, Activity.RESULT_OK, new Intent().putExtra(FoursquareOAuth.EXTRA_ACCESS_TOKEN, token));
    }

    /**
     * A tap of the user's finger on the view at that point.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The Foursquare app answers the connect intent with the given result.
     */
    static void answerFoursquareApp(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }
}
