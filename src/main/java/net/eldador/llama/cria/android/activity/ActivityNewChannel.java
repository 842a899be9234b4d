/*
 * Runs the main chat screen: a pager with one page per joined channel, a side drawer listing the
 * same channels, and a text box whose input is sent to the current channel through the bound chat
 * service. onStart binds the service. Once it connects, onBind registers the screen with the
 * service, builds the page adapter, restores the page named in the intent's channelName extra and
 * subscribes to channel list changes. Those change callbacks become Handler messages, so pages and
 * drawer are rebuilt on the handler's thread. Most actions read the service's channelNames list at
 * the pager's current index, so page order and that list must stay aligned.
 */
package net.eldador.llama.cria.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.adapter.ChannelDrawerAdapter;
import net.eldador.llama.cria.android.adapter.ChannelFragmentAdapter;
import net.eldador.llama.cria.android.service.ServiceCria;
import net.eldador.llama.cria.android.util.Util;
import net.eldador.llama.cria.android.util.interfaces.OnUpdateChannelList;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public final class ActivityNewChannel extends SherlockFragmentActivity
		implements OnUpdateChannelList {

	// Message.what codes posted to handler: the three list updates come from onUpdateChannelList,
	// the last one from showCLinkDialog.
	private final int HANDLER_UPDATE_RESET = 1;
	private final int HANDLER_UPDATE_ADD = 2;
	private final int HANDLER_UPDATE_REMOVE = 3;
	private final int HANDLER_DIALOG_CLINK = 4;

	// Request codes compared in onActivityResult; DIALOG_USERS is the one passed when the user
	// list is started for a result.
	private final int DIALOG_JOIN = 1;
	private final int DIALOG_USERS = 2;

	// Set in onServiceConnected and set back to null in onStop and onDestroy. Code reached before
	// binding or after stopping sees null here, and only some methods check for it before use.
	protected ServiceCria serviceCria;

	private SharedPreferences prefs;

	private ViewPager pager;

	private ChannelFragmentAdapter pagerAdapter;

	public EditText txtSend;
	private ImageButton btnSend;

	// Google AdMob
	private AdView adView;

	// True between onResume and onPause; read through isVisible().
	private boolean isVisible;

	private DrawerLayout mDrawerLayout;
	private ChannelDrawerAdapter drawerAdapter;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar acbar = this.getSupportActionBar();
		acbar.setTitle("dAmn");
		acbar.setSubtitle(null);
		acbar.setDisplayHomeAsUpEnabled(true);
		acbar.setIcon(R.drawable.icon_actionbar);
		this.isVisible = true;
		// The layout must be set before the findViewById calls below, which look up views in it.
		this.setContentView(R.layout.new_channel);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.txtSend = (EditText) this.findViewById(R.id.txtSend);
		this.txtSend.setImeOptions(EditorInfo.IME_ACTION_SEND);
		this.txtSend.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		// With enterToSend on, the box becomes single line, so Enter produces an editor action
		// instead of a new line.
		if (this.prefs.getBoolean("enterToSend", false)) {
			this.txtSend.setSingleLine(true);
		}

		// Sends on the keyboard's Send action, or on Enter when enterToSend is on. Returns true,
		// consuming the event, only in the Enter case; errors are printed and the event reported
		// as not handled.
		this.txtSend.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId,
					final KeyEvent event) {
				boolean ret = false;
				try {
					// Reloads the preferences if the field is empty before enterToSend is read
					// below.
					if (ActivityNewChannel.this.prefs == null) {
						ActivityNewChannel.this.prefs = PreferenceManager
								.getDefaultSharedPreferences(ActivityNewChannel.this);
					}
					// press stays false when there is no key event, as for soft keyboard actions,
					// so only a real Enter key can reach the second branch.
					boolean press = false;
					if (event != null) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							press = true;
						} else {
							press = false;
						}
					}
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						ActivityNewChannel.this.sendText();
					} else if (ActivityNewChannel.this.prefs.getBoolean(
							"enterToSend", false) & press) {
						ActivityNewChannel.this.sendText();
						ret = true;
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				return ret;
			}
		});

		this.btnSend = (ImageButton) this.findViewById(R.id.btnSend);
		this.btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				((ImageButton) v)
						.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				ActivityNewChannel.this.sendText();
			}
		});
		this.btnSend.requestFocus();

		// Google AdMob
		this.adView = (AdView) this.findViewById(R.id.adBanner);

		// ViewPager
		this.pager = (ViewPager) this.findViewById(R.id.pager);
		// Keeps up to five pages on each side of the current one alive, so moving among that many
		// channels does not rebuild their fragments.
		this.pager.setOffscreenPageLimit(5);

		this.mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
		// Ties the home button to the drawer. Opening and closing change the action bar title and
		// invalidate the menu, so onPrepareOptionsMenu hides or shows the channel items.
		this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout,
				R.drawable.ic_navigation_drawer, R.string.drawerOpen,
				R.string.drawerClose) {
			@Override
			public void onDrawerClosed(final View view) {
				getSupportActionBar().setTitle("dAmn");
				getSupportActionBar().setSubtitle(null);
				supportInvalidateOptionsMenu();
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(final View drawerView) {
				getSupportActionBar().setTitle("dAmnMessenger");
				getSupportActionBar().setSubtitle(null);
				supportInvalidateOptionsMenu();
				super.onDrawerOpened(drawerView);
			}
		};
		this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
		acbar.setDisplayHomeAsUpEnabled(true);
		acbar.setHomeButtonEnabled(true);

		this.mDrawerList = (ListView) findViewById(R.id.left_drawer);
		this.drawerAdapter = new ChannelDrawerAdapter(this);
		this.mDrawerList.setAdapter(this.drawerAdapter);
		this.mDrawerList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// The drawer row is one more than the pager index: row 1 opens page 0.
				ActivityNewChannel.this.pager.setCurrentItem(position - 1);
				ActivityNewChannel.this.mDrawerLayout
						.closeDrawer(ActivityNewChannel.this.mDrawerList);
				ActivityNewChannel.this.supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's open or closed state, which is only settled
		// once onCreate and state restore have run.
		this.mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Channel actions are hidden while the drawer is open. Each findItem sits in its own try,
		// so one item missing from the menu, where findItem gives null, does not stop the others.
		final boolean drawerOpen = this.mDrawerLayout
				.isDrawerOpen(this.mDrawerList);
		try {
			menu.findItem(R.id.menuUsers).setVisible(!drawerOpen);
		} catch (final Exception e) {
		}
		try {
			menu.findItem(R.id.menuPart).setVisible(!drawerOpen);
		} catch (final Exception e) {
		}
		try {
			menu.findItem(R.id.menuTitle).setVisible(!drawerOpen);
		} catch (final Exception e) {
		}
		try {
			menu.findItem(R.id.menuTopic).setVisible(!drawerOpen);
		} catch (final Exception e) {
		}
		try {
			menu.findItem(R.id.menuClear).setVisible(!drawerOpen);
		} catch (final Exception e) {
		}

		// Every title, hidden or not, gets a black foreground span.
		final int numItems = menu.size();
		for (int i = 0; i < numItems; i++) {
			final MenuItem item = menu.getItem(i);
			final SpannableString s = new SpannableString(item.getTitle());
			s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
			item.setTitle(s);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// ret defaults to true, so handled items report the event as consumed; only the fallback
		// branch asks the superclass.
		boolean ret = true;
		boolean up = false;

		String channelName = null;

		// Resolves the channel for the current page. A page index past the end of channelNames
		// falls back to the last name: with 3 names and page 5 this gives index 2. An empty list
		// shows a toast and ends here. With no pager or service, channelName stays null.
		if (this.pager != null && this.serviceCria != null
				&& this.serviceCria.channelNames != null) {
			final int position = this.pager.getCurrentItem();
			try {
				channelName = this.serviceCria.channelNames.get(position);
			} catch (final Exception ex) {
				if (this.serviceCria.channelNames.size() == 0) {
					Toast.makeText(this, "Error getting channel for action", Toast.LENGTH_SHORT)
							.show();
					return ret;
				} else {
					channelName = this.serviceCria.channelNames
							.get(this.serviceCria.channelNames.size() - 1);
				}
			}
		}

		// Home toggles the drawer instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			if (this.mDrawerLayout.isDrawerOpen(this.mDrawerList)) {
				this.mDrawerLayout.closeDrawer(this.mDrawerList);
			} else {
				this.mDrawerLayout.openDrawer(this.mDrawerList);
			}
			up = true;
		} else if (item.getItemId() == R.id.menuSaveChannels) {
			if (this.serviceCria != null) {
				this.serviceCria.saveChannelList();
				Toast.makeText(this, "The autojoin list has been updated!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.menuDevMsg) {
			this.startActivity(new Intent(this, ActivityDevMsg.class));
		} else if (item.getItemId() == R.id.menuLogout) {
			// logout starts the disconnect and clears credentials; finish then leads to onStop,
			// which unbinds.
			this.logout();
			this.finish();
		} else if (item.getItemId() == R.id.menuJoin) {
			this.startActivity(new Intent(this, ActivityRoomList.class));
		} else if (item.getItemId() == R.id.menuPart) {
			// The SYSTEM tab cannot be parted, whatever its case, nor any tab while unbound.
			if (channelName != null && !channelName.toUpperCase().equals("SYSTEM")) {
				this.serviceCria.cria.sendPartChannel(channelName);
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActivityNewChannel.this.pagerAdapter.reloadScreens();
					}
				});
			} else {
				Toast.makeText(this, R.string.toastPartNonChannel, Toast.LENGTH_SHORT).show();
			}
		} else if (item.getItemId() == R.id.menuUsers) {
			// Each channel screen gets the resolved name in the channelName extra; the user list
			// is started for a result that onActivityResult handles.
			final Bundle b = new Bundle();
			final Intent intent = new Intent(this, DialogTabUsers.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			this.startActivityForResult(intent, this.DIALOG_USERS);
		} else if (item.getItemId() == R.id.menuClear) {
			if (this.serviceCria != null)
				this.serviceCria.clearBuffer(channelName);
		} else if (item.getItemId() == R.id.menuTitle) {
			final Bundle b = new Bundle();
			final Intent intent = new Intent(this, ActivityRoomTitle.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			this.startActivity(intent);
		} else if (item.getItemId() == R.id.menuTopic) {
			final Bundle b = new Bundle();
			final Intent intent = new Intent(this, ActivityRoomTopic.class);
			b.putString("channelName", channelName);
			intent.putExtras(b);
			this.startActivity(intent);

		} else if (item.getItemId() == R.id.menuOptions) {
			final Intent intent = new Intent(this, ActivityOptions.class);
			this.startActivity(intent);
		} else if (item.getItemId() == R.id.menuContact) {
			// The feedback mail carries the service's user agent when bound. Otherwise it carries
			// a line built here from the package version and device properties, with the version
			// left as UNKNOWN if the package lookup throws.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "feedback@mail.example" });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"User Feedback - dAmnMessenger");
			if (this.serviceCria != null && this.serviceCria.getUserAgent() != null)
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						"\n\n"
								+ "* * * [APP DATA] * * *\n"
								+ this.serviceCria.getUserAgent()
								+ "\n* * * [/APP DATA] * * *\n\n");
			else {
				String ver = "UNKNOWN";
				try {
					final PackageInfo pinfo = this.getPackageManager()
							.getPackageInfo(this.getPackageName(), 0);
					ver = pinfo.versionName;
				} catch (final Exception e) {
				}
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"
						+ "* * * [APP DATA] * * *\n" + "dAmnMessenger/" + ver
						+ " (Android " + android.os.Build.VERSION.RELEASE
						+ "; " + System.getProperty("os.arch") + "; "
						+ System.getProperty("user.language") + "; "
						+ android.os.Build.MODEL + " by "
						+ Util.getManufacturer() + " on "
						+ android.os.Build.BRAND + "; "
						+ "dAmnMessenger-UNLICENSED)\n"
						+ "* * * [/APP DATA] * * *\n\n");
			}
			this.startActivity(Intent.createChooser(intent,
					"Send your feedback using:"));
		} else {
			// Any other item shows a toast and is passed to the superclass, whose answer is
			// returned.
			Toast.makeText(this, R.string.toastUnimplemented, Toast.LENGTH_SHORT)
					.show();
			ret = super.onOptionsItemSelected(item);
		}

		// Home always reports true; other items report ret.
		return up ? up : ret;
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// JOIN_ROOM holds names separated by commas and/or spaces. Commas become spaces and empty
		// tokens are skipped. A leading # joins a room, a leading @ a private chat, and a bare
		// name a room. Example: "#a, @b c" splits into "#a", "", "@b", "c" and joins room a,
		// private chat b and room c.
		case DIALOG_JOIN:
			if (resultCode == RESULT_OK) {
				String join = data.getStringExtra("JOIN_ROOM");
				join = join.replace(",", " ");
				final String[] parse = join.split(" ");
				for (int i = 0; i < parse.length; i++) {
					join = parse[i];
					if (join.length() != 0) {
						if (join.charAt(0) == '#') {
							this.serviceCria.cria.sendJoinChannel(join
									.substring(1, join.length()));
						} else if (join.charAt(0) == '@') {
							this.serviceCria.cria.sendJoinPChat(join
									.substring(1, join.length()));
						} else {
							this.serviceCria.cria.sendJoinChannel(join);
						}
					}
				}
			}
			break;
		case DIALOG_USERS:
			// Builds a prefix from the chosen users and puts it before the existing text. Each
			// TAB_USER_i value loses its first character, so "+u1" and "+u2" give "u1: u2: ". With
			// HIDE set, that prefix is wrapped as the title of an empty abbr tag. A missing TOTAL
			// of -1 adds no names.
			if (resultCode == RESULT_OK) {
				String tab = "";

				final boolean abbr = data.getBooleanExtra(DialogTabUsers.HIDE,
						false);
				if (abbr) {
					tab += "<abbr title=\"";
				}

				final int total = data.getIntExtra(DialogTabUsers.TOTAL, -1);
				for (int i = 0; i < total; i++) {
					String user = data.getStringExtra("TAB_USER_" + i);
					user = user.substring(1, user.length());
					tab += user + ": ";
				}

				if (abbr) {
					tab += "\"></abbr>";
				}

				this.txtSend.setText(tab + this.txtSend.getText().toString());
				// The cursor moves to the end, so typing continues after the existing text.
				this.txtSend.setSelection(this.txtSend.getText().toString()
						.length());
			}
			break;
		}
	}

	// Sends the box's text to the current page's channel. Text starting with / goes to runCommand
	// without the slash; other text goes to sendMsg. Empty text sends nothing and leaves the box
	// as is. The box is cleared only after a send call returns; any exception is printed and the
	// text kept.
	public final void sendText() {
		try {
			String msgNP = StringEscapeUtils.escapeHtml4(this.txtSend
					.getText().toString());
			// Only <, > and & are turned back into raw characters, so other characters stay
			// entity-escaped. &amp; is restored last, so text typed literally as "&gt;" is sent as
			// "&gt;" and not ">".
			msgNP = msgNP.replace("&gt;", ">").replace("&lt;", "<")
					.replace("&amp;", "&");
			if (!msgNP.equals("")) {
				final String roomName = this.serviceCria.channelNames
						.get(this.pager.getCurrentItem());
				Channel channel;
				// The list name's first character picks the type: # for a room, @ for a private
				// chat. Anything else is the system tab, passed with its full name.
				if (roomName.charAt(0) == '#') {
					channel = new Channel(roomName.substring(1,
							roomName.length()), ChannelType.ROOM);
				} else if (roomName.charAt(0) == '@') {
					channel = new Channel(roomName.substring(1,
							roomName.length()), ChannelType.PCHAT);
				} else {
					channel = new Channel(roomName, ChannelType.SYSTEM);
				}
				if (msgNP.charAt(0) == '/') {
					// Only /me commands get the colour tag; other commands go out unchanged.
					if (msgNP.toLowerCase().startsWith("/me ")) {
						if (this.prefs.getBoolean("send_colors", false)) {
							// Colours come from stored ARGB ints. toHexString gives eight digits
							// for an opaque colour, and substring(2, 8) drops the alpha pair:
							// black 0xFF000000 gives "ff000000" and then "000000".
							msgNP += " <abbr title=\"colors:"
									+ Integer
											.toHexString(
													this.prefs.getInt(
															"name_color",
															Color.BLACK))
											.substring(2, 8).toUpperCase()
									+ ":"
									+ Integer
											.toHexString(
													this.prefs.getInt(
															"msg_color",
															Color.BLACK))
											.substring(2, 8).toUpperCase()
									+ "\"></abbr>";
						}
					}
					this.serviceCria.cria.runCommand(msgNP.substring(1), channel);
				} else {
					if (this.prefs.getBoolean("send_colors", false)) {
						msgNP += " <abbr title=\"colors:"
								+ Integer
										.toHexString(
												this.prefs.getInt("name_color",
														Color.BLACK))
										.substring(2, 8).toUpperCase()
								+ ":"
								+ Integer
										.toHexString(
												this.prefs.getInt("msg_color",
														Color.BLACK))
										.substring(2, 8).toUpperCase()
								+ "\"></abbr>";
					}
					this.serviceCria.cria.sendMsg(msgNP, channel);
				}
				this.txtSend.setText("");
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	// Same index lookup as sendText; it throws when unbound or when the page index is past the
	// list.
	public final String getCurrentChannelName() {
		return this.serviceCria.channelNames.get(this.pager.getCurrentItem());
	}

	@Override
	public final void onBackPressed() {
		try {
			// Back closes an open drawer first; only with the drawer closed does the screen go
			// back.
			if (!this.mDrawerLayout.isDrawerOpen(this.mDrawerList))
				super.onBackPressed();
			else
				this.mDrawerLayout.closeDrawer(this.mDrawerList);
		} catch (final Exception e) {
			e.printStackTrace();
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// Unbinds here only if onStop has not already done so, since onStop clears serviceCria.
		if (this.serviceCria != null) {
			this.serviceCria.removeChannelListListener(this);
			this.unbindService(this.serviceConnection);
			this.serviceCria = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The ad view pauses with the screen and resumes in onResume.
		this.isVisible = false;
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		this.isVisible = true;
		if (this.adView != null) {
			this.adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding is asynchronous; onBind runs later from onServiceConnected.
		this.mountServiceCria();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Stores the current channel in this intent so the next onBind can reselect its page;
			// this fails quietly when unbound.
			this.getIntent().putExtra(
					"channelName",
					this.serviceCria.channelNames.get(this.pager
							.getCurrentItem()));
		} catch (final Exception ex) {
		}
		// onBind registers both again on the next start. A screen that is only stopped stays
		// registered, so closeAll can still finish it.
		if (this.serviceCria != null) {
			this.serviceCria.removeChannelListListener(this);
			// Only a finishing screen is removed from the service's activity list.
			if (this.isFinishing())
				this.serviceCria.removeActivity(this);
		}
		try {
			// An exception here, for instance when no binding exists, is ignored.
			this.unbindService(this.serviceConnection);
		} catch (final Exception e) {
		}
		this.serviceCria = null;
		EasyTracker.getInstance().activityStop(this);
	}

	// Runs after the service connects. It registers this activity, asks the service for the server
	// room list and fills the drawer. It then builds the pager on the UI thread and loads ads.
	public void onBind() {
		Log.i("Cria-chan", "onBind");
		this.serviceCria.addActivity(this);
		this.serviceCria.grabServerRooms();
		this.updateDrawer();
		try {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final FragmentManager fm = getSupportFragmentManager();
					ActivityNewChannel.this.pagerAdapter = new ChannelFragmentAdapter(
							fm, ActivityNewChannel.this.serviceCria);
					try {
						ActivityNewChannel.this.pager
								.setAdapter(ActivityNewChannel.this.pagerAdapter);
					} catch (final Exception e) {
						// If setting the adapter throws, the whole fragment back stack is popped
						// and the adapter set once more; a second failure finishes the screen.
						while (fm.popBackStackImmediate())
							;
						try {
							ActivityNewChannel.this.pager
									.setAdapter(ActivityNewChannel.this.pagerAdapter);
						} catch (final Exception er) {
							er.printStackTrace();
							ActivityNewChannel.this.finish();
						}
					}

					// channelName, saved by onStop or set by whoever started the screen, picks the
					// first page shown.
					final String channel = ActivityNewChannel.this.getIntent()
							.getStringExtra("channelName");

					final int num = ActivityNewChannel.this.pagerAdapter
							.getItemPosition(channel);
					ActivityNewChannel.this.pager.setCurrentItem(num);

					// The listener is added only after pagerAdapter is set, so update messages
					// find an adapter.
					ActivityNewChannel.this.serviceCria
							.addChannelListListener(ActivityNewChannel.this);
					Log.i("Cria", channel + " " + num + " "
							+ ActivityNewChannel.this.pager.getCurrentItem());
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
		this.loadAds();
	}

	public final void close() {
		this.finish();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			final ServiceCria.LocalBinder binder = (ServiceCria.LocalBinder) service;
			ActivityNewChannel.this.serviceCria = binder.getService();
			ActivityNewChannel.this.onBind();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
	};

	// Binds to ServiceCria
	private void mountServiceCria() {
		Intent service = new Intent(this, ServiceCria.class);
		this.bindService(service, this.serviceConnection,
				BIND_AUTO_CREATE);
	}

	protected final void loadAds() {
		try {
			// Ads show only when the service reports the free version; the request marks the
			// emulator as a test device.
			if (this.adView != null && this.serviceCria.isFree()) {
				this.adView.setVisibility(View.VISIBLE);
				final AdRequest request = new AdRequest.Builder().addTestDevice(
						AdRequest.DEVICE_ID_EMULATOR).build();
				this.adView.loadAd(request);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean isVisible() {
		return this.isVisible;
	}

	@Override
	public final void onUpdateChannelList(
			final ChannelListUpdateType updateType, final int position) {
		// Callbacks that arrive before onBind has built the adapter are dropped. The rest become
		// handler messages, so the pager and drawer change on the handler's thread; ADD and REMOVE
		// carry the position in arg1.
		if (this.pagerAdapter != null) {
			if (updateType == ChannelListUpdateType.ADD) {
				final Message msg = new Message();
				msg.what = this.HANDLER_UPDATE_ADD;
				msg.arg1 = position;
				this.handler.sendMessage(msg);
			} else if (updateType == ChannelListUpdateType.REMOVE) {
				final Message msg = new Message();
				msg.what = this.HANDLER_UPDATE_REMOVE;
				msg.arg1 = position;
				this.handler.sendMessage(msg);
			} else if (updateType == ChannelListUpdateType.RESET) {
				this.handler.sendEmptyMessage(this.HANDLER_UPDATE_RESET);
			}
		}
	}

	public final void updateDrawer() {
		try {
			// Copies channelNames into an array for the drawer; errors such as an unbound service
			// are printed and the drawer left unchanged.
			final String[] names = new String[this.serviceCria.channelNames.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = this.serviceCria.channelNames.get(i);
			}
			this.drawerAdapter.updateData(names);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// Created with the activity, so it is tied to the looper of the thread that constructs it. All
	// pager and drawer changes and the request dialog run there.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == HANDLER_UPDATE_RESET) {
				if (ActivityNewChannel.this.pagerAdapter != null) {
					ActivityNewChannel.this.pagerAdapter.reloadScreens();
					ActivityNewChannel.this.updateDrawer();
				}
			} else if (msg.what == HANDLER_UPDATE_ADD) {
				if (ActivityNewChannel.this.pagerAdapter != null) {
					// After an add, the pager moves to the new channel's position.
					ActivityNewChannel.this.pagerAdapter.reloadScreens();
					ActivityNewChannel.this.pager.setCurrentItem(msg.arg1);
					ActivityNewChannel.this.updateDrawer();
				}
			} else if (msg.what == HANDLER_UPDATE_REMOVE) {
				if (ActivityNewChannel.this.pagerAdapter != null) {
					ActivityNewChannel.this.pagerAdapter.reloadScreens();
					// After a removal, the pager stays at the removed index, clamped to the list:
					// with 4 pages left, removing position 4 shows page 3, and position 0 shows
					// page 0.
					if (msg.arg1 == 0) {
						ActivityNewChannel.this.pager.setCurrentItem(0);
					} else if (msg.arg1 >= ActivityNewChannel.this.pagerAdapter
							.getCount()) {
						ActivityNewChannel.this.pager
								.setCurrentItem(ActivityNewChannel.this.pagerAdapter
										.getCount() - 1);
					} else {
						ActivityNewChannel.this.pager.setCurrentItem(msg.arg1);
					}
					ActivityNewChannel.this.updateDrawer();
				}
			} else if (msg.what == HANDLER_DIALOG_CLINK) {
				// Asks whether to accept a private chat from user. The dialog cannot be cancelled,
				// so one of its two buttons answers it. Accept joins the private chat; Reject
				// sends a CDS:LINK:REJECT line with the name on the data-share channel.
				final CharSequence user = msg.getData().getCharSequence("user");
				final AlertDialog accept = new AlertDialog.Builder(
						ActivityNewChannel.this).create();
				accept.setTitle("Private Chat Request");
				accept.setMessage("Private chat request from " + user + ".");
				accept.setButton(AlertDialog.BUTTON_POSITIVE, "Accept",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								ActivityNewChannel.this.serviceCria.cria
										.sendJoinPChat(user.toString());
							}
						});
				accept.setButton(AlertDialog.BUTTON_NEGATIVE, "Reject",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								ActivityNewChannel.this.serviceCria.cria.sendNPMsg(
										"CDS:LINK:REJECT:" + String.valueOf(user),
										Channel.DATASHARE);
							}
						});
				accept.setCancelable(false);
				accept.show();
			}
		}
	};

	// Can be called from any thread, because the dialog is built and shown by the handler.
	public final void showCLinkDialog(final String user) {
		final Message msg = new Message();
		msg.what = this.HANDLER_DIALOG_CLINK;
		final Bundle b = new Bundle();
		b.putCharSequence("user", user);
		msg.setData(b);
		this.handler.sendMessage(msg);
	}

	protected final void logout() {
		// Turns off reconnecting and sends a disconnect. After one second, a background thread
		// forces the link down if it is still connected, then calls closeAll on the service.
		if (this.serviceCria.cria != null) {
			this.serviceCria.cria.setCanReconnect(false);
			this.serviceCria.cria.sendDisconnect();
			final ServiceCria service = this.serviceCria; // onStop clears the field before the wait ends
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
						if (service.cria
								.isConnected())
							service.cria
									.forceDisconnect("by user.", false);
						service
								.closeAll();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
		// Credentials are cleared right away, even when no connection object exists; this
		// dereferences serviceCria, so it needs a bound service.
		this.serviceCria.userName = null;
		this.serviceCria.authToken = null;
		this.serviceCria.serverName = null;
	}
}
