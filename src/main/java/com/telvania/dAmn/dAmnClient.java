/*
 * A threaded chat client base: run() resolves the server once, gets an auth token, connects with
 * retries and starts a SocketReader. The reader's callbacks hand each incoming packet to the first
 * PacketHandler that claims it and then to every packet listener. run() then sends the handshake
 * and parks in wait() until forceDisconnect notifies it, after which it may pause and loop to
 * reconnect. Outgoing commands are built as text and passed to sendRaw, which queues them on
 * ordered writer threads. The socket, timeout count and reconnect flags are shared between run(),
 * the reader callbacks and the writer threads, which all lock on the client.
 */
package com.telvania.dAmn;

import com.telvania.dAmn.packet.Packet;
import com.telvania.dAmn.packet.PacketChatServer;
import com.telvania.dAmn.packet.PacketDAmnServer;
import com.telvania.dAmn.packet.PacketDisconnect;
import com.telvania.dAmn.packet.PacketHandler;
import com.telvania.dAmn.packet.PacketJoin;
import com.telvania.dAmn.packet.PacketKicked;
import com.telvania.dAmn.packet.PacketLogin;
import com.telvania.dAmn.packet.PacketPart;
import com.telvania.dAmn.packet.PacketPing;
import com.telvania.dAmn.packet.PacketPong;
import com.telvania.dAmn.packet.PacketProperty;
import com.telvania.dAmn.packet.PacketRecv;
import com.telvania.dAmn.packet.PacketSend;
import com.telvania.dAmn.packet.SocketReader;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.EmoteCloud;
import com.telvania.dAmn.util.ServerInfo;
import com.telvania.dAmn.util.TabLumps;
import com.telvania.dAmn.util.User;
import com.telvania.dAmn.util.Util;
import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.auth.simple.SimpleAuth;
import com.telvania.dAmn.util.contact.Contact;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ChannelType;
import com.telvania.dAmn.util.enumeration.ClientStatus;
import com.telvania.dAmn.util.enumeration.PropertyType;
import com.telvania.dAmn.util.interfaces.OnBDSMessage;
import com.telvania.dAmn.util.interfaces.OnChat;
import com.telvania.dAmn.util.interfaces.OnConnect;
import com.telvania.dAmn.util.interfaces.OnConnectionRefused;
import com.telvania.dAmn.util.interfaces.OnDisconnect;
import com.telvania.dAmn.util.interfaces.OnJoin;
import com.telvania.dAmn.util.interfaces.OnJoinFail;
import com.telvania.dAmn.util.interfaces.OnKick;
import com.telvania.dAmn.util.interfaces.OnLogin;
import com.telvania.dAmn.util.interfaces.OnLoginFail;
import com.telvania.dAmn.util.interfaces.OnPacket;
import com.telvania.dAmn.util.interfaces.OnPart;
import com.telvania.dAmn.util.interfaces.OnPrivChange;
import com.telvania.dAmn.util.interfaces.OnServerError;
import com.telvania.dAmn.util.interfaces.OnWhois;
import com.telvania.dAmn.util.interfaces.SocketListener;
import com.telvania.dAmn.util.pastebin.PasteBin;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Runs the connection loop on its own thread once start() is called; subclasses supply the tab,
 * property and status callbacks declared at the end.
 */
public abstract class dAmnClient extends Thread {
	
	/**
	 * Each outgoing packet is written by its own short-lived thread, which appends the NUL
	 * terminator. Each thread first waits for the one started before it, so packets reach the
	 * socket in call order.
	 */
	private class NetWriteThread extends Thread {
		
		private PrintWriter writer;
		private String rawData;
		/**
		 * The write thread started just before this one, or null for the first write on this
		 * client.
		 */
		private Thread previous;
		
		public NetWriteThread(PrintWriter writer, String rawData, Thread previous){
			this.writer = writer;
			this.rawData = rawData;
			this.previous = previous;
			// Starts itself, so building the object is all sendRaw needs to do to queue a write.
			this.start();
		}
		@Override
		public void run(){
			try {
				if (previous != null)
					previous.join();
				// lets the finished thread go, so the writes don't form a chain in memory
				previous = null;
				// The PrintWriter's auto-flush only acts on println, printf and format, so print
				// needs the explicit flush below to put the data on the socket now.
				writer.print(rawData + "\0");
				writer.flush();
			} catch (Exception e) {
				printException(e);
				// A failed write is treated as a lost connection and still allows reconnecting. It
				// holds the client's lock, as the socket reader's callbacks do, so run() is parked
				// in wait() to be woken.
				synchronized (dAmnClient.this) {
					forceDisconnect("Socket write error: " + e.getMessage(), true);
				}
			}
		}
	}
	
	/**
	 * Sent as the version token on the handshake's first line.
	 */
	public static final String PROTOCOL_VERSION = "0.3";
	
	public static final String BACKBONE_NAME = "IndigoBackbone";
	public static final Contact BACKBONE_AUTHOR = Contact.KARSON_KIMBREL;
	public static final String BACKBONE_VERSION = "2.45";
	public static final int BACKBONE_BUILD = 45;
	public static final String BACKBONE_VERSION_TYPE = "BETA";
	
	/**
	 * Read timeout on the socket, in milliseconds; each expiry is reported as a read timeout and
	 * counted in numTimeouts.
	 */
	public static final int TIMEOUT_PACKET = 30000;
	/**
	 * Connect timeout in milliseconds, used only while opening the socket.
	 */
	private static final int TIMEOUT_SOCKET = 10000;
	
