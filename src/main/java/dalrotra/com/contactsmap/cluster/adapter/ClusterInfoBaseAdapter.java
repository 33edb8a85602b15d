/*
 * Feeds a list of cluster items to a list view, one row per item showing title, check-in address,
 * check-in date and photo. getView reuses rows through a ViewHolder kept in the row's tag and
 * fills the text at once. It then asks the bitmap provider for the photo, which may answer during
 * the call or later on. The holder remembers which record the row currently shows, so a late
 * answer for a row that has been reused since is dropped. setList swaps the backing list.
 */
package dalrotra.com.contactsmap.cluster.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.cluster.MyItem;
import dalrotra.com.contactsmap.data.provider.BitmapDataProvider;
import dalrotra.com.contactsmap.data.provider.OnBitmapLoadListener;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.logging.Logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ClusterInfoBaseAdapter extends BaseAdapter {

    private final Context mContext;
    private final BitmapDataProvider mBitmapProvider;

    private ArrayList<MyItem> mList;

    public ClusterInfoBaseAdapter(Context context, ArrayList<MyItem> list, BitmapDataProvider provider) {
        this.mList = list;
        this.mContext = context;
        this.mBitmapProvider = provider;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes if the list is swapped or
        // reordered.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolder holderItem;
        // Only a fresh row is inflated and has its child views looked up; a recycled row brings
        // its holder back from its tag.
        if( convertView == null ) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
            convertView = inflater.inflate(R.layout.cluster_item_info_layout, viewGroup, false);

            holderItem = new ViewHolder();

            holderItem.textView = (TextView) convertView.findViewById(R.id.item_name);
            holderItem.textViewAddress = (TextView) convertView.findViewById(R.id.item_checkin_address);
            holderItem.textViewCreatedAt = (TextView) convertView.findViewById(R.id.checkin_create_at);
            holderItem.imageView = (ImageView) convertView.findViewById(R.id.item_photo);

            convertView.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) convertView.getTag();
        }

        MyItem data = mList.get(position);
        holderItem.textView.setText(data.getTitle());
        holderItem.textViewAddress.setText(data.getChekinAddress());

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        Logging.w(getClass().getSimpleName() + " " + data.getData().getLastName() +" " +data.getData().getCheckinData().getCreatedTime());
        // The created time is treated as seconds and turned into milliseconds, e.g. 1,500,000,000
        // becomes 1,500,000,000,000. The long literal keeps the product from overflowing int.
        long time = data.getData().getCheckinData().getCreatedTime() * 1000L;
        final String stringTime = dateFormat.format(time);
        // Check-ins at least two whole days old are shown red, newer ones green.
        if( isOldDate(time) ) {
            holderItem.textViewCreatedAt.setTextColor(mContext.getResources().getColor(R.color.holo_red_dark));
        } else {
            holderItem.textViewCreatedAt.setTextColor(mContext.getResources().getColor(R.color.holo_green_dark));
        }
        holderItem.textViewCreatedAt.setText(stringTime);

        // Recorded before the photo request, so the callback below compares against the record
        // this row shows last.
        holderItem.data = data.getData();
        holderItem.position = position;

        // Clearing the image first keeps a recycled row from showing the previous item's photo
        // until its own arrives.
        holderItem.imageView.setImageBitmap(null);
        holderItem.imageView.setTag(data.getData().getId());

        mBitmapProvider.getBitmap(data.getData(), new OnBitmapLoadListener() {
            @Override
            public void onBitmapLoad(IData data, Bitmap bitmap) {
                // The provider may answer after this row has been reused for another position.
                // Matching against the holder's current record filters out those stale results.
                if( data.equals(holderItem.data) ) {
                    Logging.w(ClusterInfoBaseAdapter.class.getSimpleName() + "  onBitmapLoad() " + bitmap + " for " +data.getLastName());
                    holderItem.imageView.setImageBitmap(bitmap);
                }
            }
        });
        return convertView;
    }

    private void fillTestNames(int pos) {
        ArrayList<String> names = new ArrayList<>();
        names.add("Anna Example  ");
        names.add("Ben Testcase");
        names.add("Carl Demo  ");
        names.add("Dora Sample");
        names.add("Emil Placeholder  ");
        names.add("Fay Mockup");
        names.add("Gus Dummy ");
        names.add("Hana Fixture  ");
        names.add("Ida Stub  ");
        names.add("Jon Trial  ");
        names.add("Kim Specimen  ");
        names.add("Anna Example  ");
        names.add("Ben Testcase");
        names.add("Carl Demo  ");
        names.add("Dora Sample");
        names.add("Emil Placeholder  ");
        mList.get(pos).setTitle(names.get(pos));
    }

    /**
     * Counts whole days between now and time by integer division. For example, 47 hours ago gives
     * 1 and is not old, while 48 hours gives 2 and is old; a future time gives zero or less and is
     * not old.
     */
    private boolean isOldDate(long time) {
        final long MILLISECONDS_IN_ONE_DAY = 24 * 60 * 60 * 1000;
        int daysAgo = (int) ((System.currentTimeMillis() - time) / MILLISECONDS_IN_ONE_DAY);
        return daysAgo >= 2;
    }

    /**
     * Only the reference is replaced. No change notification is sent here, so the view refreshes
     * when notifyDataSetChanged is called.
     */
    public void setList(ArrayList<MyItem> list) {
        this.mList = list;
    }

    /**
     * Cached child views of one row, plus the record and position it currently shows.
     */
    private static class ViewHolder {
        TextView textView;
        TextView textViewAddress;
        TextView textViewCreatedAt;
        ImageView imageView;
        int position;
        IData data;
    }

}
