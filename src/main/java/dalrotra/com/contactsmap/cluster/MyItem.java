/*
 * Wraps one IData record as a map cluster item. The title starts as the first and last name joined
 * by a space, and the position is built from the record's location data on first request and
 * reused after that.
 */
package dalrotra.com.contactsmap.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import dalrotra.com.contactsmap.foursquare.request.data.IData;

public class MyItem implements ClusterItem {

    private IData mData;
    private String mTitle;
    private LatLng mPosition;

    public MyItem(IData data) {
        this.mData = data;
        this.mTitle = data.getFirstName() + " " + data.getLastName();
    }

    @Override
    public LatLng getPosition() {
        // Computed once, so later changes to the record's coordinates do not move the item.
        if( mPosition == null ) {
            mPosition = new LatLng(mData.getLocationData().getLatitude(), mData.getLocationData().getLongitude());
        }
        return mPosition;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mData.getPhotoPath(IData.PHOTO.MIDDLE);
    }

    public String getChekinAddress() {
        return mData.getLocationData().getAddress();
    }

    public IData getData() {
        return mData;
    }

}
