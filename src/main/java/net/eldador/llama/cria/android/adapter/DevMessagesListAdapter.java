package net.eldador.llama.cria.android.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.eldador.llama.cria.android.R;

/**
 * Adapter for building dev messages.
 * 
 */
public final class DevMessagesListAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * Flat array for all content, both header and body.
	 */
	private String[] rawItems;

	/**
	 * Array of header indexes into rawItems.
	 */
	private int[] headerIndexes;
	/**
	 * View header type.
	 */
	private static final int TYPE_HEADER = 0;

	/**
	 * View item type.
	 */
	
	private static final int TYPE_ITEM = 1;
	private int count;

	/**
	 * Initializes updates adapter.
	 * 
	 * @param context
	 *            The context of the application.
	 */
	public DevMessagesListAdapter(Activity context) {
		this.context = context;
		headerIndexes = new int[0];
		rawItems = new String[0];
		count = 0;
	}

	/**
	 * Update local (cached) items for the view.
	 * 
	 * @param headers
	 *            Update headers.
	 * @param news
	 *            Update body text.
	 */
	public final void updateData(String[] headers, String[][] news) {
		// headers and news must have the same length, with headers[i] titling news[i].
		headerIndexes = new int[headers.length];
		count = 0;
		
		// Each header is followed by its body rows. For news lengths {3, 1}, headerIndexes becomes
		// {0, 4} and count becomes 6.
		for (int i = 0; i < news.length; i++) {
			headerIndexes[i] = count;
			count += news[i].length + 1;
		}
		rawItems = new String[count];
		int index = 0;
		for (int i = 0; i < news.length; i++) {
			rawItems[index++] = headers[i];
			for (int x = 0; x < news[i].length; x++) {
				rawItems[index++] = news[i][x];
			}
		}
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_header,
						parent, false);
				convertView.setFocusable(false);
			}
			TextView headerView = (TextView) convertView
					.findViewById(R.id.txtHeader);
			headerView.setText(rawItems[position]);
		} else {
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				convertView = inflater.inflate(R.layout.list_item_richtext,
						parent, false);
				// The link movement method is set only when the view is inflated, so recycled body
				// views keep it and HTML links stay clickable.
				convertView.setFocusable(true);
				((TextView) convertView.findViewById(R.id.txtBody))
						.setMovementMethod(LinkMovementMethod.getInstance());
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.txtBody);
			textView.setText(Html.fromHtml(rawItems[position]));
		}

		return convertView;
	}

	/**
	 * Returns the number of types of Views that will be created by getView(int,
	 * View, ViewGroup). Each type represents a set of views that can be
	 * converted in getView(int, View, ViewGroup).
	 */
	public int getViewTypeCount() {
		// Just header/item.
		return 2;
	}

	/**
	 * Returns false since the data set does not have stable ids between changes
	 * to the data set.
	 */
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// No row is selectable, whether header or body.
		return false;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Get the type of View that will be created by getView(int, View,
	 * ViewGroup) for the specified item.
	 */
	public int getItemViewType(int position) {
		// A linear scan over the headers on every call, so lookup cost grows with the number of
		// headers.
		for (int i = 0; i < headerIndexes.length; i++) {
			if (headerIndexes[i] == position) {
				return TYPE_HEADER;
			}
		}
		return TYPE_ITEM;
	}

	/**
	 * Gets item's ID at position.
	 * 
	 * @param position
	 *            The item's index.
	 * @return 0, as the item's ID.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Gets item at the specified position.
	 * 
	 * @return null.
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Gets total count of items, from news and headers.
	 * 
	 * @return Total count of items.
	 */
	public int getCount() {
		return count;
	}

}
