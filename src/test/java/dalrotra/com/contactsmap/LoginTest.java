/*
 * Robolectric tests of the login paths and of showing the profile. Login through the Foursquare
 * app is covered on success and on each error answer. The web login page that
 * DataProvider.getLastSelfInfo opens without a token is covered on sign-in, a redirect without a
 * code, rotation and links without a host, as is the separate FoursquareLoginActivity. The profile
 * photo's round crop, file and cache are checked, and a start with a stored profile must show it
 * offline. Native graphics mode makes bitmaps hold real pixels, which the photo test reads.
 */
package dalrotra.com.contactsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.android.nativeoauth.FoursquareOAuth;

import dalrotra.com.contactsmap.data.provider.DataProvider;
import dalrotra.com.contactsmap.foursquare.FoursquareLoginActivity;
import dalrotra.com.contactsmap.foursquare.FoursquareLoginFragment;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.UserData;
import dalrotra.com.contactsmap.storage.DBHelper;
import dalrotra.com.contactsmap.storage.SharedPrefercesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * Reads the text of the TextView with the given id; it fails with a cast error if the view is
     * not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Without the Foursquare app installed, the login click starts the store page for
     * FOURSQUARE_PACKAGE instead of the OAuth flow.
     */
    @Test
    public void loginWithoutTheFoursquareAppOpensItsStorePage() {
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.login_tv).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + FoursquareOAuth.FOURSQUARE_PACKAGE, intent.getDataString());
    }

    /**
     * Success shows a toast, saves a token and the login flag, shows the drawer's name, city and
     * photo, shows the menu and hides the login entry.
     */
    @Test
    public void loginWithTheFoursquareAppSavesTheTokenAndShowsTheProfileAndMenu() throws Exception {
        Device.install(FoursquareOAuth.FOURSQUARE_PACKAGE);
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.login_tv).performClick();
        Device.answerFoursquareApp(activity, null);

        assertEquals("Login success", ShadowToast.getTextOfLatestToast());
        assertNotNull(SharedPrefercesHelper.getToken(activity));
        // The photo arrives asynchronously, so the test waits for a drawable before checking the
        // texts that arrive with it.
        Device.await(() -> ((ImageView) activity.findViewById(R.id.user_img_drawer)).getDrawable() != null);
        assertEquals("Alex Morgan", text(activity, R.id.user_name_drawer_tv));
        assertEquals("Kyiv", text(activity, R.id.user_name_additional_tv));
        assertTrue(SharedPrefercesHelper.isLogin(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_root_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_tv).getVisibility());

        // The next start shows the photo read back from its saved file.
        assertNotNull(((ImageView) Device.startApp().findViewById(R.id.user_img_drawer)).getDrawable());
    }

    /**
     * Each error answer gives its own toast and no follow-up activity for result. A null error is
     * sent as RESULT_CANCELED and the rest as RESULT_OK carrying EXTRA_ERROR. After all four,
     * neither a token nor the login flag is saved.
     */
    @Test
    public void foursquareAppErrorsShowTheirToastsAndSaveNothing() {
        Device.install(FoursquareOAuth.FOURSQUARE_PACKAGE);
        MapActivity activity = Device.startApp();
        String[][] cases = {{null, "Login canceled"}, {"access_denied", "Access denied"},
                {"server_error", "OAuth error [server_error]"}, {"unsupported_version", "Error"}};
        for (String[] answer : cases) {
            activity.findViewById(R.id.login_tv).performClick();
            Device.answerFoursquareApp(activity, answer[0] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra(FoursquareOAuth.EXTRA_ERROR, answer[0]));
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
        assertNull(SharedPrefercesHelper.getToken(activity));
        assertFalse(SharedPrefercesHelper.isLogin(activity));
    }

    /**
     * Idles 200 ms, then looks up the login DialogFragment by its simple class name. It returns
     * null when the fragment is missing or no longer added, so callers can assert that the page
     * closed.
     */
    private static WebView loginPage(Activity activity) {
        Device.settle(200);
        DialogFragment page = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(FoursquareLoginFragment.class.getSimpleName());
        return page == null || !page.isAdded() ? null : (WebView) page.getView().findViewById(R.id.webview);
    }

    /**
     * With no token, getLastSelfInfo opens the login page. Signing in there saves a token, closes
     * the page and carries on to the profile request, whose callback gets the first name.
     */
    @Test
    public void loginOnTheWebPageSavesTheTokenAndTheLoadGoesOn() throws Exception {
        MapActivity activity = Device.startApp();
        AtomicReference<IData> loaded = new AtomicReference<>();
        new DataProvider(new DBHelper(activity)).getLastSelfInfo(activity, loaded::set);

        Device.signInOnPage(loginPage(activity), null);
        Device.await(() -> loaded.get() != null);
        assertEquals("Alex", loaded.get().getFirstName());
        assertNotNull(SharedPrefercesHelper.getToken(activity));
        assertNull(loginPage(activity));
    }

    /**
     * The callback throws if it ever runs, so any later profile load fails the test. A redirect
     * that carries an error and no code closes the page, and 500 ms later still no token is saved.
     */
    @Test
    public void aRedirectWithoutCodeClosesTheLoginPageAndAsksForNothing() {
        MapActivity activity = Device.startApp();
        new DataProvider(new DBHelper(activity)).getLastSelfInfo(activity, data -> {
            throw new AssertionError("loaded");
        });
        WebView page = loginPage(activity);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://localhost:8888/foursquare/callback?error=access_denied");

        assertNull(loginPage(activity));
        Device.settle(500);
        assertNull(SharedPrefercesHelper.getToken(activity));
    }

    /**
     * Play services are installed so that their missing-services dialog does not appear. The login
     * page opened by sync must still deliver the token after the activity is recreated.
     */
    @Test
    public void aLoginPageRecreatedByARotationStillGetsTheToken() throws Exception {
        Device.install(Device.PLAY_SERVICES);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        controller.get().findViewById(R.id.sync_profile).performClick();
        assertNotNull(loginPage(controller.get()));

        controller.recreate();
        Device.signInOnPage(loginPage(controller.get()), null);
        Device.await(() -> SharedPrefercesHelper.getToken(controller.get()) != null);
    }

    /**
     * shouldOverrideUrlLoading returns false for a mailto link, which has no host, and the page
     * stays open. The standalone login activity's WebView does the same.
     */
    @Test
    public void aLinkWithoutAHostStaysOnTheLoginPages() {
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.sync_profile).performClick();
        WebView page = loginPage(activity);
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@ixtaren.com"));
        assertNotNull(loginPage(activity));

        FoursquareLoginActivity login = Robolectric.setupActivity(FoursquareLoginActivity.class);
        WebView loginView = (WebView) shadowOf(login).getContentView();
        assertFalse(shadowOf(loginView).getWebViewClient().shouldOverrideUrlLoading(loginView, "mailto:help@ixtaren.com"));
    }

    /**
     * The activity loads the authenticate URL. After sign-in it logs "token received" under tag
     * "1", but SharedPreferences stay without a token.
     */
    @Test
    public void theLoginActivityFetchesAndParsesTheTokenButStoresNothing() throws Exception {
        FoursquareLoginActivity activity = Robolectric.setupActivity(FoursquareLoginActivity.class);
        WebView page = (WebView) shadowOf(activity).getContentView();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://ixtaren.com/oauth2/authenticate?"));

        Device.signInOnPage(page, null);
        Device.await(() -> ShadowLog.getLogsForTag("1").stream().anyMatch(log -> log.msg.equals("token received")));
        assertNull(SharedPrefercesHelper.getToken(activity));
    }

    /**
     * The photo is cropped round, so its corner pixel has alpha 0 while the centre has the exact
     * opaque colour expected. It is saved under images/ as the user id plus .png. A sync then
     * reloads the name and city, keeps the same cached Bitmap object, and does not write the
     * deleted file again.
     */
    @Test
    public void theProfilePhotoIsCroppedRoundSavedAndCachedAndSyncReloadsTheProfile() throws Exception {
        Device.install(FoursquareOAuth.FOURSQUARE_PACKAGE);
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.login_tv).performClick();
        Device.answerFoursquareApp(activity, "10");
        ImageView image = activity.findViewById(R.id.user_img_drawer);
        Device.await(() -> image.getDrawable() != null);

        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Shifting the ARGB pixel right by 24 bits leaves its alpha byte.
        assertEquals(0, photo.getPixel(0, 0) >>> 24);
        assertEquals(0xff546e7a, photo.getPixel(50, 50));
        File saved = new File(new DBHelper(activity).getUserData().getPhotoLocalPath());
        assertTrue(saved.getPath().endsWith("/.contactsmap/images/10.png"));
        assertTrue(saved.delete());

        ((TextView) activity.findViewById(R.id.user_name_drawer_tv)).setText("");
        // The name is cleared first so the wait below can only pass once the sync has set the new
        // name.
        activity.findViewById(R.id.sync_profile).performClick();
        Device.await(() -> text(activity, R.id.user_name_drawer_tv).equals("Sam Reed"));
        assertEquals("Oslo", text(activity, R.id.user_name_additional_tv));
        // Reference equality: the sync reuses the cached bitmap instance instead of decoding a new
        // one.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == photo);
        Device.settle(500);
        assertFalse(saved.exists());
    }

    /**
     * The login flag, a token and a user row are written before the app starts. The drawer must
     * then show the stored name and city and the menu, with no request needed.
     */
    @Test
    public void aLoggedInStartShowsTheStoredProfileWithoutTheNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefercesHelper.login(context);
        SharedPrefercesHelper.saveToken(context, "revoked");
        UserData user = new UserData(42);
        user.setFirstName("Stored");
        user.setLastName("User");
        user.setHomeCity("Riga");
        user.setPhotoPathPrefix("https://ixtaren.com/img/user/");
        user.setPhotoPathSuffix("/2.png");
        new DBHelper(context).saveUserData(user);

        MapActivity activity = Device.startApp();
        assertEquals("Stored User", text(activity, R.id.user_name_drawer_tv));
        assertEquals("Riga", text(activity, R.id.user_name_additional_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_root_layout).getVisibility());
    }
}
