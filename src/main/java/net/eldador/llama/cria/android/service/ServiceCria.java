/*
 * Keeps the chat client running while screens come and go: screens bind through LocalBinder,
 * register themselves, mount their channel fragments and subscribe to tab-list and room-list
 * changes. initCria builds and starts an AndroidCria from the public login fields and the
 * preferences, attaching this service as its GUI, so the client's tab and message calls land here.
 * Each channel's chat is kept as HTML in a buffer keyed by the lower-cased name. getBufferedChat
 * wraps a buffer into a full page, and addMsg extends it while pushing the same line into mounted
 * fragments. channelNames holds the tab order, and its indices are what channel-list listeners
 * receive.
 */
package net.eldador.llama.cria.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.DiFi;
import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ChannelType;
import com.telvania.dAmn.util.enumeration.ReleaseType;
import com.telvania.dAmn.util.interfaces.OnConnectionRefused;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import net.eldador.llama.cria.Cria;
import net.eldador.llama.cria.ReleasePlatform;
import net.eldador.llama.cria.android.AndroidCria;
import net.eldador.llama.cria.android.R;
import net.eldador.llama.cria.android.activity.ActivityNewChannel;
import net.eldador.llama.cria.android.activity.ActivityNewChannelOld;
import net.eldador.llama.cria.android.activity.CriaActivityBase;
import net.eldador.llama.cria.android.util.FragmentChannel;
import net.eldador.llama.cria.android.util.RoomInfo;
import net.eldador.llama.cria.android.util.interfaces.IMasterRoomListListener;
import net.eldador.llama.cria.android.util.interfaces.OnUpdateChannelList;
import net.eldador.llama.cria.android.util.interfaces.OnUpdateChannelList.ChannelListUpdateType;
import net.eldador.llama.cria.android.util.licensing.License;
import net.eldador.llama.cria.android.util.licensing.LicenseType;
import net.eldador.llama.cria.gui.Color;
import net.eldador.llama.cria.gui.GUI;
import net.eldador.llama.cria.gui.Tab;
import net.eldador.llama.cria.util.interfaces.OnCLink;

import org.json.JSONArray;

/**
 * Holds the client while the screens come and go: it is the client's GUI, keeps each tab's chat
 * as an HTML page, tells the screens of tab changes, and posts notifications while no screen is
 * visible.
 */
public final class ServiceCria extends Service implements GUI {

	/**
	 * getService returns this instance itself, so bound screens call its methods directly.
	 */
	public final class LocalBinder extends Binder {
		public ServiceCria getService() {
			return ServiceCria.this;
		}
	}

	/** Default-preferences key of the autojoin list: channel names joined by commas. */
	private static final String KEY_AUTOJOIN = "autojoin";
	/**
	 * Notification channel id used on Android O and later for every chat notice.
	 */
	private static final String NOTIFY_CHANNEL = "chat";

	/**
	 * Null until initCria; addMsg and getUserAgent treat null as no client.
	 */
	public AndroidCria cria;
	/**
	 * Tab names in tab order, matched ignoring case by getTabIndex; onCreate and initCria leave
	 * SYSTEM as the only entry.
	 */
	public ArrayList<String> channelNames = new ArrayList<String>();
	/**
	 * initCria reads these four, so screens must fill them first; the server port is always 3900.
	 */
	public String userName;
	public String authToken;
	public String serverName;
	public ServerInfo.Type serverType;
	public String tmpEditText;
	/**
	 * Set by the client's connection-refused listener and reset by each initCria.
	 */
	public boolean wasRefused;

