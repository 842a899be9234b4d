/*
 * Chat client built on the base client that adds local commands, a saved ignore list, away
 * handling and a bot-data protocol sent with sendNPMsg in the data-share channel. The constructor
 * wires everything: it mounts the local commands, registers two capability handlers (bot check and
 * client link) in bdsHandlers, and adds join, part, kick, chat, client-link and whois listeners.
 * Incoming bot-data messages reach onBDSMessage, are split into namespace, category and command,
 * and are offered to each handler in turn until one claims them. Output goes through
 * getFormatedOutput, which renders each line as HTML in one of four layouts for the attached GUI;
 * without a GUI the print methods drop their output.
 */
package net.eldador.llama.cria;

import com.telvania.dAmn.dAmnClient;
import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.PrivClass;
import com.telvania.dAmn.util.TabLumps;
import com.telvania.dAmn.util.User;
import com.telvania.dAmn.util.Util;
import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.WhoisConnection;
import com.telvania.dAmn.util.enumeration.AuthType;
import com.telvania.dAmn.util.enumeration.ClientStatus;
import com.telvania.dAmn.util.enumeration.PropertyType;
import com.telvania.dAmn.util.interfaces.OnBDSMessage;
import com.telvania.dAmn.util.interfaces.OnChat;
import com.telvania.dAmn.util.interfaces.OnJoin;
import com.telvania.dAmn.util.interfaces.OnKick;
import com.telvania.dAmn.util.interfaces.OnPart;
import com.telvania.dAmn.util.interfaces.OnWhois;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.eldador.llama.cria.command.local.LocalCommand;
import net.eldador.llama.cria.command.local.LocalCommandAdmin;
import net.eldador.llama.cria.command.local.LocalCommandAway;
import net.eldador.llama.cria.command.local.LocalCommandAwayReturn;
import net.eldador.llama.cria.command.local.LocalCommandBan;
import net.eldador.llama.cria.command.local.LocalCommandChat;
import net.eldador.llama.cria.command.local.LocalCommandClear;
import net.eldador.llama.cria.command.local.LocalCommandCommands;
import net.eldador.llama.cria.command.local.LocalCommandDemote;
import net.eldador.llama.cria.command.local.LocalCommandDisconnect;
import net.eldador.llama.cria.command.local.LocalCommandHardDisconnect;
import net.eldador.llama.cria.command.local.LocalCommandHelp;
import net.eldador.llama.cria.command.local.LocalCommandIgnore;
import net.eldador.llama.cria.command.local.LocalCommandIgnoreList;
import net.eldador.llama.cria.command.local.LocalCommandJoin;
import net.eldador.llama.cria.command.local.LocalCommandKick;
import net.eldador.llama.cria.command.local.LocalCommandMe;
import net.eldador.llama.cria.command.local.LocalCommandNPMsg;
import net.eldador.llama.cria.command.local.LocalCommandPart;
import net.eldador.llama.cria.command.local.LocalCommandPromote;
import net.eldador.llama.cria.command.local.LocalCommandRaw;
import net.eldador.llama.cria.command.local.LocalCommandTitle;
import net.eldador.llama.cria.command.local.LocalCommandTopic;
import net.eldador.llama.cria.command.local.LocalCommandUnignore;
import net.eldador.llama.cria.command.local.LocalCommandWhois;
import net.eldador.llama.cria.gui.Color;
import net.eldador.llama.cria.gui.GUI;
import net.eldador.llama.cria.util.interfaces.OnBDSSplitMessage;
import net.eldador.llama.cria.util.interfaces.OnCLink;

/**
 * Only onBDSMessage is registered with the base client as this object's own listener; join, part,
 * kick, chat, client-link and whois handling is added as anonymous listeners in the constructor.
 */
public class Cria extends dAmnClient implements OnJoin, OnPart, OnChat, OnKick, OnBDSMessage
{
	/**
	 * Reported to the base client and in the agent string, and part of the bot-check hash, so
	 * changing it changes every bot-check answer.
	 */
	private static final String CRIA_VERSION = "0.42";
	private static final String CRIA_BUILD = "42";
	private static final String CRIA_NAME = "Cria";
	
	/**
	 * Sent as clientVersion/BDS_VERSION in bot-check replies and also folded into their hash.
	 */
	private static final String BDS_VERSION = "0.4";
	
	/**
	 * Returned by getLocalTrigger for callers that detect local commands in typed input.
	 */
	private static final String TRIGGER_LOCAL = "/"; 	
	
	//an array list that contains all local commands
	private ArrayList<LocalCommand> localCommands;
		
	//tracks channels
	private ArrayList<Channel> channels;
	/**
	 * Parallel to channels: index i holds the row-shading flag for channels.get(i). Both lists are
	 * created lazily by getChannelHighlight and always grow together.
	 */
	private ArrayList<Boolean> channelHightlights;
	
	/**
	 * fileIgnoreList is built by plain string concatenation of the directory path and file name in
	 * setIgnoreFile, so the directory path needs its own trailing separator.
	 */
	private File dirIgnoreList;
	private File fileIgnoreList;

	/**
	 * Set by onStatusChange and read through getSystemStatusColor; it stays null until the first
	 * status change.
	 */
	private Color statusColor;	
	
	//gui variables
	protected GUI gui;
	/**
	 * Written together with isAway by setAway; hasAwayMessage treats both null and empty as no
	 * message.
	 */
	protected String awayMsg;
	protected boolean isAway;
	/**
	 * Picks the HTML layout in getFormatedOutput; a value matching none of its four branches
	 * produces an empty string.
	 */
	protected ChatFormat chatFormat;
	protected boolean showTimestamp;
	protected boolean showColors;
	/**
	 * Only read by the DAMN_MESSENGER layout.
	 */
	protected boolean showAvatars;
	/**
	 * When false, onStatusChange blacklists the data-share and gateway channel logs at logon, so
	 * the join listener opens no tabs for them.
	 */
	protected boolean showDataShare;
	
