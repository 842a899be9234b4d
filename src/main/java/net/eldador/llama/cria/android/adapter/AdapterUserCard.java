package net.eldador.llama.cria.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.WhoisConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.eldador.llama.cria.android.R;

/**
 * Adapter for a user's whois card: real name, privilege class and channels.
 * 
 */
public class AdapterUserCard extends BaseAdapter {
	private Activity mContext;
	private Whois mWhois;
	private ArrayList<String> mRooms;

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM_NAME = 1;
	public static final int TYPE_ITEM_GPC = 2;
	public static final int TYPE_ITEM_ROOM = 3;

	/**
	 * Initialize User list adapter.
	 * 
	 * @param context
	 *            Application context.
	 * @param whois
	 *            Whois data of the user.
	 */
	public AdapterUserCard(Activity context, Whois whois) {
		mContext = context;
		updateItems(whois);
	}

	/**
	 * Collects each room once across all connections and sorts it case-insensitively, keeping its
	 * original spelling.
	 */
	public final void updateItems(Whois whois) {
		mWhois = whois;
		mRooms = new ArrayList<String>();
		ArrayList<String> roomList = new ArrayList<String>();
		for (WhoisConnection conn : mWhois.connections) {
			for (String room : conn.channels) {
				// Duplicate detection is case-sensitive, so rooms differing only in case are both
				// kept.
				if (!mRooms.contains(room)) {
					mRooms.add(room);
					// Lowercasing with Locale.ENGLISH keeps the sort order the same whatever the
					// device locale is.
					roomList.add(room.toLowerCase(Locale.ENGLISH));
				}
			}
		}
		Collections.sort(roomList);
		
		// Restore the original capitalization in sorted order.
		int len = roomList.size();
		// Each sorted lowercase entry is replaced by the first collected room that equals it
		// ignoring case. This takes up to n*n comparisons.
		for (int i = 0; i < len; i++) {
			for (int x = 0; x < len; x++) {
				if (mRooms.get(x).equalsIgnoreCase(roomList.get(i))) {
					roomList.set(i, mRooms.get(x));
					break;
				}
			}
		}
		mRooms = roomList;
		notifyDataSetChanged();
	}

	/**
	 * Gets a view for the given index.
	 * 
	 * @param position
	 *            Index.
	 * @param convertView
	 *            View to be reused.
	 * @param parent
	 *            The ViewGroup that this View will eventually be attached to.
	 * @return Rendered view.
	 */
	@Override
	public final View getView(int position, View convertView,
			ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				LayoutInflater inflater = mContext.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_header,
						parent, false);
				convertView.setFocusable(false);
			}
			TextView headerView = (TextView) convertView
					.findViewById(R.id.txtHeader);
			headerView.setText(R.string.headerUserChannels);
		} else if (getItemViewType(position) == TYPE_ITEM_NAME) {
			if (convertView == null) {
				LayoutInflater inflater = mContext.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_small,
						parent, false);
				convertView.setFocusable(false);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item);
			textView.setText(mWhois.realName);
		} else if (getItemViewType(position) == TYPE_ITEM_GPC) {
			if (convertView == null) {
				LayoutInflater inflater = mContext.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_small,
						parent, false);
				convertView.setFocusable(false);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item);
			textView.setText(mWhois.gpc);
		} else if (getItemViewType(position) == TYPE_ITEM_ROOM) {
			if (convertView == null) {
				LayoutInflater inflater = mContext.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item, parent,
						false);
				convertView.setFocusable(false);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item);
			// Drops the first five characters of the stored room name and prefixes "#".
			textView.setText("#"
					+ (mRooms.get(position - getVariableOffset() - 1))
							.substring(5));
		}

		return convertView;
	}

	/**
	 * Get the type of View that will be created by getView(int, View,
	 * ViewGroup) for the specified item.
	 */
	@Override
	public int getItemViewType(int position) {
		// Row order is real name (if any), then gpc (if not "guest"), then the header at
		// getVariableOffset(), then the rooms. With both present: 0 name, 1 gpc, 2 header, 3 and
		// on rooms.
		if (position == 0 && hasRealName()) {
			return TYPE_ITEM_NAME;
		}
		if (isAdmin()
				&& ((position == 0 && !hasRealName()) || (position == 1 && hasRealName()))) {
			return TYPE_ITEM_GPC;
		}
		if (position == getVariableOffset()) {
			return TYPE_HEADER;
		}
		return TYPE_ITEM_ROOM;
	}

	/**
	 * Gets item at the specified position.
	 * 
	 * @param position
	 *            The item's index.
	 * @return The item at index, or null if index out of bounds.
	 */
	public final Object getItem(int position) {
		// Only room rows return an item. With offset 2, position 3 returns mRooms.get(0).
		if (position > getVariableOffset() && position < getCount()) {
			return mRooms.get(position - getVariableOffset() - 1);
		}
		return null;
	}

	/**
	 * Returns the number of types of Views that will be created by getView(int,
	 * View, ViewGroup). Each type represents a set of views that can be
	 * converted in getView(int, View, ViewGroup).
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Returns false since the data set does not have stable ids between changes
	 * to the data set.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Gets item's ID at position.
	 * 
	 * @param position
	 *            The item's index.
	 * @return 0, as the item's ID.
	 */
	public final long getItemId(int position) {
		return 0;
	}

	/**
	 * Counts the optional rows above the header: 0, 1 or 2.
	 */
	private final int getVariableOffset() {
		int value = 0;
		if (isAdmin()) {
			value++;
		}
		if (hasRealName()) {
			value++;
		}
		return value;
	}

	private final boolean isAdmin() {
		// Any privilege class other than "guest" gets a gpc row.
		return !mWhois.gpc.equals("guest");
	}

	private final boolean hasRealName() {
		return !mWhois.realName.equals("");
	}

	@Override
	public final int getCount() {
		// The header, the optional rows and one row per room. For example, 2 optional rows and 3
		// rooms give 6.
		return 1 + getVariableOffset() + mRooms.size();
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Try to prevent use of header as selective item.
	 */
	@Override
	public final boolean isEnabled(int position) {
		// Only room rows are clickable; the name, gpc and header rows are not.
		return (getItemViewType(position) == TYPE_ITEM_ROOM);
	}
}
