/*
 * Stand-in for Google Maps' Marker: a point on the stand-in map, drawn with its icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;

    public Marker(GoogleMap map, LatLng position, BitmapDescriptor icon) {
        mMap = map;
        mPosition = position;
        mIcon = icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mMap.invalidate();
    }

    public void remove() {
        mMap.removeMarker(this);
    }

    /**
     * The icon's bitmap; null for a default marker.
     */
    public Bitmap getIcon() {
        return mIcon == null ? null : mIcon.mBitmap;
    }
}