	//botdata stuff
	private ArrayList<String> caps;
	/**
	 * Tried in insertion order by onBDSMessage; the first handler to return true ends the search,
	 * so a handler must return false for messages it does not own.
	 */
	private ArrayList<OnBDSSplitMessage> bdsHandlers;
	/**
	 * Holds user names; addIgnore, removeIgnore and isIgnored lower-case their argument, so
	 * matching ignores case as long as the stored entries are lower case.
	 */
	private ArrayList<String> ignoreList;
	
	//events
	private ArrayList<OnCLink> onCLinkListeners;
	/**
	 * Each dispatcher calls every registered OnCLink listener in registration order. They rely on
	 * onCLinkListeners, which the constructor creates after mountLocalCommands has run.
	 */
	private final void onCLinkRequest(String requestingClient) { for(int i = 0; i < onCLinkListeners.size(); i++) { onCLinkListeners.get(i).onCLinkRequest(requestingClient); } }
	private final void onCLinkAccept(String respondingClient) { for(int i = 0; i < onCLinkListeners.size(); i++) { onCLinkListeners.get(i).onCLinkAccept(respondingClient); } }
	private final void onCLinkReject(String respondingClient, String reason) { for(int i = 0; i < onCLinkListeners.size(); i++) { onCLinkListeners.get(i).onCLinkReject(respondingClient, reason); } }
	public final void removeOnCLinkListener(OnCLink listener) { onCLinkListeners.remove(listener); }
	/**
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 */
	public final void addOnCLinkListener(OnCLink listener) { onCLinkListeners.add(listener); }
	
	/**
	 * The whois listener compares each entry with the lower-cased reply name using exact equals,
	 * so entries must already be lower case to match.
	 */
	public ArrayList<String> whoisRequests;
	
