/*
 * Lists the server's rooms under header rows and joins a room when its row is tapped. A search
 * action filters the list as the user types, and submitting it joins every named room. Data is
 * loaded only once the service is bound: onBind registers this activity as a master room listener
 * and fills the list, and onUnbind removes the listener. Room-list updates from the service are
 * moved to the UI thread before the adapter is refreshed.
 */
package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.MasterRoomListAdapter;
import net.eldador.llama.cria.android.util.RoomInfo;
import net.eldador.llama.cria.android.util.interfaces.IMasterRoomListListener;

@SuppressLint("DefaultLocale")
public class ActivityRoomList extends CriaActivity implements IMasterRoomListListener
{
	// #############################################################################
	private MasterRoomListAdapter adapter;
	private ListView list;

	// #############################################################################

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Passes the list_rooms menu resource to CriaActivity.
		super.onCreate(savedInstanceState, true, -1, R.menu.list_rooms);

		setContentView(R.layout.list);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Join Room");

		list = (ListView) getWindow().findViewById(R.id.list);
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// If the service is not bound this throws; the exception is printed and the
					// screen stays open.
					serviceCria.cria.sendJoinChannel(((RoomInfo) parent.getItemAtPosition(position)).name);
					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// The adapter starts empty and receives data in onBind through updateList.
		adapter = new MasterRoomListAdapter(this);
		list.setAdapter(adapter);
	}

	@Override
	public void onBind()
	{
		super.onBind();

		// The listener is registered before the first fill, so an update that arrives afterwards
		// still refreshes the list.
		serviceCria.addMasterRoomListener(this);
		updateList();
	}

	@Override
	public final void onUnbind()
	{
		super.onUnbind();
		try
		{
			// Failures are printed so that unbinding carries on.
			serviceCria.removeMasterRoomListener(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean prepare = super.onCreateOptionsMenu(menu);

		// Collapsing the search box restores the full room list.
		menu.findItem(R.id.menuSearch).setOnActionExpandListener(new OnActionExpandListener()
		{
			@Override
			public final boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item)
			{
				return true;
			}

			@Override
			public final boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item)
			{
				updateList();
				return true;
			}
		});

		SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
		searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>Search or join rooms</font>"));
		searchView.setOnQueryTextListener(new OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				if (serviceCria != null && serviceCria.cria != null)
				{
					// The query is split on single spaces and empty tokens are skipped. For
					// example, "#art @bob misc" joins channel "art", opens a private chat with
					// "bob" and joins channel "misc". The screen finishes even when the service is
					// not bound.
					String[] parse = query.split(" ");
					for (int i = 0; i < parse.length; i++)
					{
						String channelName = parse[i];
						if (channelName.length() != 0)
						{
							if (channelName.charAt(0) == '#')
							{
								serviceCria.cria.sendJoinChannel(channelName.substring(1, channelName.length()));
							}
							else if (channelName.charAt(0) == '@')
							{
								serviceCria.cria.sendJoinPChat(channelName.substring(1, channelName.length()));
							}
							else
							{
								serviceCria.cria.sendJoinChannel(channelName);
							}
						}
					}
				}
				finish();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Non-empty text shows only matching rooms under one header. For example, "art"
				// gives the header "RESULTS CONTAINING: ART". Empty text falls back to the full
				// list.
				if (!newText.equals(""))
				{
					try
					{
						adapter.updateData(new String[] { "RESULTS CONTAINING: " + newText.toUpperCase() }, serviceCria.getServerRooms(newText));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					updateList();
				}
				return true;
			}
		});

		return prepare;
	}

	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		else if (item.getItemId() == R.id.menuSearch)
		{
			// Consumed here so that the search action view handles the item.
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private final void updateList()
	{
		try
		{
			// If this fails, for example before binding, the error is printed and the list keeps
			// its old data.
			adapter.updateData(getResources().getStringArray(R.array.masterChannelListHeaders), serviceCria.getServerRooms());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onMasterRoomListUpdate()
	{
		try
		{
			// The adapter feeds a ListView, so its data is changed on the UI thread and not on the
			// caller's thread.
			runOnUiThread(new java.lang.Runnable()
			{
				@Override
				public void run()
				{
					updateList();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