	public static final int TIME_PACKET_REST = 1500;
	/**
	 * Pause before reconnecting; 5000 / 1000 is printed as 5 seconds.
	 */
	private static final long TIME_RECONNECT_REST = 5000;
	
	// Preffrences
	public ArrayList<String> blackListedChannelLogs;
	public boolean showDisconnectReason;
	/**
	 * When true, run() ends the JVM with exit status 1 once its loop ends or fails.
	 */
	protected boolean killPostDisconnect;
	
	// Every grund to be stoped...
	public boolean loginFailedOnce;
	/**
	 * run() loops again only when both this and canReconnect are true.
	 */
	public boolean willAutoReconnect;
	/**
	 * Set by forceDisconnect from its argument; it also decides whether the channel list is saved
	 * before disconnecting.
	 */
	private boolean canReconnect;
	/**
	 * Marks a disconnect in progress; run() clears it at the start of each pass, and
	 * forceDisconnect skips saving channels when it is already set.
	 */
	protected boolean isShuttingdown;
	
	// Packen & and its handlers
	protected Packet packet;
	/**
	 * Checked in the order added in initPacketHandlers; only the first handler whose isHandlerFor
	 * matches gets a packet.
	 */
	private ArrayList<PacketHandler> packetHandlers;
	
	// Emotecloud
	protected EmoteCloud emoteCloud;
	/**
	 * Read by run() to create the EmoteCloud once, and by sendMsg to encode text.
	 */
	protected boolean useEmoteCloud;
	
	// Client information
	private String clientName;
	private String clientVersion;
	/**
	 * clientAgent grows at the front through appendAgent and is sent as the handshake's agent
	 * line.
	 */
	private String clientAgent, clientOS;
	
	// User information
	private String userName;
	/**
	 * The password is used only by SIMPLE authentication; the token is what initDamnToken checks
	 * and fetches.
	 */
	private String userPassword, userDamnToken;
	/**
	 * Channels currently open; addChannel keeps at most one per name (ignoring case) and type.
	 */
	private ArrayList<Channel> channels;
	/**
	 * Replaced as a whole on each saveChannelList, holding the channels open at that moment minus
	 * blacklisted ones.
	 */
	public ArrayList<Channel> savedChannels;
	/**
	 * One entry per exact user name, filled by the join and whois listeners set up in the
	 * constructor.
	 */
	public ArrayList<User> userCache;
	
	// Socket connection
	protected InetSocketAddress address;
	private Socket sock;
	protected DataInputStream reader;
	protected PrintWriter writer;
	private ServerInfo serverInfo;
	private SocketReader socketReader;
	/**
	 * Newest write thread, which the next sendRaw chains after.
	 */
	private Thread lastWrite;
	/**
	 * Consecutive read timeouts; any received packet resets it to 0.
	 */
	private int numTimeouts;
	
	// Authorization
	private AuthType authType;
	
	// Event listeners
	private ArrayList<OnConnect> onConnectListeners;
	private ArrayList<OnDisconnect> onDisconnectListeners;
	private ArrayList<OnConnectionRefused> onConnectionRefusedListeners;
	private ArrayList<OnLogin> onLoginListeners;
	private ArrayList<OnLoginFail> onLoginFailListeners;
	private ArrayList<OnJoin> onJoinListeners;
	private ArrayList<OnJoinFail> onJoinFailListeners;
	private ArrayList<OnPart> onPartListeners;
	private ArrayList<OnChat> onChatListeners;
	private ArrayList<OnBDSMessage> onBDSMessageListeners;
	private ArrayList<OnKick> onKickListeners;
	private ArrayList<OnServerError> onServerErrorListeners;
	private ArrayList<OnPacket> onPacketListeners;
	private ArrayList<OnPrivChange> onPrivChangeListeners;
	private ArrayList<OnWhois> onWhoisListeners;
	
	// Client status
	private ClientStatus clientStatus;
	
	public dAmnClient(String clientName, String clientVersion) throws Exception {
		this.clientName = clientName;
		this.clientVersion = clientVersion;
		this.clientAgent = "";
		this.clientOS = "Unknown";
		// appendAgent puts its text before the current agent, so starting from "" the agent is the
		// backbone name and version followed by a space.
		this.appendAgent(BACKBONE_NAME + "/" + BACKBONE_VERSION);
		this.channels = new ArrayList<Channel>();
		this.blackListedChannelLogs = new ArrayList<String>();
		this.userCache = new ArrayList<User>();
		this.authType = null;
		this.setCanReconnect(true);
		this.showDisconnectReason = true;
		this.killPostDisconnect = true;
		this.canReconnect = true;
		this.willAutoReconnect = true;
		this.loginFailedOnce = false;
		this.isShuttingdown = false;
		
		// The listener lists must exist before the constructor adds its own listeners below.
		this.initListeners();
		this.initPacketHandlers();
		
		// setServerInfo calls isConnected, which with no socket yet returns false and sets the
		// status to OFFLINE, so the subclass's onStatusChange is first called from inside this
		// constructor.
		this.setServerInfo(ServerInfo.DAMN);
		this.setStatus(ClientStatus.OFFLINE);
		this.setPriority(Thread.NORM_PRIORITY);
		
		this.addOnWhoisListener(new OnWhois() {
			@Override
			public void onWhois(Whois whois) {
				int i = 0;
				User user;
				for (; i < userCache.size(); i++){
					user = userCache.get(i);
					// Names are compared case-sensitively, so "Amy" and "amy" are cached as two
					// users.
					if (user.name.equals(whois.userName))
					{
						try{
							user.symbol = whois.symbol;
							user.avatar = whois.userIcon;
						}
						catch (Exception e){
							e.printStackTrace();
						}
						// An existing entry is updated in place and no new one is added.
						return;
					}
				}
				
				// Caches the user if it isn't cached yet.
				user = new User(whois.userName);
				user.symbol = whois.symbol;
				try {
					user.avatar = whois.userIcon;
				} catch (Exception e) {
					e.printStackTrace();
				}
				userCache.add(user);
			}
		});
		
		// The first sighting of a name, own joins included, caches it and sends a whois whose
		// reply later fills in the symbol and avatar through the whois listener above.
		this.addOnJoinListener(new OnJoin() {
			@Override
			public void onUserJoin(String user, boolean isSelf, Channel channel) {
				for (int i = 0; i < userCache.size(); i++){
					if (userCache.get(i).name.equals(user)){
						return;
					}
				}
				
				// Caches the user if it isn't cached yet.
				userCache.add(new User(user));
				sendWhois(user);
			}
		});
	}
	
