/*
 * Callback that receives a bitmap loaded for a given data item.
 */
package dalrotra.com.contactsmap.data.provider;

import android.graphics.Bitmap;

import dalrotra.com.contactsmap.foursquare.request.data.IData;

public interface OnBitmapLoadListener {
    void onBitmapLoad(IData data, Bitmap bitmap);
}
