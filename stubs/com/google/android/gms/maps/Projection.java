/*
 * Stand-in for Google Maps' Projection: Web Mercator, a 256 px world at zoom 0 that doubles with
 * each zoom level, centred on the camera's target in a view of the given size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mWorldSize = 256 * Math.pow(2, camera.zoom);
        mCenterX = worldX(camera.target);
        mCenterY = worldY(camera.target);
        mWidth = width;
        mHeight = height;
    }

    private double worldX(LatLng point) {
        return (point.longitude + 180) / 360 * mWorldSize;
    }

    private double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point) - mCenterX + mWidth / 2.0),
                (int) Math.round(worldY(point) - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mWidth / 2.0 + mCenterX;
        double y = point.y - mHeight / 2.0 + mCenterY;
        // Longitude is not wrapped here: x = 1.25 × mWorldSize gives 270, which the real LatLng
        // would wrap to -90 but this stub's keeps.
        double longitude = x / mWorldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