	private final void initPacketHandlers(){
		packetHandlers = new ArrayList<PacketHandler>();
		packetHandlers.add(new PacketChatServer());
		packetHandlers.add(new PacketDAmnServer());
		packetHandlers.add(new PacketDisconnect());
		packetHandlers.add(new PacketJoin());
		packetHandlers.add(new PacketKicked());
		packetHandlers.add(new PacketLogin());
		packetHandlers.add(new PacketPart());
		packetHandlers.add(new PacketPing());
		packetHandlers.add(new PacketPong());
		packetHandlers.add(new PacketProperty());
		packetHandlers.add(new PacketRecv());
		packetHandlers.add(new PacketSend());
		
		// mount gives each handler this client, so handlers call back into it while handling
		// packets.
		for (PacketHandler pktHandler : packetHandlers)
			pktHandler.mount(this); 
	}
	
	private final void initListeners(){
		onConnectListeners = new ArrayList<OnConnect>();
		onDisconnectListeners = new ArrayList<OnDisconnect>();
		onConnectionRefusedListeners = new ArrayList<OnConnectionRefused>();
		onLoginListeners = new ArrayList<OnLogin>();
		onLoginFailListeners = new ArrayList<OnLoginFail>();
		onJoinListeners = new ArrayList<OnJoin>();
		onJoinFailListeners = new ArrayList<OnJoinFail>();
		onPartListeners = new ArrayList<OnPart>();
		onChatListeners = new ArrayList<OnChat>();
		onBDSMessageListeners = new ArrayList<OnBDSMessage>();
		onKickListeners = new ArrayList<OnKick>();
		onServerErrorListeners = new ArrayList<OnServerError>();
		onPacketListeners = new ArrayList<OnPacket>();
		onPrivChangeListeners = new ArrayList<OnPrivChange>();
		onWhoisListeners = new ArrayList<OnWhois>();
	}
	
