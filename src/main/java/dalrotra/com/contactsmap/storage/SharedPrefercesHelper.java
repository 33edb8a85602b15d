/*
 * Reads and writes a few app settings in one private SharedPreferences file. Each setter commits
 * with apply, which updates the values in memory at once and writes to disk in the background.
 * Getters return false or null until the matching setter has run.
 */
package dalrotra.com.contactsmap.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The app's settings: the login flag, the Foursquare token and the last camera position.
 */
public class SharedPrefercesHelper {

    private static final String PREFERENCES = "contactsmap";
    private static final String LOGIN = "login";
    private static final String TOKEN = "token";
    private static final String CAMERA_LATITUDE = "camera_latitude";
    private static final String CAMERA_LONGITUDE = "camera_longitude";
    private static final String CAMERA_ZOOM = "camera_zoom";

    private static SharedPreferences get(Context context) {
        // Every method goes through this one file, so all the keys share a single store.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isLogin(Context context) {
        return get(context).getBoolean(LOGIN, false);
    }

    public static void login(Context context) {
        get(context).edit().putBoolean(LOGIN, true).apply();
    }

    /**
     * Null until a token is saved.
     */
    public static String getToken(Context context) {
        return get(context).getString(TOKEN, null);
    }

    public static void saveToken(Context context, String token) {
        get(context).edit().putString(TOKEN, token).apply();
    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw long bits.
     * Converting back with longBitsToDouble restores the exact value.
     */
    public static void saveCameraPosition(Context context, CameraPosition position) {
        get(context).edit()
                .putLong(CAMERA_LATITUDE, Double.doubleToLongBits(position.target.latitude))
                .putLong(CAMERA_LONGITUDE, Double.doubleToLongBits(position.target.longitude))
                .putFloat(CAMERA_ZOOM, position.zoom)
                .apply();
    }

    /**
     * Null until a position is saved.
     */
    public static CameraPosition getCameraPosition(Context context) {
        SharedPreferences preferences = get(context);
        // All three keys are written in one edit, so the zoom being present means the coordinates
        // are too, and the 0 defaults below are never used.
        if (!preferences.contains(CAMERA_ZOOM)) {
            return null;
        }
        LatLng target = new LatLng(Double.longBitsToDouble(preferences.getLong(CAMERA_LATITUDE, 0)),
                Double.longBitsToDouble(preferences.getLong(CAMERA_LONGITUDE, 0)));
        return new CameraPosition.Builder().target(target).zoom(preferences.getFloat(CAMERA_ZOOM, 0)).build();
    }
}
