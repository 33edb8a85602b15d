/*
 * Shows a caller-supplied collection of MyItem entries in a title-less dialog list and reports
 * taps to an optional listener. Callers set the items, bitmap provider and listener after
 * newInstance and before the view is created. onAttach stores the activity as the context that
 * onCreateView and the height calculation use. The list height is sized to its rows, capped so the
 * list fits on the screen.
 */
package dalrotra.com.contactsmap.menu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import dalrotra.com.contactsmap.R;
import dalrotra.com.contactsmap.cluster.MyItem;
import dalrotra.com.contactsmap.cluster.adapter.ClusterInfoBaseAdapter;
import dalrotra.com.contactsmap.cluster.adapter.OnItemClickListener;
import dalrotra.com.contactsmap.data.provider.BitmapDataProvider;
import dalrotra.com.contactsmap.logging.Logging;
import dalrotra.com.contactsmap.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

public class FriendsListDialogFragment extends DialogFragment {

	private Context mContext;
	private Collection<MyItem> mItems;
	private BitmapDataProvider mBitmapProvider;
	private OnItemClickListener mListener;
	public static final String PARCELABLE_ARRAY_ITEMS = "PARCELABLE_ARRAY_ITEMS";

	public static FriendsListDialogFragment newInstance() {
		final FriendsListDialogFragment fragment =
				new FriendsListDialogFragment();

		return fragment;
	}

	public void setBitmapProvider(final BitmapDataProvider provider) {
		mBitmapProvider = provider;
	}

	public void setMyItems(final Collection<MyItem> items) {
		mItems = items;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		Logging.w("onAttach ");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		final View v =
				inflater.inflate(R.layout.friends_list_dialog_fragment, container, false);

		final ListView listView =
				(ListView) v.findViewById(R.id.friends_dialog_fragment_list_view);

		// The collection is cast to ArrayList, so setMyItems must have been given an ArrayList or
		// null, or this throws ClassCastException.
		final ClusterInfoBaseAdapter adapter =
				new ClusterInfoBaseAdapter(mContext, (ArrayList<MyItem>) mItems, mBitmapProvider);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView,
					final View view, final int i, final long l) {

				// The listener is read at click time, so it may be set or replaced after the view
				// exists.
				if (mListener != null) {
					mListener.onItemClick((MyItem) adapter.getItem(i));
				}
			}

		});

		Logging.w("onCreateView() ");

		initListViewLayoutParams(listView, adapter);

		return v;
	}

	private void initListViewLayoutParams(final ListView listView,
			final BaseAdapter adapter) {
		final Point screenSize = Utils.getScreenSize(mContext);

		// Get the height of one entry (assume all are equal)
		View item = adapter.getView(0, null, listView);
		// Passing 0 for both specs measures the row as UNSPECIFIED, giving its natural height;
		// this assumes the adapter can build a row for position 0.
		item.measure(0, 0);

	    // One row is held back from what fits; e.g. a 1920 px screen with 160 px rows gives 1920 /
	    // 160 - 1 = 11 rows.
	    int fitCount = screenSize.y / item.getMeasuredHeight() - 1; 

		int counter = Math.min(adapter.getCount(), fitCount);
		// height of the list
		final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// With 5 items and fitCount 11 the list is 5 * 160 = 800 px tall; with 20 items it stops
		// at 11 * 160 = 1760 px.
		layoutParams.height = item.getMeasuredHeight() * counter;
		listView.setLayoutParams(layoutParams);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mListener = onItemClickListener;		
	}
}
