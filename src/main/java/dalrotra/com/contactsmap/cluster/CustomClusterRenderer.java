/*
 * Draws clusters the default way and then calls one optional listener after each redraw. Callers
 * use this to refresh anything that depends on which clusters are shown. The listener can be set
 * before or after clustering starts; a null listener is skipped.
 */
package dalrotra.com.contactsmap.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Set;

/**
 * The default renderer that also tells its listener each time the clusters change.
 */
public class CustomClusterRenderer extends DefaultClusterRenderer<MyItem> {

    public interface OnClusterChangeListener {
        void onChange();
    }

    private OnClusterChangeListener mListener;

    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    public void setOnClusterChangeListener(OnClusterChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<MyItem>> clusters) {
        // The superclass runs first, so the listener is called only after the new cluster set has
        // been handed to the default renderer.
        super.onClustersChanged(clusters);
        if (mListener != null) {
            mListener.onChange();
        }
    }
}
