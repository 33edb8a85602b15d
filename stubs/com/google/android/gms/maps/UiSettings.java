/*
 * Stand-in for Google Maps' UiSettings: it keeps the flags that the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMyLocationButtonEnabled = true;
    private boolean mCompassEnabled = true;
    private boolean mRotateGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}
