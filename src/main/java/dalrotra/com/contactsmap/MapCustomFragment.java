/*
 * Wraps the map fragment's view in a frame layout so a touch listener sees every touch before the
 * map does. The listener is kept in one field shared with the inner wrapper. It can be set or
 * replaced at any time, and a null listener is skipped.
 */
package dalrotra.com.contactsmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment; every touch on the map view is first shown to the listener set with
 * setOnTouchListener, and then goes on to the map.
 */
public class MapCustomFragment extends SupportMapFragment {

    private View.OnTouchListener mTouchListener;

    public void setOnTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        // The map view from the superclass becomes the wrapper's only child, so every touch on the
        // map reaches the wrapper's dispatchTouchEvent first.
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (mTouchListener != null) {
                mTouchListener.onTouch(this, event);
            }
            // The listener's return value is ignored, so it can watch touches but cannot consume
            // them; the map always gets the event afterwards.
            return super.dispatchTouchEvent(event);
        }
    }
}
