/*
 * Binds to the chat service, then fills a sectioned list of a channel's users, one section per
 * privilege class, where each row can be toggled on or off. The toggles live in a boolean array
 * indexed by each user's position in userList flattened class by class, and returnTabs walks that
 * same order to build the result. Tapping a row flips its flag and keeps the Tab button's enabled
 * state and label in step with the number of picked users. A long press opens that user's card.
 * Tab returns the picked entries as an activity result, while Cancel or a setup failure just
 * closes the dialog.
 */
package net.eldador.llama.cria.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.PrivClass;
import com.telvania.dAmn.util.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.SeparatedListAdapterOld;
import net.eldador.llama.cria.android.service.ServiceCria;

/**
 * Lets the user pick users of a channel and returns the picked ones as tabs.
 * 
 */
public final class DialogTabUsers extends Activity {

	/**
	 * Intent response identifier for total tabs returned.
	 */
	public static final String TOTAL = "TAB_USERS_NUM";
	/**
	 * Intent response identifier for a hide response.
	 */
	public static final String HIDE = "TAB_USERS_HIDE";

	/**
	 * Reference to channel service.
	 */
	protected ServiceCria serviceCria;

	/**
	 * Binding is asynchronous, so onBind runs only after the service connects. mBound is set once
	 * the bind is requested and tells onStop whether there is a connection to unbind, whether or
	 * not it has connected yet.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			ServiceCria.LocalBinder binder = (ServiceCria.LocalBinder) service;
			serviceCria = binder.getService();
			// Runs only after serviceCria is assigned, since onBind reads the channel through it.
			onBind();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceCria = null;
			mBound = false;
		}
	};

	private String channelName;
	private boolean mBound;
	private ListView mListView;
	private Button btnTab;
	private Button btnCancel;
	private Channel channel;
	/**
	 * One flag per listed user, by flat position: with classes of 2 and 3 users, the second user
	 * of the second class is index 3.
	 */
	private boolean[] checks;
	/**
	 * Count of true flags in checks, which decides whether Tab is enabled and which label it
	 * shows.
	 */
	private int numChecks;
	private ArrayList<PrivClass> privs;
	/**
	 * Display strings per privilege class, each a symbol followed by a name, in the same order as
	 * privs.
	 */
	private String[][] userList;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tabusers);

		// Requires a channelName extra; onBind looks the channel up by this name.
		channelName = getIntent().getExtras().getString(
				"channelName");
		mBound = false;
		mountServiceCria();
	}

	/**
	 * Called when service binds.
	 */
	protected final void onBind() {
		try {
			btnTab = (Button) findViewById(R.id.btnTab);
			// Stays disabled until at least one user is picked.
			btnTab.setEnabled(false);
			btnTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing false puts HIDE as false in the result.
					returnTabs(false);
					
				}
			});
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDialog();
				}
			});

			channel = serviceCria.cria.getChannel(channelName);
			channel.organizeUsers();
			privs = channel.privClasses;
			// Sized from the channel's whole user list while the indexes come from the per-class
			// lists, so the two totals must match.
			checks = new boolean[channel.users.size()];
			userList = new String[privs.size()][];
			for (int i = 0; i < userList.length; i++) {
				PrivClass pc = privs.get(i);
				ArrayList<User> users = pc.users;
				userList[i] = new String[users.size()];
				for (int j = 0; j < users.size(); j++) {
					User user = users.get(j);
					String name = user.name;
					String symbol = user.symbol;

					// An empty symbol is shown as '=' so the entry still starts with a symbol.
					if (symbol != null && symbol.equals("")) {
						symbol = "\u003D"; // =
					}
					userList[i][j] = "" + symbol + name;
				}
			}

			String[] from = new String[] { "txt" };
			int[] to = new int[] { R.id.list_item_text };
			mListView = (ListView) findViewById(R.id.userList);
			SeparatedListAdapterOld adapter = new SeparatedListAdapterOld(this);
			for (int i = 0; i < userList.length; i++) {
				// Classes with no users get no section.
				if (userList[i].length != 0) {
					List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < userList[i].length; j++) {
						// SimpleAdapter binds the txt key to list_item_text in list_item_checkbox.
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("txt", userList[i][j]);
						aList.add(hm);
					}
					SimpleAdapter sAdapter = new SimpleAdapter(this, aList,
							R.layout.list_item_checkbox, from, to);
					adapter.addSection(privs.get(i).title, sAdapter);
				}
			}
			mListView.setAdapter(adapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ViewGroup vg = (ViewGroup) view;
							TextView tv = (TextView) vg.getChildAt(0);
							String name = (String) tv.getText();
							// Maps the row to its flat index by matching its text against userList
							// in the same order as checks; if no entry matches, index stays -1 and
							// the tap is ignored.
							int index = -1;
							int count = 0;
							for (int i = 0; i < userList.length; i++) {
								for (int j = 0; j < userList[i].length; j++) {
									if (userList[i][j].equals(name)) {
										index = count;
										break;
									}
									count++;

								}
							}
							if (index == -1) {
								return;
							}
							checks[index] = !checks[index];
							// Reads the checkbox from child 1 of the row, next to the text at
							// child 0.
							CheckBox checkbox = (CheckBox) vg.getChildAt(1);
							checkbox.setChecked(checks[index]);
							if (checks[index]) {
								numChecks++;
							} else {
								numChecks--;
							}

							if (numChecks > 0) {
								btnTab.setEnabled(true);
								// One pick shows "Tab User", two or more show "Tab Users".
								if (numChecks == 1) {
									btnTab.setText("Tab User");
								} else {
									btnTab.setText("Tab Users");
								}
							} else {
								btnTab.setEnabled(false);
							}
						}
					});
			mListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								Intent intent = new Intent(DialogTabUsers.this,
										ActivityUserCard.class);
								// If the item at position is not a map, the cast throws. Returning
								// false then leaves the long press unconsumed.
								String userName = ((HashMap<String, String>) mListView
										.getAdapter().getItem(position)).get("txt");
								// The name passed to the card is the row's text, symbol prefix
								// included.
								intent.putExtra(ActivityUserCard.EXTRA_USERNAME,
										userName);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
							return true;
						}
					});

		} catch (Exception e) {
			// Any failure while building the list shows a short toast and closes the dialog.
			e.printStackTrace();
			Toast.makeText(this, "Error loading dialog.", Toast.LENGTH_SHORT)
					.show();
			cancelDialog();
		}
	}

	/**
	 * Stores each picked entry as TAB_USER_0, TAB_USER_1 and so on, plus the count as TOTAL. With
	 * flags set at indexes 1 and 4, those two entries become TAB_USER_0 and TAB_USER_1, and TOTAL
	 * is 2.
	 */
	private final void returnTabs(boolean all) {
		Intent resultIntent = new Intent(this, DialogTabUsers.class);
		if (all) {
			resultIntent.putExtra(DialogTabUsers.HIDE, true);
		} else {
			resultIntent.putExtra(DialogTabUsers.HIDE, false);
		}
		int index = 0;
		int curCheck = 0;
		for (int i = 0; i < userList.length; i++) {
			for (int j = 0; j < userList[i].length; j++) {
				if (checks[index]) {
					resultIntent.putExtra("TAB_USER_" + curCheck,
							userList[i][j]);
					curCheck++;
				}
				index++;
			}
		}
		resultIntent.putExtra(DialogTabUsers.TOTAL, curCheck);
		// The result is set before finish so the caller receives these extras.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();

	}

	/**
	 * Exits dialog.
	 */
	private final void cancelDialog() {
		finish();
	}

	private final void mountServiceCria() {
		Intent serviceIntent = new Intent(this, ServiceCria.class);
		// mBound takes bindService's return value, so onStop unbinds only if the bind request
		// succeeded.
		mBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * unBind from the service
	 */
	@Override
	public final void onStop() {
		super.onStop();

		// Unbinds only if the bind was requested and not yet undone.
		if (mBound) {
			unbindService(serviceConnection);
		}
		mBound = false;
	}
}
