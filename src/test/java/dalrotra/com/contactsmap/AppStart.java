/*
 * Launches MapActivity in Robolectric and replays a comma-separated script from the steps system
 * property. Each step is colon-separated: a verb followed by its arguments. After the start and
 * after every step, the main looper runs for a while so background work can finish. show then
 * draws the screen and any open dialog to a numbered PNG and prints the visible texts, camera,
 * marker points, toasts and started intents. mController is replaced on restart, so later steps
 * act on the new activity.
 */
package dalrotra.com.contactsmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.ixtaren.android.nativeoauth.FoursquareOAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this machine (README): MapActivity under Robolectric, with Play services
 * installed. It goes through the steps given in -Dsteps and, after the start and each step, prints
 * what the screen shows and saves it as a PNG in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String ASSETS = "file:///android_asset/";

    private ActivityController<MapActivity> mController;
    /**
     * Numbers the screenshots in order. For example, the start gives 00-start.png and the next
     * step gives 01.
     */
    private int mShot;
    /**
     * The last toast already printed, so a toast that is still showing is not printed again.
     */
    private Object mLastToast;

    @Test
    public void start() throws Exception {
        // An empty property splits into a single empty string, which the isEmpty check skips, so
        // only the start screen is shown.
        String steps = System.getProperty("steps", "");
        // Only a leading no-play-services step has any effect, because it must act before the
        // activity is built. In the switch it does nothing.
        if (!steps.startsWith("no-play-services")) {
            Device.install(Device.PLAY_SERVICES);
        }
        mController = Robolectric.buildActivity(MapActivity.class).setup();
        Device.settle(1500);
        show("start");
        for (String step : steps.split(",")) {
            if (!step.isEmpty()) {
                step(step.split(":"));
                Device.settle(2000);
                show(step);
            }
        }
    }

    private void step(String[] step) throws Exception {
        MapActivity activity = mController.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, because the latest dialog may already have
        // been dismissed.
        boolean dialogShown = dialog != null && dialog.isShowing();
        switch (step[0]) {
            case "click":
                int id = activity.getResources().getIdentifier(step[1], "id", activity.getPackageName());
                // When a dialog is showing and contains this id, its view is used; otherwise the
                // activity's view is used. An unknown name gives id 0 and then a
                // NullPointerException.
                View view = dialogShown && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
                view.performClick();
                break;
            case "tap":
                // tap:x:y uses pixels in the map view. These are the same x:y pairs that show
                // prints for markers.
                Device.tap(mapView(), Integer.parseInt(step[1]), Integer.parseInt(step[2]));
                break;
            case "row":
                ListView list = (ListView) (dialogShown ? find(dialog.getWindow().getDecorView(), ListView.class)
                        : activity.findViewById(R.id.cluster_info_list_view));
                int row = Integer.parseInt(step[1]);
                // A new row view is built from the adapter, and the row number is passed as both
                // the position and the id.
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                break;
            case "button":
                ((AlertDialog) dialog).getButton(step[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "install":
                Device.install(step[1]);
                break;
            case "foursquare":
                // With a user name, the sign-in is as that user; without one, Device uses the
                // server's default user.
                Device.answerFoursquareApp(activity, step.length > 1 ? step[1] : null);
                break;
            case "foursquare-cancel":
                Device.answerFoursquareApp(activity, Activity.RESULT_CANCELED, null);
                break;
            case "foursquare-error":
                Device.answerFoursquareApp(activity, Activity.RESULT_OK, new Intent().putExtra(FoursquareOAuth.EXTRA_ERROR, step[1]));
                break;
            case "page":
                Device.signInOnPage((WebView) find(dialog.getWindow().getDecorView(), WebView.class), step.length > 1 ? step[1] : null);
                break;
            case "gps":
                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // gps:off turns the provider off and any other first argument turns it on.
                // gps:lat:lng also sets the last known position from those two numbers.
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, !step[1].equals("off"));
                if (step.length > 2) {
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(Double.parseDouble(step[1]));
                    location.setLongitude(Double.parseDouble(step[2]));
                    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
                }
                break;
            case "link":
                WebView page = (WebView) find(dialog.getWindow().getDecorView(), WebView.class);
                // Splitting on colons cut the URL apart, so the first two parts are joined again.
                // Only a URL with exactly one colon comes through whole.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, step[1] + ":" + step[2]);
                break;
            case "return":
                Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
                // The activity that was started for a result gets RESULT_CANCELED, as if the user
                // had come straight back.
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
                break;
            case "no-play-services":
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "restart":
                mController.pause().stop().destroy();
                // The new activity runs in the same application, so it starts from the preferences
                // and database the old one left.
                mController = Robolectric.buildActivity(MapActivity.class).setup();
                break;
            case "wait":
                Device.settle(Long.parseLong(step[1]));
                break;
            default:
                // An unknown verb stops the run with the step's name in the message.
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private View mapView() {
        return mController.get().getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private void show(String title) throws Exception {
        MapActivity activity = mController.get();
        System.out.println("=== " + title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the window has not been laid out and its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogRoot = dialog.getWindow().getDecorView();
            // The dialog has its own window, which is not inside the activity's decor view, so it
            // is drawn separately and centred over the activity's screenshot.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        // Any character other than a letter, digit, dot or hyphen becomes an underscore. For
        // example, the fourth shot titled click:login is saved as 03-click_login.png.
        File file = new File("target/screens", String.format("%02d-%s.png", mShot++, title.replaceAll("[^A-Za-z0-9.-]", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + texts);
        GoogleMap map = Device.map(activity);
        if (map != null) {
            // Camera and markers are printed only when Device.map returns a map.
            System.out.println("camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
            System.out.println("markers: " + markers(activity, map));
        }
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            WebView webView = (WebView) find(dialog.getWindow().getDecorView(), WebView.class);
            String page = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
            System.out.println("dialog: " + dialogTexts + (page == null ? "" : " page " + page));
            // Pages loaded from assets are read straight from the asset file, and everything
            // between angle brackets is removed before printing.
            if (page != null && page.startsWith(ASSETS)) {
                try (InputStream in = activity.getAssets().open(page.substring(ASSETS.length()))) {
                    System.out.println(new String(in.readAllBytes()).replaceAll("<[^>]*>", "").trim());
                }
            }
        }
        // Toasts are compared by identity, so a new toast with the same text is still printed.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != mLastToast) {
            mLastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reading the next started activity removes it from the queue, so each intent is printed
        // once and the queue is left empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
        }
        System.out.println("saved: " + file);
    }

    private static void texts(View view, List<String> texts) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth-first search in child order that returns the first match. It returns null when nothing
     * matches, and the dialog printout at 622 handles that case.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The clustered markers' points on the screen, where a tap reaches them.
     */
    private static List<String> markers(MapActivity activity, GoogleMap map) throws Exception {
        // The private mClusterManager field is read by reflection. It is null until the activity
        // creates it, and then the list is empty.
        Field field = MapActivity.class.getDeclaredField("mClusterManager");
        field.setAccessible(true);
        ClusterManager<?> manager = (ClusterManager<?>) field.get(activity);
        List<String> points = new ArrayList<>();
        if (manager == null) {
            return points;
        }
        Projection projection = map.getProjection();
        // Both cluster markers and single-item markers are listed, each converted to whole screen
        // pixels through the current projection.
        List<Marker> all = new ArrayList<>(manager.getClusterMarkerCollection().getMarkers());
        all.addAll(manager.getMarkerCollection().getMarkers());
        for (Marker marker : all) {
            Point point = projection.toScreenLocation(marker.getPosition());
            points.add(point.x + ":" + point.y);
        }
        return points;
    }
}
