/*
 * Runs the chat screen: each open channel is one page of a ViewPager, with a text box and button
 * that send to the channel on the current page. Every onStart binds ServiceCria; once connected,
 * onBind registers the activity with the service, builds the pager adapter from it, returns to the
 * channel saved at the last stop and subscribes to channel-list updates. Those updates and private
 * chat requests are posted to a Handler, so the pager and dialogs are changed on the main thread.
 * onStop saves the current channel name in the launch intent, unsubscribes, unbinds and clears
 * serviceCria, so service-dependent code must check for null.
 */
package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.ChannelFragmentAdapter;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.Util;
import net.eldador.llama.cria.android.util.interfaces.OnUpdateChannelList;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public final class ActivityNewChannelOld extends SherlockFragmentActivity
		implements OnUpdateChannelList {
	
	// Null until onServiceConnected delivers the bound instance, and set back to null in onStop
	// and onDestroy; most menu actions and sendText depend on it.
	protected ServiceCria serviceCria;
	private ViewPager pager;
	private ChannelFragmentAdapter pagerAdapter;
	public EditText txtSend;
	private ImageButton btnSend;
	private SharedPreferences prefs;
	// True between onResume and onPause (and from onCreate), read by callers through isVisible().
	private boolean isVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup action bar
		ActionBar ab = getSupportActionBar();
		ab.setTitle("dAmn");
		ab.setSubtitle("Chat");

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setIcon(R.drawable.icon_actionbar);

		isVisible = true;

		// Setup layout
		setContentView(R.layout.new_channel);

		// Load prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Text box
		txtSend = (EditText) findViewById(R.id.txtSend);
		// With the enterToSend preference set, the box below becomes single-line, so the Enter key
		// arrives as an editor action and not as a newline.
		txtSend.setImeOptions(EditorInfo.IME_ACTION_SEND);
		txtSend.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		// Set single line for HW keyboard?
		if (prefs.getBoolean("enterToSend", false)) {
			txtSend.setSingleLine(true);
		}

		// Listen for a HW enter or send
		txtSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A send action from the soft keyboard sends straight away; any other action sends
				// only when it came from the Enter key and enterToSend is on, and only then is the
				// action reported as handled.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendText();
				} else {
					boolean enterToSend = prefs.getBoolean(
							"enterToSend", false);
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							& enterToSend) {
						sendText();
						handled = true;
					}
				}
				return handled;
			}
		});

		// Button
		btnSend = (ImageButton) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ImageButton) v).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				sendText();
			}
		});
		btnSend.requestFocus();

		// Set the pager
		pager = (ViewPager) findViewById(R.id.pager);
		// Keeps up to five pages on each side of the current one alive, so switching between
		// nearby channels does not rebuild their fragments.
		pager.setOffscreenPageLimit(5);
	}

	// Create the options menu
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.channel_room, menu);
		return true;
	}

	// Handle menu options
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// Get the channel name
		String channelName = null;
		// The channel is looked up before the item is dispatched. If the page index is out of
		// range, the last channel is used instead; with an empty channel list any item, including
		// Up, stops at the toast. channelName stays null when the service is not bound.
		if (pager != null && serviceCria != null && serviceCria.channelNames != null) {
			int pageNum = pager.getCurrentItem();
			try {
				channelName = serviceCria.channelNames.get(pageNum);
			} catch (Exception ex) {
				if (serviceCria.channelNames.size() == 0) {
					Toast.makeText(this, "Error getting channel for action", Toast.LENGTH_SHORT).show();
					return retVal;
				}
				channelName = serviceCria.channelNames
						.get(serviceCria.channelNames.size() - 1);
			}
		}

		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
		} else if (item.getItemId() == R.id.menuJoin) {
			startActivity(new Intent(this, ActivityRoomList.class));
		} else if (item.getItemId() == R.id.menuPart) {
			// Ensure it's not the system channel, and that the service is bound
			if (channelName != null && !channelName.toUpperCase().equals("SYSTEM")) {
				serviceCria.cria.sendPartChannel(channelName);
				pagerAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.toastPartNonChannel, Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.menuUsers) {
			Bundle b = new Bundle();

			Intent intent = new Intent(this, DialogTabUsers.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			// The result comes back to onActivityResult under DIALOG_USERS.
			startActivityForResult(intent, DIALOG_USERS);
		} else if (item.getItemId() == R.id.menuClear) {
			if (serviceCria != null)
				serviceCria.clearBuffer(channelName);
		} else if (item.getItemId() == R.id.menuTitle) {
			Bundle b = new Bundle();

			Intent intent = new Intent(this, ActivityRoomTitle.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menuTopic) {
			Bundle b = new Bundle();

			Intent intent = new Intent(this, ActivityRoomTopic.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menuOptions) {
			Intent intent = new Intent(this, ActivityOptions.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menuContact) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "feedback@messenger.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT,
					"User Feedback - dAmnMessenger");
			// The service's user agent is used when bound; otherwise an equivalent block is built
			// here from the package version (left as "UNKNOWN" if the lookup fails) and the
			// device's build and system properties.
			if (serviceCria != null && serviceCria.getUserAgent() != null) {
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + "* * * [APP DATA] * * *"
								+ "\n" + serviceCria.getUserAgent() + "\n"
								+ "* * * [/APP DATA] * * *" + "\n\n");
			} else {
				String version = "UNKNOWN";
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					version = pinfo.versionName;
				} catch (Exception ex) {
				}
				intent.putExtra(Intent.EXTRA_TEXT, "\n\n"
						+ "* * * [APP DATA] * * *"
						+ "\ndAmnMessenger/"
						+ version
						+ " (Android "
						+ Build.VERSION.RELEASE
						+ "; "
						+ System.getProperty("os.arch")
						+ "; "
						+ System.getProperty("user.language")
						+ "; "
						+ Build.MODEL
						+ " by "
						+ Util.getManufacturer()
						+ " on "
						+ Build.BRAND
						+ "; dAmnMessenger-UNLICENSED)" + "\n"
						+ "* * * [/APP DATA] * * *" + "\n\n");
			}
			startActivity(Intent.createChooser(intent, "Send your feedback using:"));
		} else {
			Toast.makeText(this, R.string.toastUnimplemented, Toast.LENGTH_SHORT).show();
			// Falls back to the generic option handling
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	// Called when an activity returns
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles results by request code; any other code is ignored after the superclass call.
		int i = 0;
		String channelList;
		switch (requestCode) {

		// RoomList returns
		case DIALOG_JOIN:
			if (resultCode == Activity.RESULT_OK) {
				// parse result
				channelList = data.getStringExtra("JOIN_ROOM");

				// sanitize for multiple join flow
				channelList = channelList.replace(",", " ");
				// Commas become spaces, so "#a, @b" becomes "#a  @b" and splits into "#a", "" and
				// "@b"; the empty middle entry is skipped below.
				String[] channelNames = channelList.split(" ");

				// Handle each room
				for (i = 0; i < channelNames.length; i++) {
					String channelName = channelNames[i];

					// Ignore empty sets
					if (channelName.length() != 0) {
						// A leading '#' joins the room without the '#', a leading '@' opens a
						// private chat without the '@', and a bare name is joined as a room
						// unchanged.
						if (channelName.charAt(0) == '#') {
							serviceCria.cria.sendJoinChannel(channelName.substring(1,
									channelName.length()));
						} else if (channelName.charAt(0) == '@') {
							serviceCria.cria.sendJoinPChat(channelName.substring(1,
									channelName.length()));
						}  else {
							serviceCria.cria.sendJoinChannel(channelName);
						}
					}
				}
			}
			break;

		// Users returns
		case DIALOG_USERS:
			if (resultCode == Activity.RESULT_OK) {
				String text = "";

				// Hide users?
				if (data.getBooleanExtra(DialogTabUsers.HIDE, false)) {
					text = text + "<abbr title=\"";
				}

				// Parse the dialog items
				int num = data.getIntExtra(DialogTabUsers.TOTAL, -1);
				for (i = 0; i < num; i++) {
					String u = data.getStringExtra("TAB_USER_" + i);
					u = u.substring(1, u.length());
					text = text + u + ": ";
				}

				// Hide users?
				if (data.getBooleanExtra(DialogTabUsers.HIDE, false)) {
					text = text + "\"></abbr>";
				}

				// Add existing text
				text = text + txtSend.getText().toString();
				txtSend.setText(text);
				// Puts the cursor after the inserted prefix and the text that was already typed.
				txtSend.setSelection(txtSend.getText().toString().length());
			}
			break;
		}
	}

	// Sends the text entered in txtSend
	public final void sendText() {
		// Any failure, such as an unbound service or an empty channel list, is only logged; the
		// text box is then left as it was and nothing is sent.
		try {
			// Parse input
			String msg = txtSend.getText().toString();
			// Everything is escaped, then only >, < and & are restored. Typed tags like "<b>" pass
			// through as markup, while quotes and non-ASCII characters stay as entities, so "é" is
			// sent as "&eacute;".
			msg = StringEscapeUtils.escapeHtml4(msg);
			msg = msg.replace("&gt;", ">");
			msg = msg.replace("&lt;", "<");
			msg = msg.replace("&amp;", "&");

			// Check if something was typed
			if (!msg.equals("")) {
				// Get the channel name and type
				Channel c;
				String channelName = serviceCria.channelNames.get(pager
						.getCurrentItem());
				// The page name's first character picks the channel type: '#' is a room and '@' a
				// private chat, both sent without the prefix; any other name goes to a system
				// channel under its full name.
				if (channelName.charAt(0) == '#') {
					c = new Channel(channelName.substring(1, channelName
							.length()), ChannelType.ROOM);
				} else if (channelName.charAt(0) == '@') {
					c = new Channel(channelName.substring(1,
							channelName.length()), ChannelType.PCHAT);
				} else {
					c = new Channel(channelName, ChannelType.SYSTEM);
				}

				// Is this a command?
				if (msg.charAt(0) == '/') {
					// Add in the name and message colors if the msg is going to be an action
					if (msg.toLowerCase().startsWith("/me ")) {
						if (prefs.getBoolean("send_colors", false)) {
							// Only "/me" actions get colors; other commands go out as typed. Each
							// preference color is shown in hex and its first two digits (alpha)
							// dropped, so the default Color.BLACK, 0xFF000000, becomes "ff000000"
							// and then "000000", giving title "colors:000000:000000".
							msg = msg
									+ " <abbr title=\"colors:"
									+ Integer.toHexString(
											prefs.getInt("name_color",
													Color.BLACK)).substring(2,
											8).toUpperCase()
									+ ":"
									+ Integer.toHexString(
											prefs.getInt("msg_color",
													Color.BLACK)).substring(2,
											8).toUpperCase() + "\"></abbr>";
						}
					}
					// The command goes to the service without its leading '/', with the channel
					// derived above.
					serviceCria.cria.runCommand(msg.substring(1), c);
				} else {
					// Send the message
					if (prefs.getBoolean("send_colors", false)) {
						serviceCria.cria
								.sendMsg(
										msg
												+ " <abbr title=\"colors:"
												+ Integer.toHexString(
														prefs.getInt(
																"name_color",
																Color.BLACK))
														.substring(2, 8)
														.toUpperCase()
												+ ":"
												+ Integer
														.toHexString(
																prefs.getInt(
																		"msg_color",
																		Color.BLACK))
														.substring(2, 8)
														// cut off leading 'FF'
														.toUpperCase()
												+ "\"></abbr>", c);
					} else {
						serviceCria.cria.sendMsg(msg, c);
					}
				}

				// Reset the text
				txtSend.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns the currently viewed room
	public final String getCurrentChannelName() {
		// Requires a bound service and a current page index within the channel list; otherwise the
		// call throws.
		return serviceCria.channelNames.get(pager.getCurrentItem());
	}

	// Cleans up the receiver
	@Override
	public void onDestroy() {
		// Releases the listener and binding if onStop has not already done so.
		if (serviceCria != null) {
			serviceCria.removeChannelListListener(this);
			unbindService(serviceConnection);
			serviceCria = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		isVisible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		isVisible = true;
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		mountServiceCria();

		// Google analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			// Saves the channel on screen into the launch intent, which onBind reads after the
			// next bind to return to it. Any failure, such as a null service, leaves the previous
			// value in place.
			getIntent().putExtra("channelName",
					serviceCria.channelNames.get(pager.getCurrentItem()));
		} catch (Exception ex) {
		}

		// onBind registers both again on the next start. A screen that is only stopped stays
		// registered, so closeAll can still finish it.
		if (serviceCria != null) {
			serviceCria.removeChannelListListener(this);
			// Only a finishing activity is removed from the service's activity list.
			if (isFinishing())
				serviceCria.removeActivity(this);
		}
		try {
			// Wrapped in try because the connection may not be bound, for example when the service
			// never connected.
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		serviceCria = null;

		// Google analytics
		EasyTracker.getInstance().activityStop(this);
	}

	// Called from onServiceConnected, so serviceCria is already set here.
	public void onBind() {
		Log.i("Cria-chan", "onBind");

		// Add this activity to the service
		serviceCria.addActivity(this);

		// Setup register and setup pager
		try {
			FragmentManager fm = getSupportFragmentManager();
			// A new adapter is built on each bind because onStop drops the service it was built
			// from.
			pagerAdapter = new ChannelFragmentAdapter(fm, serviceCria);
			try {
				pager.setAdapter(pagerAdapter);
			} catch (Exception e) {
				// If attaching the adapter fails, the fragment back stack is popped until empty
				// and the attach is tried once more; a second failure finishes the activity.
				while (fm.popBackStackImmediate()) {
				}
				try {
					pager.setAdapter(pagerAdapter);
				} catch (Exception er) {
					er.printStackTrace();
					finish();
				}
			}

			// Set current page to the previous channel
			String channelName = getIntent().getStringExtra(
					"channelName");
			// The saved name is turned into a page index by the adapter. The listener is added
			// only after the adapter exists, which onUpdateChannelList relies on.
			int pos = pagerAdapter.getItemPosition(channelName);
			pager.setCurrentItem(pos);
			serviceCria.addChannelListListener(this);

			Log.i("Cria", channelName + " " + pos + " "
					+ pager.getCurrentItem());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when the pager setup above failed.
		loadAds();
	}

	// Handle service connection events
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder is cast to the service's LocalBinder, which holds the instance.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the service's binder to get the ServiceCria instance
			ServiceCria.LocalBinder b = (ServiceCria.LocalBinder) service;
			serviceCria = b.getService();
			// Finish binding using the cast service
			onBind();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	public final void close() {
		finish();
	};

	private final void mountServiceCria() {
		// Bind ServiceCria
		Intent i = new Intent(this, ServiceCria.class);
		// BIND_AUTO_CREATE starts the service if it is not already running, so a connection can
		// follow even on a cold start.
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	
	
	
	
	
	// Needs a bound service. Ads load only for the free build and only if the layout has the
	// banner view; the emulator is registered as a test device.
	protected final void loadAds() {
		// Load ads for the free version
	
			if (serviceCria.isFree()) {
				AdView adView = (AdView) this.findViewById(R.id.adBanner);
				if (adView != null) {
					// Request for Ads
					AdRequest adRequest = new AdRequest.Builder()
					// Add a test device to show Test Ads
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.build();
					// Load ads into Banner Views
					adView.loadAd(adRequest);
				}
			}
	}

	public final boolean isVisible() {
		return isVisible;
	}

	// Message codes for the handler below; DIALOG_JOIN and DIALOG_USERS are activity request
	// codes, a separate set of values.
	private final int HANDLER_UPDATE_RESET = 1;
	private final int HANDLER_UPDATE_ADD = 2;
	private final int HANDLER_UPDATE_REMOVE = 3;
	private final int HANDLER_DIALOG_CLINK = 4;
	private final int DIALOG_JOIN = 1;
	private final int DIALOG_USERS = 2;

	// Created with the activity on the main thread, so each message below runs there and may touch
	// views.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_UPDATE_RESET) {
				pagerAdapter.reloadScreens();
			} else if (msg.what == HANDLER_UPDATE_ADD) {
				// Reload the screens
				pagerAdapter.reloadScreens();

				// Switch to the new screen
				pager.setCurrentItem(msg.arg1);
			} else if (msg.what == HANDLER_UPDATE_REMOVE) {
				pagerAdapter.reloadScreens();
				// After a removal the page index is kept within range: position 0 stays at 0, and
				// a position past the end moves to the last page, so with three pages left a
				// removed position 3 selects page 2.
				if (msg.arg1 == 0) {
					pager.setCurrentItem(0);
				} else if (msg.arg1 >= pagerAdapter.getCount()) {
					pager.setCurrentItem(pagerAdapter.getCount() - 1);
				} else {
					pager.setCurrentItem(msg.arg1);
				}
			} else if (msg.what == HANDLER_DIALOG_CLINK) {
				final CharSequence user = msg.getData().getCharSequence("user");

				// The request must be answered: the dialog cannot be cancelled, Accept opens a
				// private chat with the user, and Reject sends the rejection.
				AlertDialog clinkDialog = new AlertDialog.Builder(ActivityNewChannelOld.this)
						.create();
				clinkDialog.setTitle("Private Chat Request");
				clinkDialog.setMessage("Private chat request from " + user
						+ ".");
				clinkDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								serviceCria.cria.sendJoinPChat(user
										.toString());
							}
						});
				clinkDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reject",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The rejection is sent as a non-parsed message (npmsg) on the datashare
								// channel, with the requesting user appended.
								serviceCria.cria.sendNPMsg("CDS:LINK:REJECT:"
										+ user, Channel.DATASHARE);
							}
						});
				clinkDialog.setCancelable(false);
				clinkDialog.show();
			}
		}
	};

	@Override
	public final void onUpdateChannelList(
			OnUpdateChannelList.ChannelListUpdateType updateType, int pos) {
		// Updates that arrive before onBind has built the adapter are dropped; the adapter built
		// later reads the current list from the service.
		if (pagerAdapter != null) {
			if (updateType == OnUpdateChannelList.ChannelListUpdateType.ADD) {
				Message msg = new Message();
				msg.what = HANDLER_UPDATE_ADD;
				msg.arg1 = pos;
				handler.sendMessage(msg);
			} else if (updateType == OnUpdateChannelList.ChannelListUpdateType.REMOVE) {
				Message msg = new Message();
				msg.what = HANDLER_UPDATE_REMOVE;
				msg.arg1 = pos;
				handler.sendMessage(msg);
			} else if (updateType == OnUpdateChannelList.ChannelListUpdateType.RESET) {
				handler.sendEmptyMessage(HANDLER_UPDATE_RESET);
			}
		}
	}

	// Posts to the handler so that the dialog is built on the main thread whatever thread calls
	// this.
	public final void showCLinkDialog(String user) {
		Message msg = new Message();
		msg.what = HANDLER_DIALOG_CLINK;
		Bundle b = new Bundle();
		b.putCharSequence("user", user);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
