package net.eldador.llama.cria.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;

import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.FragmentChannel;

/**
 * Creates and stores fragments to be displays based on page position.
 * 
 */
public final class ChannelFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Fragment> fragments;
	private ArrayList<String> channelNames;
	private ServiceCria service;
	private FragmentManager fm;

	/**
	 * Stores a list of fragments to be assigned to view pager.
	 * 
	 * @param fm
	 *            Fragment manager.
	 * @param service
	 *            Service reference.
	 */
	public ChannelFragmentAdapter(FragmentManager fm, ServiceCria service) {
		super(fm);
		this.fm = fm;
		this.service = service;
		channelNames = new ArrayList<String>();
		fragments = new ArrayList<Fragment>();
		reloadScreens();
	}

	/**
	 * Sets the service reference and reloads all pages.
	 * 
	 * @param service
	 *            Service reference.
	 */
	public final void setService(ServiceCria service) {
		this.service = service;
		reloadScreens();
		notifyDataSetChanged();
	}

	/**
	 * Clears out pages and starts over.
	 */
	public final void reloadScreens() {
		// Rebuilds both lists from service.channelNames in order. With a null service the adapter
		// is left empty.
		channelNames.clear();
		fragments.clear();
		if (service != null) {
			for (int i = 0; i < service.channelNames.size(); i++) {
				addScreen(i);
			}
			// Exceptions from notifying the pager are logged and swallowed so the rebuild still
			// completes.
			try {
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets, or creates if missing, a channel screen fragment page.
	 * 
	 * @param position
	 *            Page position.
	 * @return Fragment page.
	 */
	@Override
	public final Fragment getItem(int position) {
		// Pages are built eagerly in addScreen, so position must be below getCount().
		Fragment ret = fragments.get(position);
		if (ret == null) {
			ret = fragments.set(position, buildFragment(position));
			fm.putFragment(new Bundle(), "f" + position, ret);
		}
		return ret;
	}

	/**
	 * Adds a screen while service is active.
	 * 
	 * @param position
	 *            Page position.
	 */
	private final void addScreen(int position) {
		if (service != null) {
			// The name is added first because buildFragment reads it back through getPageTitle.
			channelNames.add(position, service.channelNames.get(position));
			fragments.add(position, buildFragment(position));
		}
	}

	/**
	 * Removes a screen from fragment list.
	 * 
	 * @param position
	 *            Page position.
	 */
	private final void removeScreen(int position) {
		// Removes from both lists together so names and fragments stay index-aligned.
		channelNames.remove(position);
		fragments.remove(position);
	}

	/**
	 * Builds a fragment to correlate to the page position identifier.
	 * 
	 * @param position
	 *            Page position.
	 * @return Screen to be rendered in pager.
	 */
	public final Fragment buildFragment(int position) {
		FragmentChannel frag = new FragmentChannel();
		Bundle data = new Bundle();
		// getPageTitle returns null for an out-of-range position, so the fragment would get a null
		// channel name.
		data.putString("channelName", (String) getPageTitle(position));
		frag.setArguments(data);
		return frag;
	}

	/**
	 * Gets the total number of channels (fragments) in the pager.
	 * 
	 * @return Number of channel fragments in adapter.
	 */
	@Override
	public final int getCount() {
		return channelNames.size();
	}

	/**
	 * Gets the title to be rendered in the tab.
	 * 
	 * @param position
	 *            Page position.
	 * @return Formatted tab name.
	 */
	@Override
	public final CharSequence getPageTitle(int position) {
		CharSequence ret = null;
		if (channelNames != null) {
			if (position < channelNames.size()) {
				ret = channelNames.get(position);
			} else {
				Log.e("cria", "Tab out of bounds");
			}
		} else {
			Log.e("cria", "bad tab");
		}
		return ret;
	}

	/**
	 * Gets position, or index, of channel fragment.
	 * 
	 * @param channelName
	 *            Channel name.
	 * @return Index of channel's screen.
	 */
	public final int getItemPosition(String channelName) {
		// Returns -1 when no open channel has this name.
		return channelNames.indexOf(channelName);
	}

	/**
	 * Gets currently active channel fragment associated to supplied object.
	 * 
	 * @param item
	 *            Object to compare to.
	 * @return Index of object in pager, or -2 if not found (causing regenerate
	 *         of screen).
	 */
	@Override
	public int getItemPosition(Object item) {
		// A fragment no longer in the list, for example after reloadScreens builds new instances,
		// returns POSITION_NONE so the pager drops and recreates that page.
		if (item instanceof FragmentChannel) {
			FragmentChannel frag = (FragmentChannel) item;
			for (int i = 0; i < fragments.size(); i++) {
				if (frag.equals(fragments.get(i))) {
					return i;
				}
			}
			return POSITION_NONE;
		}
		return POSITION_NONE;
	}
}