	@Override
	public final synchronized void run(){
		try{
			print(getAgent());
			// The EmoteCloud is created at most once and kept across reconnects.
			if (useEmoteCloud && emoteCloud == null)
				emoteCloud = new EmoteCloud();
			
			// The address is resolved once; every reconnect reuses it.
			address = new InetSocketAddress(InetAddress.getByName(serverInfo.host), serverInfo.port);
			if (address.isUnresolved())
				throw new Exception("Server address could not be resolved.");
			
			do{
				isShuttingdown = false;
				initDamnToken();
				// In a do-while, continue jumps straight to the canReconnect() test. A missing
				// token retries at once, without the reconnect pause, unless authentication fell
				// back to NONE: then no token can be had and the loop ends.
				if (userDamnToken == null && authType == AuthType.NONE)
					break;
				if (userDamnToken == null)
					continue;
				// An empty token is cleared, so the next pass treats it as missing and asks
				// initDamnToken again.
				if (userDamnToken.equals("")){
					setUserDamnToken(null);
					continue;
				}
				print("Grabbed damnToken!");
				// Up to 4 connect attempts; if all fail, no reader is started and the pass goes
				// straight to the reconnect checks.
				if (retryConnect(4, 1)) {
					numTimeouts = 0;
					
					// A new reader is made for each connection, since connect() replaces the input
					// stream each time.
					socketReader = new SocketReader(reader);
					socketReader.addListener(new SocketListener(){
						@Override
						public void onSocketOpen() {
							synchronized(dAmnClient.this){
								print("Socket open!");
							}
						}
						@Override
						public void onSocketGetPacket(Packet packet) {
							synchronized(dAmnClient.this){
								try {
									numTimeouts = 0;
									
									boolean packetWasHandled = false;
									for (PacketHandler pktHandler : packetHandlers){
										if (pktHandler.isHandlerFor(packet)){
											pktHandler.onPacket(packet);
											packetWasHandled = true;
											break;
										}
									}
									
									// Packets no handler claims are printed raw in square
									// brackets.
									if (!packetWasHandled)
										System.out.println("[" + packet.getRaw() + "]");
									
									// Packet listeners see every packet, whether or not a handler
									// took it.
									onPacket(packet);
									System.gc();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						@Override
						public void onSocketReadTimeout() {
							synchronized(dAmnClient.this){
								// For example, the first timeout sends a ping, the second does
								// nothing, and the third forces a disconnect; a packet in between
								// resets the count.
								numTimeouts++;
								if (numTimeouts == 1)
									sendPing();
								else if (numTimeouts >= 3)
									forceDisconnect("Socket timeout", canReconnect());
							}
						}
						@Override
						public void onSocketClose() {
							synchronized(dAmnClient.this){
								// A close while still HANDSHAKING is reported as a refused
								// connection, which also forces the disconnect.
								if (clientStatus == ClientStatus.HANDSHAKING) {
									print("Connection refused!");
									onConnectionRefused();
								} else {
									print("Connection closed!");
									forceDisconnect("Connection closed", canReconnect());	
								}
							}
						}
					});
					// The reader starts before the handshake is sent; its callbacks block on the
					// client's lock until wait() below releases it.
					socketReader.start();
					onConnect();
					sendHandshake();
					
					// Released only by the notify in forceDisconnect.
					wait();
				}
				// Uses the non-short-circuit &, so both flags are read; either one false ends the
				// loop.
				if (!(willAutoReconnect & canReconnect)) {
					print("Not reconnecting.");
					break;
				}
				print("Reconnecting in " + (TIME_RECONNECT_REST/1000) + " seconds...");
				Thread.sleep(TIME_RECONNECT_REST);
			}while (canReconnect());
		}catch (Exception e){
			printException(e);
		}
		// Reached after the loop ends or after any exception from it.
		if (killPostDisconnect)
			System.exit(1);
	}
	
	private final void onConnect(){
		for (OnConnect listener : onConnectListeners)
			listener.onConnect();
	}
	/**
	 * Listeners are called in the order added; one added twice is called twice, and remove drops
	 * its first occurrence.
	 */
	public final void addOnConnectListener(OnConnect listener){
		onConnectListeners.add(listener);
	}
	public final void removeOnConnectListener(OnConnect listener){
		onConnectListeners.remove(listener);
	}
	
	private final void onDisconnect(String reason){
		for (OnDisconnect listener : onDisconnectListeners)
			listener.onDisconnect(reason);
	}
	public final void addOnDisconnectListener(OnDisconnect listener){
		onDisconnectListeners.add(listener);
	}
	public final void removeOnDisconnectListener(OnDisconnect listener){
		onDisconnectListeners.remove(listener);
	}
	
	private final void onConnectionRefused(){
		for (OnConnectionRefused listener : onConnectionRefusedListeners)
			listener.onConnectionRefused();
		// After the refused listeners run, the client disconnects, reconnecting only if
		// canReconnect is already true.
		forceDisconnect("Connection refused or lost (Is the server down?)", canReconnect());
	}
	public final void addOnConnectionRefusedListener(OnConnectionRefused listener){
		onConnectionRefusedListeners.add(listener);
	}
	public final void removeOnConnectionRefusedListener(OnConnectionRefused listener){
		onConnectionRefusedListeners.remove(listener);
	}
	
	public final void onLogin(){
		for (OnLogin listener : onLoginListeners)
			listener.onLogin();
	}
	public final void addOnLoginListener(OnLogin listener){
		onLoginListeners.add(listener);
	}
	public final void removeOnLoginListener(OnLogin listener){
		onLoginListeners.remove(listener);
	}
	
	public final void onLoginFail(){
		for (OnLoginFail listener : onLoginFailListeners)
			listener.onLoginFail();
	}
	public final void addOnLoginFailListener(OnLoginFail listener){
		onLoginFailListeners.add(listener);
	}
	public final void removeOnLoginFailListener(OnLoginFail listener){
		onLoginFailListeners.remove(listener);
	}
	
	public final void onUserJoin(String user, boolean isSelf, Channel channel){
		for (OnJoin listener : onJoinListeners)
			listener.onUserJoin(user, isSelf, channel);
	}
	public final void addOnJoinListener(OnJoin listener){
		onJoinListeners.add(listener);
	}
	public final void removeOnJoinListener(OnJoin listener){
		onJoinListeners.remove(listener);
	}
	
	public final void onUserJoinFail(Channel channel, String reason){
		for (OnJoinFail listener : onJoinFailListeners)
			listener.onUserJoinFail(channel, reason);
	}
	public final void addOnJoinFailListener(OnJoinFail listener){
		onJoinFailListeners.add(listener);
	}
	public final void removeOnJoinFailListener(OnJoinFail listener){
		onJoinFailListeners.remove(listener);
	}
	
	public final void onUserPart(String userName, boolean isSelf, Channel channel, String reason){
		for (OnPart listener : onPartListeners)
			listener.onUserPart(userName, isSelf, channel, reason);
	}
	public final void addOnPartListener(OnPart listener){
		onPartListeners.add(listener);
	}
	public final void removeOnPartListener(OnPart listener){
		onPartListeners.remove(listener);
	}
	
	public final void onUserChat(String user, Channel channel, String msg){
		// Messages in DATASHARE or DSGATEWAY go only to BDS listeners, with tablumps stripped;
		// chat listeners never see them.
		if (channel.equals(Channel.DATASHARE) | channel.equals(Channel.DSGATEWAY))
			onBDSMessage(user, TabLumps.parseTabLumpsUnformatted(msg), channel);
		else {
			for (OnChat listener : onChatListeners)
				listener.onUserChat(user, channel, msg);
		}
	}
	public final void addOnChatListener(OnChat listener){
		onChatListeners.add(listener);
	}
	public final void removeOnChatListener(OnChat listener){
		onChatListeners.remove(listener);
	}
	
	private final void onBDSMessage(String user, String msg, Channel channel) {
		for (OnBDSMessage listener : onBDSMessageListeners)
			listener.onBDSMessage(user, msg, channel);
	}
	public final void addOnBDSMessageListener(OnBDSMessage listener){
		onBDSMessageListeners.add(listener);
	}
	public final void removeOnBDSMessageListener(OnBDSMessage listener){
		onBDSMessageListeners.remove(listener);
	}
	
	public final void onUserKicked(String userName, boolean isSelf, Channel channel, String reason){
		for (OnKick listener : onKickListeners)
			listener.onUserKicked(userName, isSelf, channel, reason);
	}
	public final void addOnKickListener(OnKick listener){
		onKickListeners.add(listener);
	}
	public final void removeOnKickListener(OnKick listener){
		onKickListeners.remove(listener);
	}
	
	public final void onPacket(Packet packet){
		for (OnPacket listener : onPacketListeners)
			listener.onPacket(packet);
	}
	public final void addOnPacketListener(OnPacket listener){
		onPacketListeners.add(listener);
	}
	public final void removeOnPacketListener(OnPacket listener){
		onPacketListeners.remove(listener);
	}
	
	public final void onPrivChange(String user, String privName, String by, Channel channel){
		for (OnPrivChange listener : onPrivChangeListeners)
			listener.onPrivChange(user, privName, by, channel);
	}
	public final void addOnPrivChangeListener(OnPrivChange listener){
		onPrivChangeListeners.add(listener);
	}
	public final void removeOnPrivChangeListener(OnPrivChange listener){
		onPrivChangeListeners.remove(listener);
	}
	
	public final void onServerError(String error){
		for (OnServerError listener : onServerErrorListeners)
			listener.onServerError(error);
	}
	public final void addOnServerErrorListener(OnServerError listener){
		onServerErrorListeners.add(listener);
	}
	public final void removeOnServerErrorListener(OnServerError listener){
		onServerErrorListeners.remove(listener);
	}
	
	public final void onWhois(Whois whois){
		for (OnWhois listener : onWhoisListeners)
			listener.onWhois(whois);
	}
	public final void addOnWhoisListener(OnWhois listener){
		onWhoisListeners.add(listener);
	}
	public final void removeOnWhoisListener(OnWhois listener){
		onWhoisListeners.remove(listener);
	}
	
	public final void setStatus(ClientStatus status){
		// onStatusChange fires only on a real change; setting the same status twice calls it once.
		if (clientStatus != status){
			clientStatus = status;
			onStatusChange(clientStatus);
		}
	}
	public final ClientStatus getStatus(){
		return clientStatus;
	}
	
	/**
	 * A token equal to null, "null" or "" counts as missing. Only SIMPLE fetches a new one.
	 * STATIC_TOKEN expects setUserDamnToken to have been called. Every failure falls back to NONE
	 * and leaves the token null, which ends run()'s loop.
	 */
	public void initDamnToken(){
		boolean hasDamnToken = userDamnToken != null;
		if (hasDamnToken){
			hasDamnToken = !userDamnToken.equals("null");
			if (hasDamnToken)
				hasDamnToken = !userDamnToken.equals("");	
		}
		
		if (!hasDamnToken){
			if (authType != null){
				switch (authType){
				case SIMPLE:
				case STATIC_TOKEN:
					break;
				default:
					setAuthType(AuthType.NONE);
					print("ERROR: Unsupported authType: " + authType + ".");
				}
			} else {
				print("ERROR: authType not selected.");
				setAuthType(AuthType.NONE);
			}
			
			// After the checks above authType is SIMPLE, STATIC_TOKEN or NONE, so only SIMPLE
			// fetches a token here.
			if ((authType != AuthType.NONE) && (authType != AuthType.STATIC_TOKEN)){
				if (authType == AuthType.SIMPLE){
					if (userName == null) {
						print("ERROR: AuthType " + authType + " requires the userName feild.");
						setAuthType(AuthType.NONE);
					}
					else if (userPassword == null) {
						print("ERROR: AuthType " + authType + " requires the userPassword feild.");
						setAuthType(AuthType.NONE);
					}
					else {
						// A null result from SimpleAuth counts as a login failure and drops the
						// type to NONE.
						setUserDamnToken(SimpleAuth.retrieveDamnToken(getAgent(), userName, userPassword));
						if (userDamnToken == null) {
							print("ERROR: Bad username or password.");
							setAuthType(AuthType.NONE);
						}
					}
				} else {
					print("ERROR: Unknown authType: " + authType + ".");
					setAuthType(AuthType.NONE);
				}
			}
			// A STATIC_TOKEN client reaching here has no usable token, since none was set
			// beforehand.
			if (authType == AuthType.STATIC_TOKEN){
				print("ERROR: AuthType " + authType + " requires a damnToken.");
				setAuthType(AuthType.NONE);
			}
		} else {
			print("Has auth.");
		}
	}
	
	public final void setAuthType(AuthType authType){
		if (this.authType != authType){
			this.authType = authType;
			print("AuthType set to " + authType + ".");
		}
	}
	public final AuthType getAuthType(){
		return authType;
	}
	
	private final boolean connect(){
		boolean success = true;
		
		try {
			// A new socket is made on every attempt, replacing the previous reader and writer
			// fields.
			sock = new Socket();
			sock.setSoTimeout(TIMEOUT_PACKET);
			sock.connect(address, TIMEOUT_SOCKET);
			
			reader = new DataInputStream(sock.getInputStream());
			writer = new PrintWriter(sock.getOutputStream(), true);
			// For DAMN_PROXY servers an HTTP upgrade request is written first, before the
			// handshake packet.
			if (serverInfo.type == ServerInfo.Type.DAMN_PROXY){
				writer.write("GET /chat/ws HTTP/1.1\n"
						+ "Host: www.google.com\n"
						+ "Upgrade: websocket\n"
						+ "Connection: Upgrade\n"
						+ "Orgin: http://www.google.com\n"
						+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\n"
						+ "Sec-WebSocket-Protocol: chat\n"
						+ "Sec-WebSocket-Version: 13\n\n");
				writer.flush();
			}
		} catch (Exception e) {
			printException(e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Recursive: with maxAttempts 4 it tries attempts 1 to 4, printing "attempt n/4" after each
	 * failure, and yields between tries without waiting.
	 */
	private final boolean retryConnect(int maxAttempts, int curAttempt){
		boolean connected = true;
		
		if (curAttempt == 1)
			print("Connecting to " + address + "...");
		if (!connect()){
			print("Failed to connect, attempt " + curAttempt + "/" + maxAttempts + ".");
			Thread.yield();
			if (maxAttempts > curAttempt)
				connected = retryConnect(maxAttempts, ++curAttempt);
			else
				connected = false;
		} else {
			print("Connected successfully.");
		}
		return connected;
	}
	
	private final void sendHandshake() throws Exception {
		setStatus(ClientStatus.HANDSHAKING);
		// Only the first line differs by server type; the agent and os lines follow in both.
		if (serverInfo.type == ServerInfo.Type.DAMN)
			sendRaw("dAmnClient " + PROTOCOL_VERSION + "\n" + "agent=" + getAgent() + "\n" + "os=" + clientOS + "\n");
		else
			sendRaw("chatclient " + PROTOCOL_VERSION + "\n" + "agent=" + getAgent() + "\n" + "os=" + clientOS + "\n");
	}
	
	public final void sendLogin(String user, String pk) throws Exception{
		// pk carries the auth token for the named user.
		sendRaw("login " + user +  "\n" + "pk=" + pk +  "\n" );
	}
	
	public final void sendJoinChannel(String channel){
		if (channel.length() > 0)
			if (channel.charAt(0) == '@')
				sendJoinPChat(channel.substring(1, channel.length()));
			else if (channel.charAt(0) == '#')
				sendJoinRoom(channel.substring(1, channel.length()));
			else
				sendJoinRoom(channel);
	}
	
	public final void sendJoinChannel(Channel channel){
		if (channel.type == ChannelType.PCHAT){
			// Private chats are joined by the shared name from getPChatName, so both users address
			// the same channel.
			sendRaw("join pchat:" + getPChatName(channel.name) + "\n");
		} else
			sendRaw("join chat:" + channel.name + "\n");
	}
	
	public final void sendJoinRoom(String roomName){
		sendRaw("join chat:" + roomName + "\n");
	}
	
	public final void sendPartChannel(Channel channel){
		if (channel.type == ChannelType.PCHAT){
			sendRaw("part pchat:" + getPChatName(channel.name) + "\n");
		} else
			sendRaw("part chat:" + channel.name + "\n");
	}

	/**
	 * A name that is not in the channel list sends nothing.
	 */
	public final void sendPartChannel(String channelName){
		Channel channel = getChannel(channelName);
		if (channel != null)
			sendPartChannel(channel);
	}
	
	public final void sendJoinPChat(String user){
		sendRaw("join pchat:" + getPChatName(user) + "\n");
	}
	
	public final void sendDisconnect(){
		// Saving happens before isShuttingdown is set, so the forceDisconnect that follows does
		// not save again.
		if (canReconnect())
			saveChannelList();
		
		isShuttingdown = true;
		sendRaw("disconnect\n");
	}
	
	public final void sendWhois(Channel channel){
		if (channel.type == ChannelType.PCHAT)
			sendRaw("get pchat:" + getPChatName(channel.name) + "\n" + "p=members\n");
		else
			sendRaw("get chat:" + channel.name + "\n" + "p=members\n");
	}
	
	public final void sendWhois(String userName){
		sendRaw("get login:" + userName + "\n" + "p=info\n");
	}
	
	public final void sendPing(){
		// Servers other than LLAMA get a whois for the client's own name as a keep-alive; any
		// reply resets the timeout count.
		if (serverInfo.type == ServerInfo.Type.LLAMA)
			sendRaw("ping\n");
		else
			sendWhois(userName);
	}
	
	public final void sendSetProperty(Channel channel, String propertyName, String propertyVal){
		// The value goes in the packet body, after the blank line.
		sendRaw("set chat:" + channel.name + "\n" + "p=" + propertyName + "\n\n" + propertyVal);
	}
	
	public final void sendPromote(Channel channel, String userName, String privClass){
		// A null privClass sends the command with no class body.
		if (privClass == null)
			sendRaw("send chat:" + channel.name + "\n\n" + "promote " + userName + "\n");
		else
			sendRaw("send chat:" + channel.name + "\n\n" + "promote " + userName + "\n\n" + privClass);
	}
	
	public final void sendDemote(Channel channel, String userName, String privClass){
		if (privClass == null)
			sendRaw("send chat:" + channel.name + "\n\n" + "demote " + userName + "\n");
		else
			sendRaw("send chat:" + channel.name + "\n\n" + "demote " + userName + "\n\n" + privClass);
	}
	
	public final void sendKick(Channel channel, String userName, String reason){
		// A null reason sends a kick with an empty body.
		if (reason == null)
			sendRaw("kick chat:" + channel.name + "\n" + "u=" + userName + "\n\n");
		else
			sendRaw("kick chat:" + channel.name + "\n" + "u=" + userName + "\n\n" + reason);
	}
	
	public final void sendBan(Channel channel, String userName){
		sendRaw("send chat:" + channel.name + "\n\n" + "ban " + userName + "\n");
	}
	
	public final void sendUnBan(Channel channel, String userName){
		sendRaw("send chat:" + channel.name + "\n\n" + "unban " + userName + "\n");
	}
	
	public final void sendMsg(String text, Channel channel){
		// Only sendMsg encodes emotes and runs PasteBin processing; sendNPMsg and sendActionMsg
		// send text as given.
		if (emoteCloud != null && useEmoteCloud)
			text = emoteCloud.encodeEmoteCloud(text);
		text = PasteBin.proccessText(text);
		
		if (channel.type == ChannelType.PCHAT)
			sendRaw("send pchat:" + getPChatName(channel.name) + "\n\n" + "msg main\n\n" + text);
		else
			sendRaw("send chat:" + channel.name + "\n\n" + "msg main\n\n" + text);
	}
	
	public final void sendNPMsg(String text, Channel channel){
		if (channel.type == ChannelType.PCHAT)
			sendRaw("send pchat:" + getPChatName(channel.name) + "\n\n" + "npmsg main\n\n" + text);
		else
			sendRaw("send chat:" + channel.name + "\n\n" + "npmsg main\n\n" + text);
	}
	
	public final void sendActionMsg(String text, Channel channel){
		if (channel.type == ChannelType.PCHAT)
			sendRaw("send pchat:" + getPChatName(channel.name) + "\n\n" + "action main\n\n" + text);
		else
			sendRaw("send chat:" + channel.name + "\n\n" + "action main\n\n" + text);
	}
	
	/**
	 * Synchronized so two callers can't chain after the same lastWrite; each write uses the writer
	 * in place when it is queued.
	 */
	public final synchronized void sendRaw(String rawData) {
		// Writes on a separate thread, after the previous write.
		lastWrite = new NetWriteThread(writer, rawData, lastWrite);
	}
	
	public final boolean isConnected(){
		try {
			if (sock != null
			 && reader != null
			 && writer != null
			 && sock.isConnected()
			 && !sock.isClosed()
			 && !sock.isInputShutdown()
			 && !sock.isOutputShutdown())
				return true;
		} catch (Exception e){
			e.printStackTrace();
		}
		// Any failed check also sets the status to OFFLINE, as a side effect of only asking.
		setStatus(ClientStatus.OFFLINE);
		return false;
	}
	
	public final void forceDisconnect(String reason, boolean allowReconnect){
		// The flag set here is what run() checks when deciding to loop again.
		canReconnect = allowReconnect;
		if (!isShuttingdown && canReconnect)
			saveChannelList();
		isShuttingdown = true;
		
		// The reader is stopped before the socket is closed.
		if (socketReader != null)
			socketReader.stopReading();
		
		try {
			sock.close();
		} catch (Exception e) {}
		sock = null;
		
		if (reason == null)
			print("Disconnected");
		else
			print("Disconnected " + reason);
		
		// Every channel still in the list gets a "has left" line, with the reason in brackets when
		// one is given; the list itself is kept.
		ArrayList<Channel> channels = getChannels();
		Channel channel;
		String msg;
		for (int i = 0; i < channels.size(); i++){
			channel = channels.get(i);
			msg = userName + " has left ";
			msg += channel.toString();
			if (reason != null)
				msg += " [" + reason + "]";
			printChat(channel, null, msg);
		}
		onDisconnect(reason);
		// run() is woken only when its thread is in wait(); if it is sleeping between reconnects,
		// nothing is notified.
		if (getState() == State.WAITING)
			synchronized(this) {
				try {
					notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
	
	private final void saveChannelList(){
		savedChannels = new ArrayList<Channel>();
		Channel channel;
		
		for (int i = 0; i < channels.size(); i++){
			channel = channels.get(i);
			// Blacklist entries are compared with the lowercased channel string, so they must be
			// stored in lower case to match.
			if (!blackListedChannelLogs.contains(channel.toString().toLowerCase()))
				savedChannels.add(channel);
		}
		
		print("Saved channels");
	}
	
	public final boolean isDisconnecting(){
		return isShuttingdown;
	}
	
	public final void setServerInfo(ServerInfo serverInfo) throws Exception{
		// The server can only be changed while no connection is open.
		if (isConnected())
			throw new Exception("You cannot change the server information while the client is connected.");
		this.serverInfo = serverInfo;
	}
	
	public final ArrayList<Channel> getChannels(){
		return channels;
	}
	
	public final Channel getChannel(Channel channel){
		return (channel != null) ? getChannel(channel.name, channel.type) : null;
	}
	
	public final Channel getChannel(String channelName, ChannelType channelType){
		Channel channel;
		for (int i = 0; i < channels.size(); i++){
			channel = channels.get(i);
			// Names match ignoring case; the type must match exactly.
			if (channel.name.toLowerCase().equals(channelName.toLowerCase()) && (channel.type == channelType))
				return channel;
		}
		return null;
	}
	
	public final Channel getChannel(String channelName){
		Channel channel;
		for (int i = 0; i < channels.size(); i++){
			channel = channels.get(i);
			// Matches either the bare name or the channel's string form, ignoring case; the first
			// match in list order wins.
			if (channel.name.toLowerCase().equals(channelName.toLowerCase()) || channel.toString().toLowerCase().equals(channelName.toLowerCase()))
				return channel;
		}
		return null;
	}
	
	public final void addChannel(Channel newChannel){
		// A duplicate is ignored and onAddTab is not called for it.
		if (getChannel(newChannel) == null){
			channels.add(newChannel);
			onAddTab(newChannel);
		}
	}
	
	public void removeChannel(String channelName){
		for (int i = 0; i < getChannels().size(); i++)
			if (getChannels().get(i).name.equals(channelName)){
				getChannels().remove(i);
				break;
			}
	}
	
	public void print(){
		System.out.println();
	}
	public void print(Object output){
		// Each line is prefixed with a timestamp and a " | " separator.
		System.out.println(Util.getTimeStamp() + " | " + output.toString());
	}
	public synchronized void printChat(Channel channel, String user, String msg) {
		if (!blackListedChannelLogs.contains(channel.toString().toLowerCase())){
			String text = channel.toString() + " | ";
			// A null user marks a system line, printed as given; chat lines get the sender in
			// angle brackets and tablumps stripped.
			if (user != null)
				msg = "<" + user + "> " + TabLumps.parseTabLumpsUnformatted(msg);
			text += msg;
			print(text);
		}
	}
	public synchronized void printChatAction(Channel channel, String user, String msg){
		if (!blackListedChannelLogs.contains(channel.toString().toLowerCase()))
			print(channel.toString() + " | *** " + user + ": " + TabLumps.parseTabLumpsUnformatted(msg) + " ***");
	}
	
	public synchronized void printException(Exception e){
		e.printStackTrace();
	}
	
	public final String getPChatName(Packet pkt){
		String pChatName = null;
		// The param is split on runs of colons; for example with userName "Zed", "pchat:amy:Zed"
		// gives "amy" and "pchat:Zed:Zed" gives null.
		if (pkt.getParam().split("[:]+")[1].equals(userName))
			if (pkt.getParam().split("[:]+")[2].equals(userName))
				pChatName = null;
			else
				pChatName = pkt.getParam().split("[:]+")[2];
		else
			pChatName = pkt.getParam().split("[:]+")[1];
		return pChatName;
	}
	/**
	 * For example, with userName "Zed" and user "amy", 'z' > 'a' gives "amy:Zed". With "ann"
	 * and "anna" the shorter name comes first, giving "ann:anna". Names equal ignoring case give
	 * thisName first.
	 */
	public final String getPChatName(String user){
		// Joins both names, ordered case-insensitively, so both sides get the same pchat name.
		String thisName = userName;
		int curIndex = 0;
		while (thisName.length() != curIndex){
    		if (user.length() == curIndex)
    			return user + ":" + thisName;
    		if (thisName.toLowerCase().charAt(curIndex) < user.toLowerCase().charAt(curIndex))
    			return thisName + ":" + user;
    		if (thisName.toLowerCase().charAt(curIndex) > user.toLowerCase().charAt(curIndex))
    			return user + ":" + thisName;
    		curIndex++;
    	}
    	return thisName + ":" + user;
    }
	
	public final String getAgent(){
		return clientAgent;
	}
	public final void setAgent(String agentData){
		clientAgent = agentData;
	}
	public final void appendAgent(String agentData){
		// For example, appendAgent("Bot/1") on the starting agent gives "Bot/1 " followed by the
		// backbone name and version.
		clientAgent = agentData + " " + clientAgent;
	}
	
	public final void setCanReconnect(boolean canReconnect){
		this.canReconnect = canReconnect;
	}
	public final boolean canReconnect(){
		return canReconnect;
	}
	
	public final ClientStatus getClientStatus(){
		return clientStatus;
	}
	
	public final String getClientName(){
		return clientName;
	}
	public final void setClientVersion(String clientVersion){
		// This and the setters below refuse changes while LOGGED_ON, printing an error and keeping
		// the old value.
		if (getStatus() == ClientStatus.LOGGED_ON)
			print("ERROR: Client tried to change client version while client is " + getStatus() + "!");
		else
			this.clientVersion = clientVersion;
	}
	public final String getClientVersion(){
		return clientVersion;
	}
	public final String getUserName(){
		return userName;
	}
	public final void setUserName(String userName){
		if (getStatus() == ClientStatus.LOGGED_ON)
			print("ERROR: Client tried to change userName while client is " + getStatus() + "!");
		else
			this.userName = userName;
	}
	public final String getUserDamnToken(){
		return userDamnToken;
	}
	/**
	 * Not final, unlike the other setters, so a subclass may override how the token is stored.
	 */
	public void setUserDamnToken(String damnToken){
		if (getStatus() == ClientStatus.LOGGED_ON)
			print("ERROR: Client tried to change damnToken while client is " + getStatus() + "!");
		else
			this.userDamnToken = damnToken;
	}
	public final void setUserPassword(String password){
		if (getStatus() == ClientStatus.LOGGED_ON)
			print("ERROR: Client tried to change userPassword while client is " + getStatus() + "!");
		else
			this.userPassword = password;
	}
	
	// Abstract methods for listeners
	public abstract void onUpdateProperties(PropertyType propertyType, Channel channel);
	/**
	 * Called by addChannel only when a channel is newly added.
	 */
	public abstract void onAddTab(Channel channel);
	/**
	 * Called by setStatus on every real status change, including the first one made during
	 * construction.
	 */
	protected abstract void onStatusChange(ClientStatus connectState); 
	
}
