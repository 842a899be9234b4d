/*
 * Shows a channel's title, parsed by TabLumps, in the web view once the service is bound, and lets
 * the user edit it through DialogEditText. A confirmed edit is sent as the channel's "title"
 * property and the screen closes.
 */
package net.eldador.llama.cria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.telvania.dAmn.util.TabLumps;

import net.eldador.llama.cria.android.R;

public class ActivityRoomTitle extends ActivityWebScreen
{
	// #############################################################################
	private String channelName;
	// #############################################################################

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true, -1, R.menu.room_property);

		ActionBar actionBar = getSupportActionBar();

		// The channelName extra is required; without extras onCreate fails.
		channelName = getIntent().getExtras().getString("channelName");
		actionBar.setTitle(channelName + "'s Title");

		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBind()
	{
		try
		{
			// Any failure, such as an unknown channel or a missing title, shows a toast and closes
			// the screen.
			setHTML("<div class=\"title\">" + TabLumps.parseTabLumpsFormatted(serviceCria.cria.getChannel(channelName).title.replace("%", "&#37;")) + "</div>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, "Error loading title.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		else if (item.getItemId() == R.id.menuEdit)
		{
			startDialogEdit();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private void startDialogEdit()
	{
		// The text to edit reaches the dialog through the service's tmpEditText field, because the
		// intent carries no extras.
		serviceCria.tmpEditText = TabLumps.parseTabLumpsFormatted(serviceCria.cria.getChannel(channelName).title.replace("%", "&#37;"));
		Intent intent = new Intent(this, DialogEditText.class);
		startActivityForResult(intent, DIALOG_EDIT_TITLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case DIALOG_EDIT_TITLE:
				if (resultCode == RESULT_OK)
				{
					// Only an OK result sends the new title and closes the screen; a cancel leaves
					// the title unchanged.
					serviceCria.cria.sendSetProperty(serviceCria.cria.getChannel(channelName), "title", data.getStringExtra(DialogEditText.RESULT));
					finish();
				}
				break;
		}
	}
}
