/*
 * Robolectric tests that drive MapActivity through login, the friends load, the map's cluster
 * popup and the friends list dialog. They check database rows, camera positions, popup rows and
 * the intents the activity starts. loggedIn logs in and then waits on the progress dialog through
 * awaitLoad. tapMap turns a LatLng into a screen tap, rows reads popup or list titles, and stored
 * reads the friends saved in the database. Each test starts from a fresh app. Two private fields,
 * mDataProvider and mDbHelper, are read by reflection, so renaming either breaks those tests.
 */
package dalrotra.com.contactsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ixtaren.android.nativeoauth.FoursquareOAuth;

import dalrotra.com.contactsmap.cluster.MyItem;
import dalrotra.com.contactsmap.cluster.adapter.ClusterInfoBaseAdapter;
import dalrotra.com.contactsmap.data.provider.BitmapDataProvider;
import dalrotra.com.contactsmap.data.provider.DataProvider;
import dalrotra.com.contactsmap.foursquare.request.data.CheckinData;
import dalrotra.com.contactsmap.foursquare.request.data.FriendsData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.LocationData;
import dalrotra.com.contactsmap.menu.FriendsListDialogFragment;
import dalrotra.com.contactsmap.storage.DBHelper;
import dalrotra.com.contactsmap.storage.SharedPrefercesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Tests expect a tap here to hit a cluster holding several friends.
     */
    private static final LatLng PRAGUE = new LatLng(50.0875, 14.4213);
    /**
     * Tests expect a tap here to open a popup with exactly one friend.
     */
    private static final LatLng MADRID = new LatLng(40.4138, -3.6921);

    /**
     * Logs in with the Foursquare app as the user, which loads the friends, and waits for the load.
     */
    private static MapActivity loggedIn(String user) throws Exception {
        // The Foursquare package has to be installed before the login click; without it the click
        // opens the store page instead, as LoginTest checks.
        Device.install(FoursquareOAuth.FOURSQUARE_PACKAGE);
        MapActivity activity = Device.startApp();
        activity.findViewById(R.id.login_tv).performClick();
        Device.answerFoursquareApp(activity, user);
        awaitLoad();
        return activity;
    }

    /**
     * Waits until the latest dialog is a ProgressDialog that is no longer showing, then idles
     * another 600 ms so work queued after the dismissal can run before tests assert.
     */
    private static void awaitLoad() {
        Device.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        Device.settle(600);
    }

    private static void tapMap(MapActivity activity, LatLng place) {
        // The projection maps the place to pixels for the current camera, so the tap lands on
        // whatever marker or cluster is drawn there at the current zoom.
        Point point = Device.map(activity).getProjection().toScreenLocation(place);
        Device.tap(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView(), point.x, point.y);
        Device.settle(100);
    }

    /**
     * Each adapter item is cast to MyItem, so this helper only works for lists backed by MyItem
     * items.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MyItem) list.getAdapter().getItem(i)).getTitle());
        }
        return names;
    }

    private static void clickRow(ListView list, int row) {
        // performItemClick needs a row view, so one is built with getView(row, null, list), and
        // the row index is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Device.settle(600);
    }

    /**
     * Only first names are collected; tests use the list's size and membership, not its order.
     */
    private static List<String> stored(MapActivity activity) {
        List<String> names = new ArrayList<>();
        for (IData data : new DBHelper(activity).getFriendData()) {
            names.add(data.getFirstName());
        }
        return names;
    }

    /**
     * The login stores nine friends. Showing friends again moves the camera at once to a fixed
     * target at zoom 2, reloads without adding duplicates, and leaves a Prague cluster whose popup
     * lists more than four rows.
     */
    @Test
    public void showFriendsStoresThemOnceAndClustersThem() throws Exception {
        MapActivity activity = loggedIn(null);
        assertEquals(9, stored(activity).size());
        assertFalse(stored(activity).contains("Eva"));

        activity.findViewById(R.id.show_friends_map_tv).performClick();
        // The camera is read before awaitLoad, so the move has to happen during the click itself,
        // not at the end of the load.
        CameraPosition camera = Device.map(activity).getCameraPosition();
        assertEquals(47.535007471237286, camera.target.latitude, 0);
        assertEquals(2, camera.zoom, 0);
        awaitLoad();
        // Still nine after the second load, so reloading replaces or merges rows instead of
        // appending them.
        assertEquals(9, stored(activity).size());

        tapMap(activity, PRAGUE);
        ListView popup = activity.findViewById(R.id.cluster_info_list_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cluster_window_root_layout).getVisibility());
        assertTrue(rows(popup).size() > 4);
        assertTrue(rows(popup).contains("Jan Novak"));
    }

    /**
     * A row view shows its friend's check-in address and date. Clicking the row centres the camera
     * on that friend at zoom 19 and narrows the popup to that one row. A tap at (5, 5), away from
     * any marker, hides the popup.
     */
    @Test
    public void aRowOfAClusterZoomsToItsFriendAndATapBesideClosesThePopup() throws Exception {
        MapActivity activity = loggedIn(null);
        tapMap(activity, PRAGUE);
        ListView popup = activity.findViewById(R.id.cluster_info_list_view);
        int row = rows(popup).indexOf("Lukas Gruber");
        // The row view is built directly from the adapter so its text fields can be read without
        // scrolling the list.
        View line = popup.getAdapter().getView(row, null, popup);
        assertEquals("Stephansplatz, Vienna", ((TextView) line.findViewById(R.id.item_checkin_address)).getText().toString());
        assertEquals("17/12/2025", ((TextView) line.findViewById(R.id.checkin_create_at)).getText().toString());

        clickRow(popup, row);
        assertEquals(new LatLng(48.2085, 16.3731), Device.map(activity).getCameraPosition().target);
        assertEquals(19, Device.map(activity).getCameraPosition().zoom, 0);
        assertEquals(List.of("Lukas Gruber"), rows(popup));
        View window = activity.findViewById(R.id.cluster_window_root_layout);
        assertEquals(View.VISIBLE, window.getVisibility());

        Device.tap(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView(), 5, 5);
        assertEquals(View.GONE, window.getVisibility());
    }

    /**
     * With the Swarm app missing, the single row's dialog sends the positive button to that app's
     * store page. Once the package is installed, the same row opens the check-in's web URL
     * directly.
     */
    @Test
    public void aSingleRowOffersSwarmsStorePageOrOpensTheCheckinInSwarm() throws Exception {
        MapActivity activity = loggedIn(null);
        tapMap(activity, MADRID);
        ListView popup = activity.findViewById(R.id.cluster_info_list_view);
        assertEquals(List.of("Maria Lopez"), rows(popup));
        clickRow(popup, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(100);
        // getNextStartedActivity removes the intent it returns, so the later assertion only sees
        // intents started after this point.
        assertEquals("market://details?id=com.ixtaren.robin", shadowOf(activity).getNextStartedActivity().getDataString());

        Device.install("com.ixtaren.robin");
        // Tapping Madrid again reopens the one-row popup before the second row click.
        tapMap(activity, MADRID);
        clickRow(popup, 0);
        assertEquals("https://swarmapp.com/checkins/c202", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Without a login, the list entry adds no dialog fragment. After a login, the dialog lists all
     * nine stored friends newest first. Clicking the second row dismisses the dialog, moves the
     * camera to that friend and opens a popup with only that friend.
     */
    @Test
    public void theFriendsListShowsStoredFriendsNewestFirstAndATapGoesThere() throws Exception {
        MapActivity empty = Device.startApp();
        empty.findViewById(R.id.show_friends_list_tv).performClick();
        assertNull(empty.getFragmentManager().findFragmentByTag(FriendsListDialogFragment.class.getSimpleName()));

        MapActivity activity = loggedIn(null);
        activity.findViewById(R.id.show_friends_list_tv).performClick();
        Device.settle(100);
        DialogFragment list = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(FriendsListDialogFragment.class.getSimpleName());
        ListView view = list.getView().findViewById(R.id.friends_dialog_fragment_list_view);
        // Nine names in the newest-first order the test name describes.
        assertEquals(List.of("Maria Lopez", "Lukas Gruber", "Anna Berg", "Tom Hill", "Zsofia Kovacs",
                "Piotr Nowak", "Jan Novak", "Lena Wolf", "Olena Shevchenko"), rows(view));

        clickRow(view, 1);
        assertFalse(list.isAdded());
        assertEquals(new LatLng(48.2085, 16.3731), Device.map(activity).getCameraPosition().target);
        assertEquals(List.of("Lukas Gruber"), rows(activity.findViewById(R.id.cluster_info_list_view)));
    }

    /**
     * Reads the private mDataProvider field so tests can cancel the running load or reach its
     * database helper.
     */
    private static DataProvider provider(MapActivity activity) throws Exception {
        Field provider = MapActivity.class.getDeclaredField("mDataProvider");
        provider.setAccessible(true);
        return (DataProvider) provider.get(activity);
    }

    /**
     * Back must both hide the popup and close the database opened through the provider's DBHelper.
     */
    @Test
    public void backClosesThePopupAndTheDatabase() throws Exception {
        MapActivity activity = loggedIn(null);
        tapMap(activity, MADRID);
        Field helper = DataProvider.class.getDeclaredField("mDbHelper");
        helper.setAccessible(true);
        // The database handle is taken before back is pressed so that isOpen can be checked on the
        // same object afterwards.
        SQLiteDatabase database = ((DBHelper) helper.get(provider(activity))).getWritableDatabase();

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.cluster_window_root_layout).getVisibility());
        assertFalse(database.isOpen());
    }

    /**
     * After the running load is cancelled, the next click must start a new load instead of
     * toasting that one is already running. Once that load ends, the list entry's alpha is back to
     * 1.
     */
    @Test
    public void aCancelledLoadLetsTheNextOneRun() throws Exception {
        MapActivity activity = loggedIn(null);
        activity.findViewById(R.id.show_friends_map_tv).performClick();
        provider(activity).cancel(true);
        // The 500 ms idle lets the cancellation be handled before the second click.
        Device.settle(500);

        activity.findViewById(R.id.show_friends_map_tv).performClick();
        assertNotEquals("Loading is already running", ShadowToast.getTextOfLatestToast());
        awaitLoad();
        assertEquals(1, activity.findViewById(R.id.show_friends_list_tv).getAlpha(), 0);
    }

    /**
     * With the answers for code "14" the load finishes with nothing stored and the list entry at
     * full alpha. A token for code "15" is then saved directly, skipping the login UI, and the
     * next load stores only the one friend it can read.
     */
    @Test
    public void theLoadEndsWithNoFriendsAndWithACheckinThatCannotBeRead() throws Exception {
        MapActivity activity = loggedIn("14");
        assertTrue(stored(activity).isEmpty());
        assertEquals(1, activity.findViewById(R.id.show_friends_list_tv).getAlpha(), 0);

        SharedPrefercesHelper.saveToken(activity, Device.token(Device.code("15")));
        activity.findViewById(R.id.show_friends_map_tv).performClick();
        awaitLoad();
        assertEquals(List.of("Maria"), stored(activity));
    }

    /**
     * After the app is destroyed, moving the camera 50 px sideways must leave the popup window's x
     * unchanged, so the popup no longer tracks camera moves.
     */
    @Test
    public void thePopupStopsFollowingTheMapOnceTheAppIsClosed() throws Exception {
        loggedIn(null);
        // A separate controller is built so the activity can be paused, stopped and destroyed
        // within the test.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        GoogleMap map = Device.map(controller.get());
        // Centre's pixel position is taken before the zoom change; after the 50 px offset it is
        // converted back through the current projection to pick the new target.
        Point centre = map.getProjection().toScreenLocation(map.getCameraPosition().target);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 2));
        Device.settle(600);
        tapMap(controller.get(), PRAGUE);
        View window = controller.get().findViewById(R.id.cluster_window_root_layout);
        assertEquals(View.VISIBLE, window.getVisibility());

        controller.pause().stop().destroy();
        float x = window.getX();
        centre.offset(50, 0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getProjection().fromScreenLocation(centre), 2));
        Device.settle(100);
        assertEquals(x, window.getX(), 0);
    }

    /**
     * For code "10" a check-in request fails. The load ends with a "Network error" toast and keeps
     * the friends that came in before the failure, a subset of two first names. A later load with
     * a fresh token replaces them with the full nine.
     */
    @Test
    public void aFailedCheckinEndsTheLoadWithWhatCameAndALaterLoadUpdatesTheStoredFriends() throws Exception {
        MapActivity activity = loggedIn("10");
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        List<String> partial = stored(activity);
        assertFalse(partial.isEmpty());
        assertTrue(List.of("Maria", "Jan").containsAll(partial));

        SharedPrefercesHelper.saveToken(activity, Device.token(Device.code(null)));
        activity.findViewById(R.id.show_friends_map_tv).performClick();
        awaitLoad();
        assertEquals(9, stored(activity).size());
    }

    /**
     * Two items 47 and 48 hours old sit on either side of the colour change. The 47-hour date is
     * green and the 48-hour one is red, so exactly 48 hours already counts as old.
     */
    @Test
    public void checkinDatesTwoDaysOldOrMoreAreRedAndNewerOnesGreen() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ArrayList<MyItem> items = new ArrayList<>();
        for (long hours : new long[]{47, 48}) {
            // The hour count is reused as the FriendsData constructor argument, which gives the
            // two items different values.
            FriendsData data = new FriendsData(hours);
            CheckinData checkin = new CheckinData();
            // Created time is in seconds; for 48 hours it is now minus 48 × 3600 = 172800 s.
            checkin.setCreatedTime(System.currentTimeMillis() / 1000 - hours * 3600);
            data.setCheckinData(checkin);
            data.setLocationData(new LocationData(0, 0));
            items.add(new MyItem(data));
        }
        // getView is called with a null parent, and the test reads only the text colour of the
        // date field.
        ClusterInfoBaseAdapter adapter = new ClusterInfoBaseAdapter(activity, items, new BitmapDataProvider(new DBHelper(activity)));
        int[] colours = new int[2];
        for (int i = 0; i < 2; i++) {
            colours[i] = ((TextView) adapter.getView(i, null, null).findViewById(R.id.checkin_create_at)).getCurrentTextColor();
        }
        assertEquals(activity.getColor(R.color.holo_green_dark), colours[0]);
        assertEquals(activity.getColor(R.color.holo_red_dark), colours[1]);
    }
}
