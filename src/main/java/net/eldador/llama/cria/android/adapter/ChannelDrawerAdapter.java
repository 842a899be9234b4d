/*
 * Feeds the drawer list: position 0 is a header showing R.string.titleChannels that cannot be
 * clicked, and each later position shows the name one index lower in the array given to
 * updateData.
 */
package net.eldador.llama.cria.android.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.eldador.llama.cria.android.R;

/**
 * Rows of the chat screen's drawer: a header at position 0, then one row per open tab, so row i
 * shows page i - 1.
 */
public final class ChannelDrawerAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final Activity context;
	private String[] items = new String[0];

	public ChannelDrawerAdapter(Activity context) {
		this.context = context;
	}

	public final void updateData(String[] channelNames) {
		// Holds the caller's array itself, so a later change to its elements shows on the next
		// redraw.
		items = channelNames;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		// One more than the names, for the header: two channels give 3 rows, and row 2 shows the
		// second name.
		return items.length + 1;
	}

	@Override
	public final Object getItem(int position) {
		return (position > 0) ? items[position - 1] : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getViewTypeCount() {
		// Two types keep header and channel views in separate recycle pools, so getView gets back
		// a convertView of the matching layout.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public final boolean isEnabled(int position) {
		return position > 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.list_item_header, parent, false);
			}
			((TextView) convertView.findViewById(R.id.txtHeader)).setText(R.string.titleChannels);
		} else {
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(R.layout.list_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.list_item)).setText(items[position - 1]);
		}
		return convertView;
	}
}
