package net.eldador.llama.cria.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.eldador.llama.cria.android.R;

/**
 * Adapter for building a list of Accounts.
 * 
 */
public class AccountListAdapter extends BaseAdapter {
	/**
	 * Position 0 is always the "Accounts" header, and account i is shown at position i + 1.
	 */
	private Activity context;
	private String[] items;

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;

	/**
	 * Initialize Account list adapter.
	 * 
	 * @param context
	 *            Application context.
	 */
	public AccountListAdapter(Activity context) {
		this.context = context;
		items = new String[0];
	}

	/**
	 * Update items in the list.
	 * 
	 * @param accounts
	 *            Usernames to insert into list.
	 */
	public final void updateItems(String[] accounts) {
		// accounts must not be null, since getCount and getView read its length and elements
		// directly.
		items = accounts;
		notifyDataSetChanged();
	}

	/**
	 * Gets total count of items.
	 * 
	 * @return Total count of items.
	 */
	public final int getCount() {
		// One extra row for the header, so 2 accounts give a count of 3.
		return items.length + 1;
	}

	/**
	 * Gets item at the specified position.
	 * 
	 * @param position
	 *            Item index.
	 * @return Item at index, or null if index out of bounds.
	 */
	public final Object getItem(int position) {
		// Undoes the header offset: position 1 returns items[0], while position 0 (the header) and
		// out-of-range positions return null.
		if (position > 0 && position <= items.length) {
			return items[position - 1];
		}
		return null;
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
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_header,
						parent, false);
				convertView.setFocusable(false);
			}
			TextView headerView = (TextView) convertView
					.findViewById(R.id.txtHeader);
			headerView.setText("Accounts");
		} else {
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item, parent,
						false);
				convertView.setFocusable(false);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.list_item);
			textView.setText(items[position - 1]);
		}

		return convertView;
	}

	/**
	 * Get the type of View that will be created by getView(int, View,
	 * ViewGroup) for the specified item.
	 */
	@Override
	public int getItemViewType(int position) {
		return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
	}

	/**
	 * Returns the number of types of Views that will be created by getView(int,
	 * View, ViewGroup). Each type represents a set of views that can be
	 * converted in getView(int, View, ViewGroup).
	 */
	@Override
	public int getViewTypeCount() {
		// Just header/item.
		return 2;
	}

	/**
	 * Returns false since the data set does not have stable ids between changes
	 * to the data set.
	 */
	@Override
	public boolean hasStableIds() {
		// Changes in set.
		return false;
	}

	/**
	 * Try to prevent use of header as selective item (hack).
	 */
	@Override
	public final boolean isEnabled(int position) {
		// Disabling the header row keeps it from being clicked or selected.
		return (getItemViewType(position) == TYPE_ITEM);
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Gets item's ID at position.
	 * 
	 * @return 0.
	 */
	public final long getItemId(int position) {
		// Ids are not meaningful, which matches hasStableIds() returning false.
		return 0;
	}

}