	private final IBinder binder = new LocalBinder();
	/**
	 * Passed into the AndroidCria, so it must be set before initCria.
	 */
	private License license;
	/**
	 * Chat HTML per channel, keyed by the lower-cased name and created on first use by getBuffer.
	 */
	private final HashMap<String, StringBuilder> buffers = new HashMap<String, StringBuilder>();
	/**
	 * Notification id per lower-cased channel name; entries are never removed, so a channel keeps
	 * its id for the service's life.
	 */
	private final HashMap<String, Integer> channelIDs = new HashMap<String, Integer>();
	/**
	 * Fragments currently showing a channel; several can show the same one.
	 */
	private final ArrayList<FragmentChannel> tabs = new ArrayList<FragmentChannel>();
	/**
	 * Registered screens; isVisible checks them against three screen classes.
	 */
	private final ArrayList<Activity> activities = new ArrayList<Activity>();
	private final ArrayList<OnUpdateChannelList> channelListListeners = new ArrayList<OnUpdateChannelList>();
	private final ArrayList<IMasterRoomListListener> masterRoomListeners = new ArrayList<IMasterRoomListListener>();
	/**
	 * The last room list fetched by grabServerRooms, empty until a fetch succeeds.
	 */
	private RoomInfo[] serverRooms = new RoomInfo[0];

