/*
 * Robolectric tests of the drawer's menu entries and the map's lifecycle. They cover near-me with
 * the GPS provider off, on without a fix and on with a fix, rating with and without a store, and
 * the help and privacy pages. They also check the camera kept across pause and restart, the
 * missing Play services flow and MenuAdapter's reuse of rows. pressPositive clicks the latest
 * AlertDialog's positive button and idles 100 ms.
 */
package dalrotra.com.contactsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import dalrotra.com.contactsmap.menu.HelpDialogFragment;
import dalrotra.com.contactsmap.menu.MenuAdapter;
import dalrotra.com.contactsmap.menu.PrivacyPolicyDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(100);
    }

    /**
     * With GPS off, the dialog's positive button opens the location settings. With GPS on and no
     * fix, no toast appears by 1000 ms but one does by 1200 ms. With a known GPS fix, the camera
     * goes to it at zoom 15.
     */
    @Test
    public void nearMeOffersTheSettingsRetriesWithoutAFixAndGoesToTheFix() {
        MapActivity activity = Device.startApp();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        View nearMe = activity.findViewById(R.id.show_friends_near_me_tv);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        nearMe.performClick();
        pressPositive();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        nearMe.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.84);
        fix.setLongitude(24.03);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        nearMe.performClick();
        assertEquals(new LatLng(49.84, 24.03), Device.map(activity).getCameraPosition().target);
        assertEquals(15, Device.map(activity).getCameraPosition().zoom, 0);
    }

    /**
     * The first click starts the store page for this app's own package. With checkActivities on,
     * Robolectric refuses intents no activity resolves, and the click falls back to a toast.
     */
    @Test
    public void rateOpensThisAppsStorePageOrToastsWithoutAStore() {
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.rate_menu_tv).performClick();
        assertEquals("market://details?id=dalrotra.com.contactsmap", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.rate_menu_tv).performClick();
        assertEquals("Could not open the store", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles 100 ms and then assumes the dialog fragment exists; there is no null check, so a
     * missing dialog fails with an exception.
     */
    private static WebView page(Activity activity, Class<?> dialog) {
        Device.settle(100);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(dialog.getSimpleName());
        return fragment.getView().findViewById(R.id.webview_help);
    }

    /**
     * Each entry loads its page from the app's assets, and opening the asset proves the file
     * exists. On the privacy page an https link is taken over and started as an outside activity,
     * while an asset URL returns false and loads in place.
     */
    @Test
    public void helpAndPrivacyShowTheirPagesAndPrivacyLinksOpenOutside() throws Exception {
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.help_tv).performClick();
        WebView help = page(activity, HelpDialogFragment.class);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        activity.getAssets().open("help.html").close();

        activity.findViewById(R.id.privacy_tv).performClick();
        WebView privacy = page(activity, PrivacyPolicyDialogFragment.class);
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacy).getLastLoadedUrl());
        activity.getAssets().open("privacy.html").close();
        String link = "https://foursquare.com/legal/privacy";
        assertTrue(shadowOf(privacy).getWebViewClient().shouldOverrideUrlLoading(privacy, link));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(privacy).getWebViewClient().shouldOverrideUrlLoading(privacy, "file:///android_asset/help.html"));
    }

    /**
     * The camera saved on pause wins over a move made while paused once the activity resumes.
     * After a destroy, the next activity starts at the same target and at zoom 11.
     */
    @Test
    public void theCameraSavedOnPauseComesBackOnResumeAndOnTheNextStart() {
        Device.install(Device.PLAY_SERVICES);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        LatLng kept = new LatLng(50.45, 30.52);
        Device.map(controller.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(kept, 11));
        controller.pause();
        Device.map(controller.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        controller.resume();
        assertEquals(kept, Device.map(controller.get()).getCameraPosition().target);

        controller.pause().stop().destroy();
        MapActivity next = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertEquals(kept, Device.map(next).getCameraPosition().target);
        assertEquals(11, Device.map(next).getCameraPosition().zoom, 0);
    }

    /**
     * Without Play services, the negative button finishes the activity. The positive one starts
     * the services' store page for result. A cancelled return while still missing asks again; once
     * they are installed, the return sets the app up logged out and the rate entry works.
     */
    @Test
    public void withoutPlayServicesTheStoreIsOfferedAndTheAppIsSetUpOnReturn() {
        MapActivity declined = Robolectric.buildActivity(MapActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.settle(100);
        assertTrue(declined.isFinishing());

        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        pressPositive();
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.google.android.gms", store.intent.getDataString());
        // RESULT_CANCELED is what the store sends back here, so the test checks that the outcome
        // depends on whether the services are now installed.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        pressPositive();
        store = shadowOf(activity).getNextStartedActivityForResult();
        Device.install(Device.PLAY_SERVICES);
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_tv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_root_layout).getVisibility());
        activity.findViewById(R.id.rate_menu_tv).performClick();
        assertEquals("market://details?id=dalrotra.com.contactsmap", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * When getView gets a convertView, it returns that same view with its text reset to the new
     * position's entry, so a reused row shows "Log out" and not the login text.
     */
    @Test
    public void aRecycledMenuRowShowsItsOwnEntry() {
        Context context = RuntimeEnvironment.getApplication();
        MenuAdapter adapter = new MenuAdapter(context, new MenuAdapter.Menu[]{MenuAdapter.Menu.LOGIN, MenuAdapter.Menu.LOGOUT});
        View row = adapter.getView(0, null, null);
        assertEquals(row, adapter.getView(1, row, null));
        assertEquals("Log out", ((TextView) row.findViewById(R.id.drawer_list_item_tv)).getText().toString());
    }
}
