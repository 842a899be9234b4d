/*
 * Flattens grouped room data into one list for a ListView, with a header label placed before each
 * group's rooms. updateData rebuilds the flat array and refreshes the list. getItemViewType tells
 * headers (stored as String) from rooms (stored as RoomInfo). getView, isEnabled and the view-type
 * count all depend on that split, so headers get their own layout and cannot be selected.
 */
package net.eldador.llama.cria.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.util.RoomInfo;

public final class MasterRoomListAdapter extends BaseAdapter {

  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;
  private Activity context;
  /**
   * Total rows, headers included; updateData keeps it equal to rawItems.length.
   */
  private int count;
  /**
   * Flat position of each group's header row.
   */
  private int[] headerIndexes;
  private Object[] rawItems;

  public MasterRoomListAdapter(Activity context) {
    this.context = context;
    headerIndexes = new int[0];
    rawItems = new Object[0];
    count = 0;
  }

  /**
   * headerLabelList must hold at least as many labels as roomList has groups, since label i is
   * paired with group i. For groups of 3 and 2 rooms, headerIndexes becomes [0, 4], count becomes
   * 7, and rawItems is [label0, r, r, r, label1, r, r].
   */
  public final void updateData(String[] headerLabelList, RoomInfo[][] roomList) {
    headerIndexes = new int[headerLabelList.length];
    count = 0;

    for (int i = 0; i < roomList.length; i++) {
      headerIndexes[i] = count;
      count += (roomList[i].length + 1);
    }

    int k = 0;
    rawItems = new Object[count];
    for (int i = 0; i < roomList.length; i++) {
      rawItems[k++] = headerLabelList[i];
      for (int j = 0; j < roomList[i].length; j++) {
        rawItems[k++] = roomList[i][j];
      }
    }

    this.notifyDataSetChanged();
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    int viewType = getItemViewType(position);
    if (viewType == TYPE_HEADER) {
      if (convertView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
        convertView = inflater.inflate(R.layout.list_item_header, parent, false);
        // Headers are made non-focusable so keyboard navigation passes over them.
        convertView.setFocusable(false);
      }
      ((TextView) convertView.findViewById(R.id.txtHeader)).setText((String) getItem(position));
    } else {
      if (convertView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
        convertView = inflater.inflate(R.layout.list_item_room, parent, false);
      }
      RoomInfo roomInfo = (RoomInfo) getItem(position);
      ((TextView) convertView.findViewById(R.id.txtRoomName)).setText(roomInfo.name);
      ((TextView) convertView.findViewById(R.id.txtRoomDescription)).setText(roomInfo.description);
      // A user count of zero or less is shown as "<2" plus the users suffix instead of as a
      // number.
      if (roomInfo.numUsers > 0) {
        ((TextView) convertView.findViewById(R.id.txtRoomNumUsers)).setText(roomInfo.numUsers + " " +
            context.getResources().getString(R.string.suffixNumUsers));
      } else {
        ((TextView) convertView.findViewById(R.id.txtRoomNumUsers)).setText("<2 " +
            context.getResources().getString(R.string.suffixNumUsers));
      }
    }

    return convertView;
  }

  @Override
  public final boolean areAllItemsEnabled() {
    // Returning false makes the list ask isEnabled for each row, which is how header rows become
    // unclickable.
    return false;
  }

  @Override
  public final int getCount() {
    return count;
  }

  @Override
  public final long getItemId(int position) {
    return 0;
  }

  @Override
  public final int getItemViewType(int position) {
    Object item = getItem(position);
    // Only header labels are stored as String, so the row type is decided by an instanceof check
    // alone.
    return item instanceof String ? TYPE_HEADER : TYPE_ITEM;
  }

  @Override
  public final Object getItem(int position) {
    return rawItems[position];
  }

  @Override
  public final int getViewTypeCount() {
    return 2;
  }

  @Override
  public final boolean hasStableIds() {
    return false;
  }

  @Override
  public final boolean isEnabled(int position) {
    return getItemViewType(position) == TYPE_ITEM;
  }
}
