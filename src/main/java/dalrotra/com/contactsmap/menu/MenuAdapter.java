/*
 * Adapts an array of Menu enum constants into navigation-drawer rows, each showing the entry's
 * string resource as text with its drawable to the left. Callers choose which entries appear, and
 * in what order, through the array passed in. getItem and getView index that array directly by
 * position.
 */
package dalrotra.com.contactsmap.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dalrotra.com.contactsmap.R;

public class MenuAdapter extends BaseAdapter {

	private final Context mContext;
	private final Menu[] mMenu;

	public MenuAdapter(final Context context, final Menu[] menus) {
		mContext = context;
		mMenu = menus;
	}

	/**
	 * LOGOUT uses the same icon as LOGIN, with its own text.
	 */
	public enum Menu {
		LOGIN(R.string.login, R.drawable.ic_action_person),
		MY_FRIENDS(R.string.show_friends_map, R.drawable.ic_action_map),
		RATE(R.string.rate, R.drawable.ic_action_important),
		SYNC(R.string.sync_profile, R.drawable.ic_action_refresh),
		NEAR_ME(R.string.near_me, R.drawable.ic_action_place),
		LOGOUT(R.string.logout, R.drawable.ic_action_person);

		public final int mText;
		public final int mDrawable;

		private int mVisibility = View.VISIBLE;

		private Menu(final int text, final int drawable) {
			mText = text;
			mDrawable = drawable;
		}
	}

	@Override
	public int getCount() {
		return mMenu.length;
	}

	@Override
	public Object getItem(final int position) {
		return mMenu[position];
	}

	@Override
	public long getItemId(final int position) {
		// Returns the array index of the entry whose enum ordinal equals position, or -1 when none
		// does; e.g. for {LOGIN, SYNC}, position 0 finds LOGIN at index 0, while position 1
		// matches nothing because SYNC's ordinal is 3.
		for (int i = 0; i < mMenu.length; i++) {
			if (mMenu[i].ordinal() == position) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		// A view is inflated only when none is passed in; text and icon are bound to either.
		if (view == null) {
			final LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.drawer_list_item, parent, false);
		}

		final TextView textView =
				(TextView) view.findViewById(R.id.drawer_list_item_tv);

		textView.setText(mContext.getResources().getString(
				mMenu[position].mText));

		final Drawable d =
				mContext.getResources().getDrawable(
						mMenu[position].mDrawable);

		// setCompoundDrawables draws using the drawable's current bounds, so they are set to its
		// minimum size first; unset bounds would leave the icon drawn at zero size.
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		textView.setCompoundDrawables(d, null, null, null);

		return view;
	}
}