	@Override
	public void onCreate() {
		super.onCreate();
		channelNames.add(Channel.SYSTEM.toString());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// ---[ client ]---------------------------------------------------------

	public void initCria(PackageInfo info) throws Exception {
		// A second initCria drops the previous connection before building a new client.
		if (cria != null) {
			cria.forceDisconnect("by user.", false);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		channelNames.clear();
		channelNames.add(Channel.SYSTEM.toString());
		// Listeners hear RESET with index 0, so they can rebuild from the single SYSTEM entry.
		tellChannelList(ChannelListUpdateType.RESET, 0);
		wasRefused = false;

		cria = new AndroidCria(ReleasePlatform.ANDROID, info.versionName, info.versionCode, ReleaseType.BETA, license,
				getPackageName(), prefs.getBoolean("show_colors", false), prefs.getBoolean("show_avatars", false),
				prefs.getBoolean("use_emote_cloud", false), prefs.getBoolean("show_reasons", false),
				prefs.getBoolean("show_timestamps", false), 0);
		// The client gets the device's memory state as it was at start.
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
		cria.memLow = memory.lowMemory;
		cria.memThreshold = memory.threshold;
		cria.memAvailable = memory.availMem;

		cria.setAuthType(AuthType.OAUTH2);
		cria.setUserName(userName);
		cria.setUserDamnToken(authToken);
		cria.setServerInfo(new ServerInfo(serverType, serverName, 3900));
		cria.savedChannels = new ArrayList<Channel>();
		// Empty names are skipped, so an unset preference adds nothing and "#a,,#b" gives #a and
		// #b.
		for (String name : prefs.getString(KEY_AUTOJOIN, "").split(",")) {
			if (name.length() > 0) {
				cria.savedChannels.add(new Channel(name));
			}
		}
		// The GUI and the listeners are attached before start at the end, so the first events
		// already find them.
		cria.attachGUI(this);
		cria.addOnConnectionRefusedListener(new OnConnectionRefused() {
			@Override
			public void onConnectionRefused() {
				wasRefused = true;
			}
		});
		cria.addOnCLinkListener(new OnCLink() {
			@Override
			public void onCLinkRequest(String user) {
				// Only the first visible screen shows the c-link dialog; with none visible the
				// request is dropped.
				for (Activity activity : new ArrayList<Activity>(activities)) {
					if (isVisible(activity)) {
						if (activity instanceof CriaActivityBase) {
							((CriaActivityBase) activity).showCLinkDialog(user);
						} else if (activity instanceof ActivityNewChannel) {
							((ActivityNewChannel) activity).showCLinkDialog(user);
						} else {
							((ActivityNewChannelOld) activity).showCLinkDialog(user);
						}
						return;
					}
				}
			}

			@Override
			public void onCLinkAccept(String user) {
			}

			@Override
			public void onCLinkReject(String user, String reason) {
			}
		});
		cria.start();
	}

	public String getUserAgent() {
		return (cria != null) ? cria.getAgent() : null;
	}

	public License getLicense() {
		return license;
	}

	public void setLicense(License license) {
		this.license = license;
	}

	/** The LITE edition shows ads. */
	public boolean isFree() {
		return license != null && license.getType() == LicenseType.LITE;
	}

	/** Keeps the open rooms and private chats, not SYSTEM, as the autojoin list. */
	public void saveChannelList() {
		StringBuilder list = new StringBuilder();
		for (String name : channelNames) {
			if (!name.equals(Channel.SYSTEM.toString())) {
				// Channels [SYSTEM, #a, #b] are stored as "#a,#b", which initCria splits back.
				list.append(list.length() > 0 ? "," : "").append(name);
			}
		}
		// commit writes synchronously, so the list is on disk when this returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_AUTOJOIN, list.toString()).commit();
	}

	// ---[ GUI ]------------------------------------------------------------

	@Override
	public void attachClient(Cria client) {
	}

	@Override
	public void addNewTab(Channel channel) {
		// A channel already open, in any letter case, adds no second tab.
		if (getTabIndex(channel) == -1) {
			channelNames.add(channel.toString());
			tellChannelList(ChannelListUpdateType.ADD, channelNames.size() - 1);
		}
	}

	@Override
	public void closeTab(Channel channel) {
		int index = getTabIndex(channel);
		if (index != -1) {
			// Removing shifts the later tabs down by one; the listeners get the index the tab had.
			channelNames.remove(index);
			// The buffer goes with the tab, so reopening the channel starts with an empty page.
			buffers.remove(channel.toString().toLowerCase());
			tellChannelList(ChannelListUpdateType.REMOVE, index);
		}
	}

	@Override
	public int getTabIndex(Channel channel) {
		for (int i = 0; i < channelNames.size(); i++) {
			if (channelNames.get(i).equalsIgnoreCase(channel.toString())) {
				return i;
			}
		}
		return -1;
	}

	/** The mounted page of the channel, or null while it has none. */
	@Override
	public Tab getTab(Channel channel) {
		FragmentChannel tab = null;
		// Iterates a copy of the list, so fragments can mount or dismount meanwhile; when several
		// show the channel, the last one found wins.
		for (FragmentChannel fragment : new ArrayList<FragmentChannel>(tabs)) {
			if (fragment.getChannelName().equalsIgnoreCase(channel.toString())) {
				tab = fragment;
			}
		}
		return tab;
	}

	@Override
	public void setTabColor(int index, Color fg, Color bg) {
	}

	/**
	 * Adds the line to the channel's page and to its mounted tabs; lines of the channels the
	 * client keeps out of its logs (#DataShare, #DSGateway) show nowhere. While no screen is
	 * visible, another user's line in a private chat, or one naming the user, is notified.
	 */
	@Override
	public void addMsg(Channel channel, String user, String text) {
		String name = channel.toString();
		// Messages that come before initCria, and those of blacklisted channels, are dropped
		// entirely, notifications included.
		if (cria == null || cria.blackListedChannelLogs.contains(name.toLowerCase())) {
			return;
		}
		// Rewrites QUOTE-wrapped arguments into single quotes, so
		// "cria.iOpenChannel(QUOTE#chatQUOTE)" becomes "cria.iOpenChannel('#chat')". The
		// non-greedy match stops at the first closing QUOTE).
		String line = text.replaceAll("cria\\.(iTabUser|iOpenChannel)\\(QUOTE(.*?)QUOTE\\)", "cria.$1('$2')");
		getBuffer(name).append(line);
		for (FragmentChannel fragment : new ArrayList<FragmentChannel>(tabs)) {
			if (fragment.getChannelName().equalsIgnoreCase(name)) {
				fragment.insertText(line);
			}
		}
		String self = cria.getUserName();
		// The notification uses the original text with its HTML tags removed.
		String plain = Html.fromHtml(text).toString();
		// Server lines, lines without a user and the user's own lines never notify.
		boolean fromOther = user != null && !user.equals("Server") && !user.equalsIgnoreCase(self);
		// A plain substring test, so the name inside a longer word also counts.
		boolean mentioned = self != null && plain.toLowerCase().contains(self.toLowerCase());
		if (fromOther && (channel.type == ChannelType.PCHAT || mentioned) && !hasVisibleActivity()) {
			// The id is per channel, so a new message replaces that channel's earlier notice
			// instead of stacking.
			notify(getChannelID(name), name, plain);
		}
	}

	// ---[ buffers ]--------------------------------------------------------

	private synchronized StringBuilder getBuffer(String channelName) {
		// Synchronized so two callers never create two buffers for one channel; the lower-cased
		// key makes #Chat and #chat share one buffer.
		StringBuilder buffer = buffers.get(channelName.toLowerCase());
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put(channelName.toLowerCase(), buffer);
		}
		return buffer;
	}

	/** The tab's whole page, with appendChat(line, height) for the lines that follow. */
	public String getBufferedChat(String channelName) {
		// Scrolls to the bottom on load. appendChat scrolls after adding a line only when the view
		// was within 32 pixels of the end: an offset of 900 plus a height of 400 against a scroll
		// height of 1320 passes, since 1300 >= 1288.
		return "<html><head><link href=\"file:///android_asset/Themes/Chat.css\" rel=\"stylesheet\" type=\"text/css\"/>"
				+ "<script type=\"text/javascript\">function appendChat(line, height) {"
				+ " var atEnd = window.pageYOffset + height >= document.body.scrollHeight - 32;"
				+ " document.getElementById('chat').insertAdjacentHTML('beforeend', line);"
				+ " if (atEnd) window.scrollTo(0, document.body.scrollHeight); }</script></head>"
				+ "<body onload=\"window.scrollTo(0, document.body.scrollHeight);\"><div id=\"chat\">"
				+ getBuffer(channelName) + "</div></body></html>";
	}

	public void clearBuffer(String channelName) {
		// Mounted fragments reload from the now empty buffer, so the screen matches it.
		getBuffer(channelName).setLength(0);
		for (FragmentChannel fragment : new ArrayList<FragmentChannel>(tabs)) {
			if (fragment.getChannelName().equalsIgnoreCase(channelName)) {
				fragment.loadChatFromBuffer();
			}
		}
	}

	public synchronized void deleteAllBuffers() {
		buffers.clear();
	}

	public void mountChannel(FragmentChannel fragment) {
		// Fragments must dismount when they go away, or addMsg keeps writing into them.
		tabs.add(fragment);
	}

	public void dismountChannel(FragmentChannel fragment) {
		tabs.remove(fragment);
	}

	// ---[ screens ]--------------------------------------------------------

	public void addActivity(Activity activity) {
		// Registering the same screen twice has no effect.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	private static boolean isVisible(Activity activity) {
		if (activity instanceof CriaActivityBase) {
			return ((CriaActivityBase) activity).isVisible();
		} else if (activity instanceof ActivityNewChannel) {
			return ((ActivityNewChannel) activity).isVisible();
		}
		return ((ActivityNewChannelOld) activity).isVisible();
	}

	private boolean hasVisibleActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (isVisible(activity)) {
				return true;
			}
		}
		return false;
	}

	/** Closes every registered screen and stops the service. */
	public void closeAll() {
		// Runs on the main thread; the loop works on a copy because finishing screens may change
		// the list.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Activity activity : new ArrayList<Activity>(activities)) {
					activity.finish();
				}
				activities.clear();
				stopSelf();
			}
		});
	}

	private void tellChannelList(ChannelListUpdateType type, int index) {
		// Listeners are called from a copy, so one may unregister itself while being told.
		for (OnUpdateChannelList listener : new ArrayList<OnUpdateChannelList>(channelListListeners)) {
			listener.onUpdateChannelList(type, index);
		}
	}

	public void addChannelListListener(OnUpdateChannelList listener) {
		if (!channelListListeners.contains(listener)) {
			channelListListeners.add(listener);
		}
	}

	public void removeChannelListListener(OnUpdateChannelList listener) {
		channelListListeners.remove(listener);
	}

	// ---[ notifications ]--------------------------------------------------

	public synchronized int getChannelID(String channelName) {
		Integer id = channelIDs.get(channelName.toLowerCase());
		if (id == null) {
			// Ids below 10 are kept for the app's own notices (5: developer messages).
			id = 10 + channelIDs.size();
			channelIDs.put(channelName.toLowerCase(), id);
		}
		return id;
	}

	private void notify(int id, String title, String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android O and later need a notification channel; creating an existing one again changes
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, "Chat",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, NOTIFY_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		// Tapping opens the channel's screen with channelName. The notification id doubles as the
		// PendingIntent request code, so each channel keeps its own intent, and
		// FLAG_UPDATE_CURRENT only refreshes that channel's extras.
		Intent intent = new Intent(this, ActivityNewChannel.class).putExtra("channelName", title);
		// The LED blinks 500 ms on and 2000 ms off in the led_color preference, green when unset.
		int color = PreferenceManager.getDefaultSharedPreferences(this).getInt("led_color", android.graphics.Color.GREEN);
		builder.setSmallIcon(R.drawable.icon_actionbar).setContentTitle(title).setContentText(text)
				.setLights(color, 500, 2000).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.getNotification());
	}

	public void cancelNotify(int id) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
	}

	public void notifyLicensing(boolean isLicensed, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void notifyInternetConnection() {
		Toast.makeText(this, "No internet connection. Connect to a network and try again.", Toast.LENGTH_LONG).show();
	}

	// ---[ rooms ]----------------------------------------------------------

	/** Fetches deviantART's room list in the background, then tells the room-list listeners. */
	public void grabServerRooms() {
		// Runs off the main thread, and the room-list listeners are called on that thread; on
		// failure the old list stays and no listener is told.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray rooms = DiFi.getJSON(DiFi.URL_START + "DAChat;chatrooms" + DiFi.URL_END)
							.getJSONObject("DiFi").getJSONObject("response").getJSONArray("calls").getJSONObject(0)
							.getJSONObject("response").getJSONObject("content").getJSONArray("rooms");
					RoomInfo[] list = new RoomInfo[rooms.length()];
					for (int i = 0; i < list.length; i++) {
						list[i] = new RoomInfo(rooms.getJSONObject(i));
					}
					serverRooms = list;
					for (IMasterRoomListListener listener : new ArrayList<IMasterRoomListListener>(masterRoomListeners)) {
						listener.onMasterRoomListUpdate();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The rooms under R.array.masterChannelListHeaders: those with two users or more, then the
	 * rest.
	 */
	public RoomInfo[][] getServerRooms() {
		// Rooms with 5, 1 and 2 users give [[5, 2], [1]], keeping the order within each group.
		ArrayList<RoomInfo> active = new ArrayList<RoomInfo>();
		ArrayList<RoomInfo> quiet = new ArrayList<RoomInfo>();
		for (RoomInfo room : serverRooms) {
			(room.numUsers >= 2 ? active : quiet).add(room);
		}
		return new RoomInfo[][] { active.toArray(new RoomInfo[0]), quiet.toArray(new RoomInfo[0]) };
	}

	/** One group: the rooms whose name contains the filter, ignoring case. */
	public RoomInfo[][] getServerRooms(String filter) {
		ArrayList<RoomInfo> found = new ArrayList<RoomInfo>();
		for (RoomInfo room : serverRooms) {
			// An empty filter matches every room.
			if (room.name.toLowerCase().contains(filter.toLowerCase())) {
				found.add(room);
			}
		}
		return new RoomInfo[][] { found.toArray(new RoomInfo[0]) };
	}

	public void addMasterRoomListener(IMasterRoomListListener listener) {
		masterRoomListeners.add(listener);
	}

	public void removeMasterRoomListener(IMasterRoomListListener listener) {
		masterRoomListeners.remove(listener);
	}

	/** The developer messages: an array of [header, line, ...] arrays, from assets/devmsg.json. */
	public JSONArray getDevMsg() throws Exception {
		InputStream in = getAssets().open("devmsg.json");
		// The \A delimiter makes the whole asset one token; an empty file makes next throw.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return new JSONArray(text);
	}
}
