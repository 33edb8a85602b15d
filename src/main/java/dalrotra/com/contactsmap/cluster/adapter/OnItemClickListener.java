/*
 * Single-method callback that is handed one cluster item per call.
 */
package dalrotra.com.contactsmap.cluster.adapter;

import dalrotra.com.contactsmap.cluster.MyItem;

public interface OnItemClickListener {

    public void onItemClick(MyItem item);

}
