/*
 * Stand-in for Google Maps' SupportMapFragment (Google Play services' map renderer cannot run
 * here). Its view is GoogleMap's plain placeholder view; getMap() answers null while the package
 * com.google.android.gms is not installed, as the real fragment does without Play services.
 */
package com.google.android.gms.maps;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(getActivity());
        return mMap.mView;
    }

    public final GoogleMap getMap() {
        try {
            getActivity().getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return mMap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
