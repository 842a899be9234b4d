/*
 * Shows whois details for one user and lets the user join a listed room, open the user's profile
 * page, or ignore or unignore the user. The username extra starts with a one-character prefix,
 * which substring(1) removes before every network call. On bind a whois listener is registered and
 * a request is sent; the first matching reply fills the list on the UI thread and removes the
 * listener. onUnbind also removes it, in case no reply came.
 */
package net.eldador.llama.cria.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.interfaces.OnWhois;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.AdapterUserCard;

public final class ActivityUserCard extends CriaActivity
{

	/**
	 * The value stored under this key is expected to begin with one prefix character.
	 */
	public static final String EXTRA_USERNAME = "net.eldador.llama.cria.android.activity.CriaActivity.EXTRA_USERNAME";
	private String mUserName;
	private ListView mList;
	// The whois listener of the current binding; removed when the screen unbinds.
	private OnWhois mListener;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true, -1, -1);
		setContentView(R.layout.list);

		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener( new OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The first five characters of the tapped item are dropped to get the room name,
				// which is joined and shown in the toast with a '#'.
				final String room = ((String) mList.getAdapter().getItem(position)).substring(5);
				serviceCria.cria.sendJoinRoom(room);
				Toast.makeText(ActivityUserCard.this, "Joining #" + room + " . . .", Toast.LENGTH_LONG).show();
			}
		});

		/*
		 * Get userName from Intent
		 */
		mUserName = getIntent().getExtras().getString(EXTRA_USERNAME);
		getSupportActionBar().setTitle(mUserName);
	}	
	
	@Override
	public final void onBind()
	{
		mListener = new OnWhois()
		{
			@Override
			public final void onWhois(final Whois whois)
			{
				// The match ignores case and uses the name without its prefix. For example, an
				// extra of "+Foo" matches a whois for "foo".
				if (whois.userName.equalsIgnoreCase(mUserName.substring(1)))
				{
					final OnWhois listener = this;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mList.setAdapter(new AdapterUserCard(ActivityUserCard.this, whois));
							// The listener removes itself after the first match, so later whois
							// replies do not rebuild the list.
							serviceCria.cria.removeOnWhoisListener(listener);
						}
					});
				}
			}
		};
		
		// The listener is added before the request is sent, so the reply cannot arrive unobserved.
		serviceCria.cria.addOnWhoisListener(mListener);
		serviceCria.cria.sendWhois(mUserName.substring(1));
	}

	@Override
	public final void onUnbind()
	{
		super.onUnbind();
		try
		{
			serviceCria.cria.removeOnWhoisListener(mListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.user_card, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu)
	{
		char symbol = mUserName.charAt(0);
		// For names prefixed with $, ^ or @, both ignore items are hidden. Otherwise exactly one
		// of them is shown, according to the current ignore state.
		if (symbol == '$' || symbol == '^' || symbol == '@')
		{
			menu.findItem(R.id.menuIgnore).setVisible(false);
			menu.findItem(R.id.menuUnignore).setVisible(false);
		}
		else if (serviceCria.cria.isIgnored(mUserName.substring(1)))
		{
			menu.findItem(R.id.menuIgnore).setVisible(false);
			menu.findItem(R.id.menuUnignore).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.menuIgnore).setVisible(true);
			menu.findItem(R.id.menuUnignore).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			NavUtils.navigateUpFromSameTask(this);
		}
		else if (itemId == R.id.menuProfile)
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// The profile address is built from the name without its prefix character.
			intent.setData(Uri.parse("http://" + mUserName.substring(1) + ".deviantart.com/"));
			startActivity(intent);
		}
		else if (itemId == R.id.menuIgnore)
		{
			serviceCria.cria.addIgnore(mUserName.substring(1));
		}
		else if (itemId == R.id.menuUnignore)
		{
			serviceCria.cria.removeIgnore(mUserName.substring(1));
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Every item handled above returns true.
		return true;
	}
}