	/**
	 * mountLocalCommands runs before caps, bdsHandlers and onCLinkListeners exist, so a command's
	 * mount step cannot use addCap, addBDSHandler or addOnCLinkListener at that point.
	 */
	public Cria(ReleasePlatform releasePlatform) throws Exception 
	{
		// The client name is the product name joined to the platform's toString with a hyphen.
		// That name also feeds the bot-check hash.
		super(CRIA_NAME + "-" + releasePlatform.toString(), CRIA_VERSION);
		
		// Adds name/version to the agent string, here Cria/0.42.
		appendAgent(CRIA_NAME + "/" + CRIA_VERSION);
		setAuthType(AuthType.SIMPLE);
		
		chatFormat = ChatFormat.TABLE;
		showTimestamp = true;
		showColors = true;
		showAvatars = false;
		showDataShare = false;
		useEmoteCloud = true;
		
		mountLocalCommands();
		
		caps = new ArrayList<String>();
		bdsHandlers = new ArrayList<OnBDSSplitMessage>();
		onCLinkListeners = new ArrayList<OnCLink>();
		
		// Each capability is added just before its handler, so the CAPS packet sent on joining
		// data-share lists BOTCHECK first and then CLINK.
		addCap("BOTCHECK"); addBDSHandler(new OnBDSSplitMessage()
		{
			public boolean onBDSSplitMessage(String sender, String ns, String cat, String cmd, String msg, Channel channel) 
			{
				boolean handled = true;
				String userName = getUserName().toLowerCase();
				// ns and cat arrive upper-cased from onBDSMessage. The handler claims ALL, DIRECT,
				// OK and DENIED (returns true) even when it sends nothing, so later handlers never
				// see them. Any other BOTCHECK command falls through to false.
				if(	ns.equals("BDS")
						&& cat.equals("BOTCHECK"))
				{
					if(cmd.equals("ALL"))
					{
						// ALL is answered only when Util reports the sender as a police bot in
						// this channel.
						if(Util.isPoliceBot(sender, channel))
						{
							sendBotCheck(sender, channel);
						}
						
						return handled;
					}
					else if(cmd.equals("DIRECT"))
					{
						// DIRECT carries a comma list of target names in its first parameter, with
						// no police-bot check. For example "bob,,Alice" splits on runs of commas
						// into bob and Alice, and user alice would reply once.
						String[] params = Util.getParams(msg, 1)[0].split("[,]+");
						
						for(int i = 0; i < params.length; i++)
						{
							if(params[i].toLowerCase().equals(userName))
							{
								sendBotCheck(sender, channel);
								return handled;
							}
						}
						
						return handled;
					}
					else if(cmd.equals("OK"))
					{
						if(Util.isPoliceBot(sender, channel))
						{
							String[] params = Util.getParams(msg, 1);
							
							// An OK naming this user means the check passed, so the data-share
							// channel is joined.
							if(params[0].toLowerCase().equals(userName))
							{
								//we're good, join the channel
								sendJoinChannel(Channel.DATASHARE);
								
								// The gateway is left only if this user's privilege class there is
								// Visitors; with a higher class the client stays in the gateway.
								if(Util.getPrivClassOf(userName, getChannel(Channel.DSGATEWAY)).equals("Visitors"))
								{
									sendPartChannel(Channel.DSGATEWAY);
								}
								
								return handled;
							}
						}
						return handled;
					}
					else if(cmd.equals("DENIED"))
					{
						if(Util.isPoliceBot(sender, channel))
						{
							String[] params = Util.getParams(msg, 2);
							
							if(params[0].toLowerCase().equals(userName))
							{
								// params[1] is the denial reason sent by the police bot; it is
								// printed as-is into the system tab.
								print("Failed to join #DS. [" + params[1] + "]");
								
								if(Util.getPrivClassOf(userName, getChannel(Channel.DSGATEWAY)).equals("Visitors"))
								{
									sendPartChannel(Channel.DSGATEWAY);
								}
								
								return handled;
							}
						}
						return handled;
					}
				}
				return false;
			}
		});
		addCap("CLINK"); addBDSHandler(new OnBDSSplitMessage()
		{
			public boolean onBDSSplitMessage(String sender, String ns, String cat, String cmd, String msg, Channel channel) 
			{
				boolean handled = true;
				String userName = getUserName().toLowerCase();
				// CDS:LINK ACK, REJECT and REQUEST addressed to this user go to the OnCLink
				// listeners, with the sender as the other client. All three are claimed even when
				// addressed to someone else.
				if(	ns.equals("CDS")
						&& cat.equals("LINK"))
				{
					if(cmd.equals("ACK"))
					{
						if(Util.getParams(msg, 1)[0].toLowerCase().equals(userName))
						{
							onCLinkAccept(sender);
						}
						return handled;
					}
					if(cmd.equals("REJECT")) //alertable
					{
						//client -> CDS:LINK:REJECT:username,message (message is optional)
						
						String[] params; 
						
						// Tries to read a name plus a reason first. If Util.getParams throws for
						// two parameters, it falls back to the name alone, so a REJECT without a
						// reason is still handled.
						try
						{
							params = Util.getParams(msg, 2);
						}
						catch(Exception e)
						{
							params = Util.getParams(msg, 1);
						}
						
						if(params[0].toLowerCase().equals(userName))
						{
							// With a reason, listeners receive it; otherwise they receive null,
							// which notifyCLinkReject treats as no reason.
							if(params.length == 2)
							{
								onCLinkReject(sender, params[1]);
								return handled;
							}
							else
							{
								onCLinkReject(sender, null);
							}
						}
						
						return handled;
					}		
					if(cmd.equals("REQUEST")) //alertable
					{
						String[] params = Util.getParams(msg, 1);
						
						if(params[0].toLowerCase().equals(userName))
						{
							onCLinkRequest(sender);
						}
						return handled;
					}
					
				}
				return false;
			}
		});
		
		whoisRequests = new ArrayList<String>();
		
		// Starts empty; setIgnoreFile later replaces it with the contents of the file.
		ignoreList = new ArrayList<String>();
		
		addOnJoinListener(new OnJoin()
		{
			public void onUserJoin(String userName, boolean isSelf, Channel channel) 
			{
				// Only this user's own joins matter. blackListedChannelLogs is inherited, and
				// onStatusChange fills it with lower-cased names, so the check compares in lower
				// case.
				if(isSelf)
				{
					if(gui != null)
					{
						//add tab
						if(!blackListedChannelLogs.contains(channel.toString().toLowerCase()))
						{
							gui.addNewTab(channel);
						}
					}
					else
					{
						print("gui is null!");
					}
					// Joining data-share announces the capabilities. With the two built-in caps
					// the packet is BDS:PROVIDER:CAPS:BOTCHECK,CLINK.
					if(channel.equals(Channel.DATASHARE))
					{
						//announce packet
						
						StringBuilder capsPacket = new StringBuilder();
						capsPacket.append("BDS:PROVIDER:CAPS:");
						
						ArrayList<String> caps = getCaps();
						
						int numCaps = caps.size();
						
						for(int i = 0; i < numCaps; i++)
						{
							// The comma goes before every entry but the first, so there is no
							// trailing comma; an empty cap list sends just the prefix.
							if(i != 0) 
							{
								capsPacket.append(",");
							}
							capsPacket.append(caps.get(i));
						}
						
						sendNPMsg(capsPacket.toString(), channel);
					}
				}
			}
		});
		
		addOnPartListener(new OnPart()
		{
			public void onUserPart(String userName, boolean isSelf, Channel channel, String reason) 
			{
				if(isSelf)
				{
					if(gui != null)
					{
						//remove tab
						if(!blackListedChannelLogs.contains(channel.toString().toLowerCase()))
						{
							gui.closeTab(channel);
						}
					}
					else
					{
						print("gui is null!");
					}
					
					// Leaving data-share while not shutting down forces a disconnect, and
					// canReconnect decides whether reconnecting follows. isShuttingdown comes from
					// the base client.
					if(channel.equals(Channel.DATASHARE) && !isShuttingdown)
					{
						forceDisconnect("Client left #DataShare.", canReconnect());
					}
				}
			}
		});
		
		addOnKickListener(new OnKick()
		{
			public void onUserKicked(String userName, boolean isSelf, Channel channel, String reason) 
			{
				// Kicks from other channels, or of other users, are ignored here.
				if(channel.equals(Channel.DATASHARE) && isSelf)
				{
					forceDisconnect("Client was kicked from #DataShare.", canReconnect());
				}			
			}
		});
		
		addOnChatListener(new OnChat()
		{
			public void onUserChat(String user, Channel channel, String msg) 
			{
				if(isAway())
				{
					String userName = getUserName();
					if(	user != null
							&& channel.canUserSend
							&& msg.toLowerCase().contains(userName.toLowerCase())
							&& !msg.toLowerCase().contains("-away") 
							&& !user.equalsIgnoreCase(userName) )
					{
						if(hasAwayMessage())
						{
							sendMsg("<abbr title=\"" + user + ": \"></abbr>I am away. [" + getAwayMessage() + "]", channel);
						}
						else
						{
							sendMsg("<abbr title=\"" + user + ": \"></abbr>I am away.", channel);
						}
					}
				}
				 
			}
		});
		// Hooks this object's onBDSMessage into the base client, so bot-data messages reach
		// bdsHandlers.
		addOnBDSMessageListener(this);
						
		addOnCLinkListener(new OnCLink()
		{
			public void onCLinkRequest(String requestingClient)
			{
				// Requests from ignored users are rejected in data-share with the reason "User is
				// blocked". Any other request is acknowledged at once, and the user is shown how
				// to accept it.
				if(isIgnored(requestingClient))
				{
					sendNPMsg("CDS:LINK:REJECT:" + requestingClient + ",User is blocked", Channel.DATASHARE);
					print("<abbr title=\"" + getUserName() + "\">CLINK request rejected. [User is on ignore list]");
				}
				else
				{
					sendNPMsg("CDS:LINK:ACK:" + requestingClient, Channel.DATASHARE);
					notifyCLinkRequest(requestingClient);
				}
			}
			
			public void onCLinkAccept(String respondingClient) 
			{
				print("<abbr title=\"" + getUserName() + "\">CLINK accepted by " + escapeHtml(respondingClient) + ".");
			}
			
			public void onCLinkReject(String respondingClient, String reason) 
			{
				notifyCLinkReject(respondingClient, reason);
			}
		});
		
		addOnWhoisListener(new OnWhois()
		{
			public void onWhois(Whois whois) 							
			{
				// A reply is printed only if its lower-cased user name is in whoisRequests. The
				// method returns after the first match, so a name listed twice prints once.
				for(String user : whoisRequests)
				{
					if(user.equals(whois.userName.toLowerCase()))
					{	
						String msg = "";
						
						// Builds one HTML block: icon and name links, the escaped real name and
						// type name, then one section per connection, with times shown as given in
						// seconds.
						msg += "<a href=\"http://" + whois.userName + ".deviantart.com/\">"; 
						msg += "<img src=\"" + whois.userIcon + "\" width=\"50px\" height=\"50px\" alt=\"" + whois.userName + "\" />";
						msg += "</a>";
						
						msg += "<a href=\"http://" + whois.userName + ".deviantart.com/\">" + whois.symbol + whois.userName + "</a><br/>";
						msg += "&nbsp;&nbsp;<b>&middot;</b>&nbsp;&nbsp;" + escapeHtml(whois.realName) + "<br/>";
						
						msg += "&nbsp;&nbsp;<b>&middot;</b>&nbsp;&nbsp;" + escapeHtml(whois.typeName) + "<br/>";
						
						for(int i = 0; i < whois.connections.size(); i++)
						{
							WhoisConnection conn = whois.connections.get(i);
							
							msg += "<i>Connection " + (i+1) + ":</i><br/>";
							msg += "&nbsp;&nbsp;<b>&middot;</b>&nbsp;&nbsp;<b>Online:</b> " + conn.timeOnline + " sec<br/>";
							msg += "&nbsp;&nbsp;<b>&middot;</b>&nbsp;&nbsp;<b>Idle:</b> " + conn.timeIdle + " sec<br/>";
							msg += "&nbsp;&nbsp;<b>&middot;</b>&nbsp;&nbsp;<b>Chatrooms:</b> ";
							
							for(int j = 0; j < conn.channels.size(); j++)
							{
								// Each channel entry is split on runs of colons and its second
								// field is shown after "#"; for example "chat:Foo" is shown as
								// #Foo.
								msg += "#" + conn.channels.get(j).split("[:]+")[1];
								if(j < (conn.channels.size() - 1))
								{
									msg += ", ";
								}
							}
							// The line break is added only between connections, so the block does
							// not end with an empty line.
							if(i < (whois.connections.size() - 1))
							{
								msg += "<br/>";
							}
						}
						
						print(msg);
						
						return;
					}
				}
			}
		});
	}
	
