/*
 * Shows a channel's users in a sectioned list, with one section per privilege class and empty
 * classes left out. onBind reads the channel named by the channelName extra through serviceCria
 * and builds each entry as the user's symbol followed by the name, using '=' when the symbol is
 * empty. Tapping an entry strips that first character and opens the user's profile page on
 * deviantart.com in a browser. Close, or any failure while building the list, finishes the
 * activity.
 */
package net.eldador.llama.cria.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.PrivClass;
import com.telvania.dAmn.util.User;

import java.util.ArrayList;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.SeparatedListAdapterOld;

/**
 * Shows the users of a channel, grouped by privilege class.
 * 
 */
public class DialogUserList extends CriaActivityBase {

	private Button btnClose;

	private String channelName;

	private ListView listView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_userlist);

		// Requires a channelName extra; onBind uses it to find the channel.
		channelName = getIntent().getExtras().getString("channelName");

		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				cancelDialog();
			}
		});

	}

	@Override
	public void onBind() {
		try {
			Channel channel = serviceCria.cria.getChannel(channelName);
			channel.organizeUsers();
			ArrayList<PrivClass> privs = channel.privClasses;

			String[][] userList = new String[privs.size()][];
			for (int i = 0; i < userList.length; i++) {
				PrivClass pc = privs.get(i);
				ArrayList<User> users = pc.users;
				userList[i] = new String[users.size()];
				for (int j = 0; j < users.size(); j++) {
					User user = users.get(j);
					String name = user.name;
					String symbol = user.symbol;

					if (symbol != null && symbol.equals("")) {
						symbol = "\u003D"; // =
					}
					userList[i][j] = "" + symbol + name;
				}
			}

			listView = (ListView) findViewById(R.id.userList);
			SeparatedListAdapterOld adapter = new SeparatedListAdapterOld(this);
			for (int i = 0; i < userList.length; i++) {
				if (userList[i].length != 0) {
					adapter.addSection(
							privs.get(i).title,
							new ArrayAdapter<String>(this, R.layout.list_item,
									userList[i]));
				}
			}
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String userName = (String) listView.getItemAtPosition(position);
					// Drops the first character, which is the symbol prefix added above, so only
					// the name goes into the address: "=name" becomes "name".
					userName = userName.substring(1, userName.length());
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://" + userName + ".deviantart.com/"));
					startActivity(browserIntent);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			cancelDialog();
		}
	}

	private void cancelDialog() {
		finish();
	}
}
