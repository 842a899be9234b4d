/*
 * Joins several adapters into one list, each preceded by a header row carrying its label.
 * getCount, getItem, getItemViewType and getView all find a position the same way: they walk the
 * sections, subtracting each section's size plus one for its header until the position falls
 * inside one. View types are renumbered so that 0 is the header and each section's own types
 * follow in a block after the previous section's.
 */
package net.eldador.llama.cria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.eldador.llama.cria.android.R;

/**
 * Lists sections one after the other: each section is a header row (list_item_header) followed
 * by the rows of its own adapter.
 */
public class SeparatedListAdapterOld extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final Context context;
	private final ArrayList<String> headers = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapterOld(Context context) {
		this.context = context;
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			count += section.getCount() + 1;
		}
		return count;
	}

	/**
	 * The header label for a header row, otherwise the section adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		// With sections of 2 and 3 items, position 4 skips the first section's 3 rows and lands on
		// item 0 of the second.
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One for the header plus every section's own types, so sections with 1 and 2 types give
		// 4.
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter section : sections) {
			int size = section.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				// Section types are shifted past the header and the earlier sections: with 1 and 2
				// types, the second section's types map to 2 and 3.
				return type + section.getItemViewType(position - 1);
			}
			position -= size;
			type += section.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.list_item_header, parent, false);
				}
				((TextView) convertView.findViewById(R.id.txtHeader)).setText(headers.get(i));
				return convertView;
			}
			if (position < size) {
				return sections.get(i).getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