	private final void notifyCLinkRequest(String requestingClient)
	{
		// The name is escaped once and used both in the text and in the suggested /join @name
		// command.
		String name = escapeHtml(requestingClient);
		print("<abbr title=\"" + getUserName() + "\">" + name + " is requesting a pchat. Type <code>/join @" + name + "</code> to accept.");
	}
	
	private static String escapeHtml(String text)
	{
		if(text == null)
		{
			return null;
		}
		// & is replaced first, so the entities made by the later replacements are not escaped
		// again. For example a<b&c becomes a&lt;b&amp;c. Null passes through as null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	public void notifyCLinkReject(String respondingClient, String reason) 
	{
		String msg;
		msg = "<abbr title=\"" + getUserName() + "\">Your pchat request was rejected by " + escapeHtml(respondingClient) + ".";
		// A null or empty reason adds no bracketed suffix.
		if(reason != null && !reason.equals(""))
		{
			msg += " [" + escapeHtml(reason) + "]";
		}
		print(msg);
	}
	
	public final boolean isAway()
	{
		return isAway;
	}
	public final boolean hasAwayMessage()
	{
		boolean hasMsg = (awayMsg != null);
		if(hasMsg)
		{
			hasMsg = !awayMsg.equals("");
		}
		return hasMsg;
	}
	public final String getAwayMessage()
	{
		return awayMsg;
	}
	/**
	 * The message is stored first, then every channel with canUserSend gets an action, and the
	 * flag is set last, so isAway still reports the old state while the announcements go out. For
	 * example setAway(false, "back") announces "has returned from being away. [back]". Calling
	 * twice with the same state announces twice.
	 */
	public final void setAway(boolean isAway, String msg)
	{
		awayMsg = msg;
		boolean hasMsg = (awayMsg != null);
		if(hasMsg)
		{
			hasMsg = !awayMsg.equals("");
		}
		if(isAway)
		{
			for(Channel channel : getChannels())
			{
				if(channel.canUserSend)
				{
					if(hasMsg)
					{
						sendActionMsg("is away. [" + awayMsg + "]", channel);
					}
					else
					{
						sendActionMsg("is away.", channel);
					}
				}
			}
		}
		else
		{
			for(Channel channel : getChannels())
			{
				if(channel.canUserSend)
				{
					if(hasMsg)
					{
						sendActionMsg("has returned from being away. [" + awayMsg + "]", channel);
					}
					else
					{
						sendActionMsg("has returned from being away.", channel);
					}
				}
			}
		}		
		this.isAway = isAway;
	}

	/**
	 * For example ("data/", "ignore.txt") gives data/ignore.txt. The list is loaded straight away.
	 */
	protected final void setIgnoreFile(String path, String file)
	{
		dirIgnoreList = new File(path);
		fileIgnoreList = new File(path + file);
		createIgnoreList();
	}
	/**
	 * If loading throws, for example because the file is missing, the list stays empty and an
	 * empty file is written, with the directory created if needed. A failure to write is only
	 * printed.
	 */
	private final void createIgnoreList()
	{
		ignoreList = new ArrayList<String>();
		try
		{
			ignoreList = loadIgnoredUsers();
		}
		catch(Exception e)
		{
			try
			{
				saveIgnoredUsers(ignoreList);
			}
			catch(Exception f){ f.printStackTrace(); }
		}
	}
	/**
	 * Each line becomes one entry as written, without lower-casing. The loop stops once no
	 * non-blank token remains, so trailing blank lines are not read.
	 */
	private final ArrayList<String> loadIgnoredUsers() throws Exception
	{
		ArrayList<String> ret = new ArrayList<String>();
		Scanner in = new Scanner(fileIgnoreList);
		while(in.hasNext())
		{
			ret.add(in.nextLine());
		}
		in.close();
		return ret;
	}
	/**
	 * Returns the field itself, so changes made through it reach isIgnored but are not written to
	 * the file.
	 */
	public final ArrayList<String> getIgnoreList()
	{
		return ignoreList;
	}
	/**
	 * Rewrites the whole file with one name per line and CRLF endings.
	 */
	private final void saveIgnoredUsers(ArrayList<String> users) throws Exception
	{
		if(!dirIgnoreList.exists())
		{
			dirIgnoreList.mkdirs();
		}
		FileWriter out = new FileWriter(fileIgnoreList);
		for(int i = 0; i < users.size(); i++)
		{
			out.write(users.get(i) + "\r\n");
		}
		out.flush();
		out.close();
	}
	/**
	 * Names already present are skipped, so duplicates never reach the list or the file. If saving
	 * throws, the name still stays in memory.
	 */
	public final void addIgnore(String userName)
	{
		//ignore
		try
		{
			if(!ignoreList.contains(userName.toLowerCase()))
			{
				ignoreList.add(userName.toLowerCase());
				saveIgnoredUsers(ignoreList);
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	public final void removeIgnore(String userName)
	{
		try
		{
			// The file is rewritten only when the name was actually present and removed.
			if(ignoreList.remove(userName.toLowerCase()))
			{
				saveIgnoredUsers(ignoreList);
			}
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	public final boolean isIgnored(String userName)
	{
		return ignoreList.contains(userName.toLowerCase());
	}
	
	/**
	 * Recreates the list, so an override must create localCommands, or call this method, before
	 * mounting its own commands. runCommand takes the first name match, so mount order decides
	 * which of two same-named commands runs.
	 */
	protected void mountLocalCommands()
	{
		//mounts local commands
		localCommands = new ArrayList<LocalCommand>();
		mountLocalCommand(new LocalCommandAdmin()); 
		mountLocalCommand(new LocalCommandAway());
		mountLocalCommand(new LocalCommandAwayReturn());
		mountLocalCommand(new LocalCommandBan());
		mountLocalCommand(new LocalCommandChat());
		mountLocalCommand(new LocalCommandClear());
		mountLocalCommand(new LocalCommandCommands());
		mountLocalCommand(new LocalCommandDemote());
		mountLocalCommand(new LocalCommandDisconnect());
		mountLocalCommand(new LocalCommandHardDisconnect());
		mountLocalCommand(new LocalCommandHelp());
		mountLocalCommand(new LocalCommandIgnore());
		mountLocalCommand(new LocalCommandIgnoreList());
		mountLocalCommand(new LocalCommandJoin());
		mountLocalCommand(new LocalCommandKick());
		mountLocalCommand(new LocalCommandMe());
		mountLocalCommand(new LocalCommandNPMsg());
		mountLocalCommand(new LocalCommandPart());
		mountLocalCommand(new LocalCommandPromote());
		mountLocalCommand(new LocalCommandRaw());
		mountLocalCommand(new LocalCommandTitle());
		mountLocalCommand(new LocalCommandTopic());
		mountLocalCommand(new LocalCommandUnignore());
		mountLocalCommand(new LocalCommandWhois());
	}
	
	protected final void mountLocalCommand(LocalCommand command)
	{
		// The command is added before mount runs, so it is already listed when its mount step
		// executes.
		localCommands.add(command);
		command.mount(this);
	}
	
	public final ArrayList<LocalCommand> getLocalCommands()
	{
		return localCommands;
	}
	
	public final String getLocalTrigger()
	{
		return Cria.TRIGGER_LOCAL;
	}
	
	public final String getGlobalTrigger()
	{
		// For user alice this returns "alice: ".
		return getUserName() + ": ";
	}
	
	public final void runCommand(String line, Channel channel)
	{		
		// Splits on runs of spaces, so "kick bob  spam" gives the name kick and the parameters
		// [bob, spam]. A leading space produces an empty first word, and the line is then reported
		// as invalid.
		String[] parse = line.split("[ ]+");
		
		String commandName = parse[0].toLowerCase();
		String[] parameters = new String[parse.length - 1];
		
		for(int i = 1; i < parse.length; i++)
		{
			parameters[i - 1] = parse[i]; 
		}

		ArrayList<LocalCommand> cmds = getLocalCommands();
		for(LocalCommand cmd : cmds)
		{
			// Both sides are lower-cased, so command names match without regard to case.
			if(commandName.equals(cmd.getName().toLowerCase()))
			{
				cmd.onLocalCommand(parameters, channel);
				return;
			}
		}
		
		print("Invalid command: " + commandName + ".");
	}
	
	/**
	 * Splits on runs of colons and upper-cases the first three fields, so "bds:botcheck:all" gives
	 * BDS, BOTCHECK, ALL. Handlers still get the full original msg to read their parameters. Fewer
	 * than three fields throws and the message is dropped silently; an exception from one handler
	 * is swallowed and the next handler is tried.
	 */
	public final void onBDSMessage(String sender, String msg, Channel channel)
	{
		try
		{
			String[] parse = msg.split("[:]+");
			
			String ns = parse[0].toUpperCase();
			String cat = parse[1].toUpperCase();
			String cmd = parse[2].toUpperCase();
			
			for(int i = 0; i < bdsHandlers.size(); i++)
			{
				try
				{
					if(bdsHandlers.get(i).onBDSSplitMessage(sender, ns, cat, cmd, msg, channel))
					{
						return;
					}
				}
				catch(Exception e) { }
			}
		}
		catch(Exception e) { }
	}
	/**
	 * The hash input has spaces removed and is lower-cased. With client name Cria-Test, version
	 * 0.42, user alice and requester bot, md5 is taken over cria-test0.42/0.4alicebot.
	 */
	public final void sendBotCheck(String requester, Channel channel)
	{
		//respond
		//BDS:BOTCHECK:CLIENT:requester,clientName,clientVersion/bdsVersion,md5(clientName + clientVersion + / + bdsVersion + userName + requester (all lowercase))
		//bdsVersion must be 0.4 for this version.
		sendNPMsg("BDS:BOTCHECK:CLIENT:" 	+ requester 
											+ "," 	+ getClientName() 
													+ "," 
													+ getClientVersion() 
													+ "/" 
													+ BDS_VERSION 
													+ "," 
													+ Util.md5( (getClientName() 
																	+ getClientVersion() 
																	+ "/" 
																	+ BDS_VERSION 
																	+ getUserName() 
																	+ requester)
																	.replace(" ", "").toLowerCase()),
																	channel);
	}
	
	protected final void onStatusChange(ClientStatus status)
	{
		// tabIndex is read before the branches, and the colour update is skipped when there is no
		// GUI. Any exception is swallowed, so a failure leaves the tab colour unchanged.
		try
		{
			// Without a GUI there is no tab to colour, but the gateway is still joined.
			int tabIndex = (gui != null) ? gui.getTabIndex(Channel.SYSTEM) : -1;	
			if(status == ClientStatus.OFFLINE)
			{
				statusColor = Color.RED;
			}
			else if(status == ClientStatus.LOGGED_ON)
			{
				statusColor = new Color(0,200,0);
				
				// Runs on every logon, before the gateway join, so the tab-blacklist check in the
				// join listener already sees these names. The OK branch of the bot-check handler
				// later joins data-share.
				if(!showDataShare)
				{
					//blacklists
					blackListedChannelLogs.add(Channel.DATASHARE.toString().toLowerCase());
					blackListedChannelLogs.add(Channel.DSGATEWAY.toString().toLowerCase());
				}
				sendJoinChannel(Channel.DSGATEWAY);
			}
			else if(status == ClientStatus.LOGGED_OFF)
			{
				statusColor = new Color(220,200,0);
			}
			else
			{
				statusColor = Color.RED;
			}
			if(gui != null)
			{
				gui.setTabColor(tabIndex, getSystemStatusColor(), null);
			}
		}
		catch(Exception e) { }
	}
	
	public final void onAddTab(Channel channel)
	{
		
	}
	
	public final void onUpdateProperties(PropertyType type, Channel channel)
	{
		// For USERS or ALL, builds one list per privilege class that has users: the class title
		// first, then symbol plus name for each user, or the name alone when the symbol is null,
		// for example [Members, @alice, bob]. Title and topic are set only when non-null. Any
		// exception, including a null gui or tab, is swallowed and skips the remaining steps.
		ArrayList<ArrayList<String>> elements = new ArrayList<ArrayList<String>>();
		try
		{
			if(type == PropertyType.USERS || type == PropertyType.ALL) 
			{
				//rebuild user array
				
				for(PrivClass privClass : channel.privClasses)
				{
					if(privClass.users.size() > 0)
					{
						elements.add(new ArrayList<String>());									
						elements.get(elements.size()-1).add(privClass.title);
						
						for(User user : privClass.users)
						{	
							String formattedName;
							String symbol = user.symbol;
							String name = user.name;
							
							if(symbol != null)
							{
								formattedName = symbol + name;
							}
							else
							{
								formattedName = name;
							}
							elements.get(elements.size()-1).add(formattedName);
						}
					}
				}
				gui.getTab(channel).setUserList(elements);
			}
			
			if(type == PropertyType.TITLE  || type == PropertyType.ALL)
			{
				if(channel.title != null)
				{
					gui.getTab(channel).setTitle(channel.title);
				}
			}
			
			if(type == PropertyType.TOPIC || type == PropertyType.ALL)
			{
				if(channel.topic != null)
				{
					gui.getTab(channel).setTopic(channel.topic);
				}
			}
			gui.getTab(channel).onResize();
		}
		catch(Exception e) { } 
	}
	
	/**
	 * Duplicates are kept. Caps added after the data-share join are not announced until the next
	 * join.
	 */
	public final void addCap(String capabilityName)
	{
		caps.add(capabilityName);
	}
	public final void removeCap(String capabilityName)
	{
		caps.remove(capabilityName);
	}
	public final ArrayList<String> getCaps()
	{
		return caps;
	}
	
	public final void addBDSHandler(OnBDSSplitMessage handler)
	{
		bdsHandlers.add(handler);
	}
	
	public final Color getSystemStatusColor()
	{
		return statusColor;
	}
	
	public final void attachGUI(GUI gui)
	{
		// The field is set before attachClient, so it is already in place if the GUI calls back
		// into this client while attaching.
		this.gui = gui;
		this.gui.attachClient(this);
	}
	
	public final GUI getGUI()
	{
		return gui;
	}
	
	public final String getFormatedOutput(Channel channel, String user, String msg)
	{
		StringBuffer formattedMsg = new StringBuffer("");	
		
		String tagColorName = "";
		String tagColorMsg = "";
		String tagColorsEnd = "";
		
		if(showColors)
		{
			// Only six upper-case hex digits per colour are accepted. Splitting the match on ":"
			// gives the abbr prefix, the name colour, and the message colour followed by the
			// closing quote and tag, which is why substring(0, 6) is applied. For example
			// colors:FF0000:00FF00 gives a name in #FF0000 and text in #00FF00.
			Pattern pattern = Pattern.compile("<abbr title=\"colors:([A-F0-9]{6}):([A-F0-9]{6})\"></abbr>");
			Matcher matcher = pattern.matcher(TabLumps.parseTabLumpsFormatted(msg));
			if(matcher.find())
			{
				String[] parse = matcher.group().split(":");
				
				tagColorName = "<font color=\"#" + parse[1] + "\">";
				tagColorMsg = "<font color=\"#" + parse[2].substring(0, 6) + "\">";
				tagColorsEnd = "</font>";
			}
		}
		
		if(chatFormat == ChatFormat.TABLE)
		{
			formattedMsg.append("<tr");
			
			// getChannelHighlight flips the channel's flag on every call, and each layout calls it
			// once per line. So a channel's first line gets the B class, the second A, the third
			// B, and so on. Self variants apply when the message contains this user's name or the
			// line is from this user; if msg is null the lower-casing throws and the plain class
			// is used.
			if(getChannelHighlight(channel))
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						formattedMsg.append(" class=\"highlightSelfA\">");
					}
					else
					{
						
						formattedMsg.append(" class=\"highlightA\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append(" class=\"highlightA\">");
				}
			}
			else
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						formattedMsg.append(" class=\"highlightSelfB\">");
					}
					else
					{	
						formattedMsg.append(" class=\"highlightB\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append(" class=\"highlightB\">"); 
				}
			}
			
			if(showTimestamp)
			{
				formattedMsg.append("<td class=\"timeStamp\">");
				formattedMsg.append(Util.getTimeStamp());
				formattedMsg.append("</td>");
			}
			if(user != null)
			{
				formattedMsg.append("<td class=\"userName\">");
				// The name is shown as &lt;name&gt;, which appears as <name> on screen, inside a
				// bold link wrapped in the name colour.
				formattedMsg.append(	tagColorName
										+ 	"<b>" 
										+ 		"<a href=\"http://cria.example/" + user + "\" class=\"userName\">"
										+ 			"&lt;" 
										+ 			user 
										+ 			"&gt;"
										+ 		"</a>"
										+	"</b>"
										+ tagColorsEnd
									);
				formattedMsg.append("</td>");
			}
			formattedMsg.append("<td class=\"message\">");
			
			formattedMsg.append(	tagColorMsg
									+ TabLumps.parseTabLumpsFormatted(msg) 
									+ tagColorsEnd
								);
			
			formattedMsg.append("</td>");
			
			formattedMsg.append("</tr>");
		}
		else if(chatFormat == ChatFormat.UL)
		{
			// Same shading and Self rules as the table layout, using rowHighlight class names; the
			// timestamp is shown in brackets here.
			formattedMsg.append("<li ");
			
			if(getChannelHighlight(channel))
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						
						formattedMsg.append("class=\"rowHighlightSelfA\">");
					}
					else
					{
						formattedMsg.append("class=\"rowHighlightA\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightA\">");
				}
			}
			else
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						formattedMsg.append("class=\"rowHighlightSelfB\">");
					}
					else
					{	
						formattedMsg.append("class=\"rowHighlightB\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightB\">"); 
				}
			}
			
