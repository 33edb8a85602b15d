/*
 * Stand-in for Google Maps' GoogleMap (a renderer that needs Google Play services). It keeps a
 * camera, markers and listeners; camera moves happen at once. Its view is a plain background
 * with each marker's icon (a dot when it has none) at its projected point; a tap on a marker
 * goes to the marker-click listener, a tap elsewhere to the map-click listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float DOT_RADIUS = 8;

    final MapView mView;
    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private boolean mMyLocationEnabled;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Context context) {
        mContext = context;
        mView = new MapView(context);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        mView.invalidate();
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * Moves at once, unlike the real map, which animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored and onFinish runs before this returns, where the real map calls it
     * when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition(), options.getIcon());
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /**
     * Called by Marker.remove().
     */
    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        mView.invalidate();
    }

    /**
     * Called when a marker moves.
     */
    public void invalidate() {
        mView.invalidate();
    }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * This only stores the flag; unlike the real map, no location dot or button is drawn.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * The last GPS fix that the device knows, while the my-location layer is on.
     */
    public Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        // Reads the last GPS fix from LocationManager, whereas the real map reports the fix from
        // its own location source.
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * The adapter is stored, but this stub never shows an info window.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon();
            float halfWidth = icon == null ? DOT_RADIUS : icon.getWidth() / 2f;
            float halfHeight = icon == null ? DOT_RADIUS : icon.getHeight() / 2f;
            if (Math.abs(x - point.x) <= halfWidth && Math.abs(y - point.y) <= halfHeight) {
                if (mMarkerClickListener != null) {
                    // The listener's return value is ignored; on false, the real map also centres
                    // the camera on the marker and opens its info window.
                    mMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    class MapView extends View {

        private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            mDotPaint.setColor(Color.rgb(211, 47, 47));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(170, 218, 255));
            Projection projection = getProjection();
            for (Marker marker : mMarkers) {
                Point point = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = marker.getIcon();
                if (icon == null) {
                    canvas.drawCircle(point.x, point.y, DOT_RADIUS, mDotPaint);
                } else {
                    canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only taps are handled here, with no pan, zoom or long-press gestures as in the real
            // map.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onTap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