			if(showTimestamp)
			{
				formattedMsg.append("<span class=\"timeStamp\">");
				formattedMsg.append("[" + Util.getTimeStamp() + "]");
				formattedMsg.append("</span> ");
			}
			if(user != null)
			{
				formattedMsg.append("<span class=\"userName\">");
				formattedMsg.append(tagColorName + user + ":" + tagColorsEnd);
				formattedMsg.append("</span> ");
			}
			formattedMsg.append("<span class=\"message\">");
			formattedMsg.append(tagColorMsg + TabLumps.parseTabLumpsFormatted(msg) + tagColorsEnd);
			formattedMsg.append("</span></li>");
		}
		else if(chatFormat == ChatFormat.DIV)
		{
			formattedMsg.append("<div class=\"row\">");
			
			formattedMsg.append("<div ");
			
			if(getChannelHighlight(channel))
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						
						formattedMsg.append("class=\"rowHighlightSelfA\">");
					}
					else
					{
						formattedMsg.append("class=\"rowHighlightA\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightA\">");
				}
			}
			else
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						formattedMsg.append("class=\"rowHighlightSelfB\">");
					}
					else
					{	
						formattedMsg.append("class=\"rowHighlightB\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightB\">"); 
				}
			}
			
			
			if(showTimestamp)
			{
				formattedMsg.append("<span class=\"timeStamp\">");
				formattedMsg.append(Util.getTimeStamp());
				formattedMsg.append("</span> ");
			}
			if(user != null)
			{
				formattedMsg.append("<span class=\"userName\" onclick=\"cria.iTabUser(QUOTE");
				formattedMsg.append(user);
				formattedMsg.append("QUOTE);\">");
				formattedMsg.append(tagColorName + user + ":"  + tagColorsEnd);
				formattedMsg.append("</span> ");
			}
			formattedMsg.append("<span class=\"message\">");
			
			String tmpMsg = TabLumps.parseTabLumpsFormatted(msg);
			// Wraps tokens made of #, | or @, then a letter and 1 to 14 letters, digits or
			// hyphens, in a span that calls cria.iOpenChannel. The lookahead rejects matches
			// followed by ">" before any "<", so text inside tags is left alone. One optional
			// character before (not &) and after (not ;) is captured too; for example " #chat." is
			// wrapped with its leading space and trailing period.
			tmpMsg = tmpMsg.replaceAll("([^&]{0,1}[#|@][a-zA-Z][a-zA-Z0-9-]{1,14}[^;]{0,1})(?![^<]*>)", "<span onclick=\"cria.iOpenChannel(QUOTE$1QUOTE);\">$1</span>");			

			formattedMsg.append(tagColorMsg + tmpMsg + tagColorsEnd);
			formattedMsg.append("</span>");
			formattedMsg.append("</div>");
			formattedMsg.append("</div>");
		}
		else if(chatFormat == ChatFormat.DAMN_MESSENGER)
		{
			formattedMsg.append("<div class=\"row\">");
			
			formattedMsg.append("<div ");
			
			if(getChannelHighlight(channel))
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						
						formattedMsg.append("class=\"rowHighlightSelfA\">");
					}
					else
					{
						formattedMsg.append("class=\"rowHighlightA\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightA\">");
				}
			}
			else
			{
				try
				{
					if(msg.toLowerCase().contains(getUserName().toLowerCase())
							|| (	user != null 
									&& user.toLowerCase().equals(getUserName().toLowerCase())) )
					{
						formattedMsg.append("class=\"rowHighlightSelfB\">");
					}
					else
					{	
						formattedMsg.append("class=\"rowHighlightB\">");
					}
				}
				catch(Exception e)
				{
					formattedMsg.append("class=\"rowHighlightB\">"); 
				}
			}
			
			//server and anonymous lines get no user name
			boolean isEmptyUser = (user == null);
			
			if(!isEmptyUser)
			{
				isEmptyUser = user.equals("Server") | user.equals("");
			}
										
			// Only lines with a real user get the name block, and the avatar block when avatars
			// are on; server and empty-name lines still get the timestamp.
			if(!isEmptyUser)
			{
				if(showAvatars)
				{
					String avatarURL = null;
					
					// Looks in the inherited userCache for the first exact, case-sensitive name
					// match.
					for(int i = 0; i < userCache.size(); i++)
					{
						User userDat = userCache.get(i);
						if(userDat.name.equals(user))
						{
							avatarURL = userDat.avatar;
							break;
						}
					}
					
					formattedMsg.append("<div class=\"avatarArea\">");
					formattedMsg.append("<img class=\"avatar\" src=\"" + avatarURL + "\" width=\"64px\" height=\"64px\" />");
					formattedMsg.append("</div>");
					
					formattedMsg.append("<div class=\"textArea hasAvatar\">");
				}
				else
				{
					formattedMsg.append("<div class=\"oldNoAvatar\">");
				}
				
				if(showTimestamp)
				{
					formattedMsg.append("<span class=\"timeStamp\">");
					formattedMsg.append(Util.getTimeStamp());
					formattedMsg.append("</span> ");
				}
				
				formattedMsg.append("<span class=\"userName\" onclick=\"cria.iTabUser(QUOTE");
				formattedMsg.append(user);
				formattedMsg.append("QUOTE);\">");
				formattedMsg.append(tagColorName + user + tagColorsEnd);
				formattedMsg.append("</span><br/>");
			}
			else if(showAvatars)
			{
				formattedMsg.append("<div class=\"textArea noAvatar\">");
				
				if(showTimestamp)
				{
					formattedMsg.append("<span class=\"timeStamp\">");
					formattedMsg.append(Util.getTimeStamp());
					formattedMsg.append("</span> ");
				}
			}
			else
			{
				formattedMsg.append("<div class=\"oldNoAvatar\">");
				if(showTimestamp)
				{
					formattedMsg.append("<span class=\"timeStamp\">");
					formattedMsg.append(Util.getTimeStamp());
					formattedMsg.append("</span> ");
				}
			}
			
			formattedMsg.append("<span class=\"message\">");
			formattedMsg.append(tagColorMsg + TabLumps.parseTabLumpsFormatted(msg) + tagColorsEnd);
			formattedMsg.append("</span>");
			
			// The spacing div and its closing tag are used only when an avatar textArea was
			// opened; otherwise a single close ends the textArea or oldNoAvatar div. The last two
			// closes end the shading div and the row div.
			if(!isEmptyUser & showAvatars)
			{
				formattedMsg.append("<div class=\"spacing\"></div>");
				formattedMsg.append("</div>");
			}
			else
			{
				formattedMsg.append("</div>");
			}

			formattedMsg.append("</div>");
			formattedMsg.append("</div>");
		}
		return formattedMsg.toString();
	}
		
	/**
	 * Channels are matched by lower-cased name. The first call for a channel records it with false
	 * and returns false, and each later call flips the flag and returns the new value. Entries are
	 * only ever added, so the shading state survives leaving and rejoining a channel.
	 */
	private boolean getChannelHighlight(Channel channel)
	{
		if(channels == null)
		{
			channels = new ArrayList<Channel>();  
			channelHightlights = new ArrayList<Boolean>();
		}
		
		for(int i = 0; i < channels.size(); i++)
		{			
			if(channels.get(i).toString().toLowerCase().equals(channel.toString().toLowerCase()))
			{
				channelHightlights.set(i, !channelHightlights.get(i));
				return channelHightlights.get(i);
			}
		}
		
		channels.add(channel);
		channelHightlights.add(false);	
		
		return false;
	}
	
	
	/**
	 * Lines from ignored users are dropped, while a null user skips the ignore check. The method
	 * is synchronized on this client, as are the other print methods, so their calls to the
	 * shading toggle in getChannelHighlight do not overlap.
	 */
	public synchronized void printChat(Channel channel, String user, String msg)
	{
		if(gui != null && (user == null || !isIgnored(user)))
		{
			gui.addMsg(channel, user, getFormatedOutput(channel, user, msg)); 
		}
	}
	
	/**
	 * Renders as *** <i>user msg</i> *** with no user column, for example *** <i>alice waves</i>
	 * ***, so the line shows no name colour.
	 */
	public synchronized void printChatAction(Channel channel, String user, String msg)
	{	
		if(gui != null && !isIgnored(user))
		{
			gui.addMsg(channel, null, getFormatedOutput(channel, null, "*** <i>" + user + " " + msg + "</i> ***"));
		}
	}
	
	/**
	 * Adds a blank line to the system tab.
	 */
	public synchronized void print()
	{
		if(gui != null)
		{
			gui.addMsg(Channel.SYSTEM, null, getFormatedOutput(Channel.SYSTEM, null, "<br/>"));
		}
	}
	
	/**
	 * A null argument prints the text NULL. System lines go through the same formatter, so they
	 * also alternate row shading.
	 */
	public synchronized void print(Object output)
	{
		if(gui != null)
		{
			if(output != null)
			{
				gui.addMsg(Channel.SYSTEM, null, getFormatedOutput(Channel.SYSTEM, null, output.toString()));
			}
			else
			{
				gui.addMsg(Channel.SYSTEM, null, getFormatedOutput(Channel.SYSTEM, null, "NULL"));
			}
		}
	}

	
	/**
	 * The base handling runs first; then the exception's toString and each stack frame,
	 * tab-indented, are printed as separate system lines. Without a GUI, only the base handling
	 * has any effect.
	 */
	public synchronized void printException(Exception e)
	{
		super.printException(e); 
		
		print(e);
		for(int i = 0; i < e.getStackTrace().length; i++)
		{
			print("\t" + e.getStackTrace()[i]);
		}
	}


}
