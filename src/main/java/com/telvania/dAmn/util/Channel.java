/*
 * Holds one chat channel's state: its name, its type, whether users may view or send, its title
 * and topic, its privilege classes and its member list. The constructors set the type and flags
 * either from a name prefix or from a given type. updateProperties takes a property packet whose
 * "p" argument picks which state to replace. Replacing the privilege classes or the members then
 * calls organizeUsers, which buckets members into classes only once both lists exist, so whichever
 * list arrives second does the real grouping. toString rebuilds the prefixed name, and equals
 * compares those strings ignoring case.
 */
package com.telvania.dAmn.util;

import com.telvania.dAmn.packet.Packet;
import com.telvania.dAmn.util.enumeration.ChannelType;

import java.util.ArrayList;

public final class Channel {
	public static final Channel SYSTEM = new Channel("SYSTEM", ChannelType.SYSTEM);
	
	public static final Channel DAMNIDLERS = new Channel("DamnIdlers", ChannelType.ROOM_SILENT);
	
	public static final Channel DATASHARE = new Channel("DataShare", ChannelType.ROOM_DEV);
	
	public static final Channel DSGATEWAY = new Channel("DSGateway", ChannelType.ROOM_DEV);

	/**
	 * The fixed channels share these four instances.
	 */
	public static final Channel[] PREDEFINED_CHANNELS = {SYSTEM, DAMNIDLERS, DATASHARE, DSGATEWAY};
	
	public String name;
	public ChannelType type; // '@' prefix --> PCHAT, otherwise ROOM
	public boolean canUserView;
	public boolean canUserSend;
	public boolean isPsudoChannel; // only the SYSTEM channel is a pseudo channel

	public String title;
	public String titlePoster;
	public String topic;
	public String topicPoster;
	public String ts;

	public ArrayList<PrivClass> privClasses;
	public ArrayList<User> users;

	// constructors
	public Channel(final String name) {
		this.name = name;
		// The name must be non-empty, since charAt(0) throws on an empty string. "@alice" becomes
		// name "alice" with type PCHAT, "#Lobby" becomes "Lobby" with type ROOM, and an unprefixed
		// "Lobby" stays as is with type ROOM.
		if(name.charAt(0) == '@'){
			this.name = name.substring(1, name.length());
			type = ChannelType.PCHAT;
		} else if(name.charAt(0) == '#'){
			this.name = name.substring(1, name.length());
			type = ChannelType.ROOM;
		}else{
			type = ChannelType.ROOM;
		}
		canUserView = true;
		canUserSend = true;
		isPsudoChannel = false;
	}
	public Channel(final String name, final ChannelType channelType){
		this.name = name;
		this.type = channelType;
		
		// ROOM_DEV and ROOM_SILENT only set the flags and are then stored as ROOM, so afterwards
		// only canUserView and canUserSend tell them apart. SYSTEM keeps its type, so toString
		// adds no prefix to it.
		switch(channelType){
			case SYSTEM:
				canUserView = true;
				canUserSend = false;
				isPsudoChannel = true;
				break;
			case ROOM_DEV:
				canUserView = false;
				canUserSend = false;
				isPsudoChannel = false;
				type = ChannelType.ROOM;
				break;
			case ROOM_SILENT:
				canUserView = true;
				canUserSend = false;
				isPsudoChannel = false;
				type = ChannelType.ROOM;
				break;
			default:
				canUserView = true;
				canUserSend = true;
				isPsudoChannel = false;
				break;
		}
	}
	
	// Handy functions...
	public final void updateProperties(final Packet packet){
		if(packet.getArg("p").equals("title")){
			titlePoster = packet.getArg("by");
			// Title and topic share the single ts field, so it holds the timestamp of whichever of
			// the two was set last.
			ts = packet.getArg("ts");
			try{
				// If reading the body fails, the exception is swallowed and the old title stays,
				// while the poster and ts have already been updated.
				title = packet.getBody();
			} catch(final Exception e) {}
		}else if(packet.getArg("p").equals("topic")){
			topicPoster = packet.getArg("by");
			ts = packet.getArg("ts");
			try{
				topic = packet.getBody();
			} catch(final Exception e) {}
		}else if(packet.getArg("p").equals("privclasses")){
			if(privClasses == null){
				privClasses = new ArrayList<PrivClass>();
			}else{
				privClasses.clear();
			}
			
			// Parse out the priv classes
			final String[] lines = packet.getBody().split("[\n]+");
			for(int i = 0; i < lines.length; i++){
				final String[] fields = lines[i].split("[:]+");
				privClasses.add(new PrivClass(Integer.parseInt(fields[0]), fields[1]));
			}
			organizeUsers();
		}else if(packet.getArg("p").equals("members")){
			if(users == null){
				users = new ArrayList<User>();
			}else{
				users.clear();
			}
			// Members come as a chain of subpackets, one per user, with the user name as each
			// subpacket's param. The walk stops at a null subpacket or one whose raw text is
			// empty.
			for(Packet curPacket = packet.getSubpacket();(curPacket != null && !curPacket.getRaw().equals("")); curPacket = curPacket.getSubpacket()){
				final User user = new User(curPacket.getParam());
				
				user.privClass = curPacket.getArg("pc");
				user.symbol = curPacket.getArg("symbol");
				user.realname = curPacket.getArg("realname");
				user.typename = curPacket.getArg("typename");
				user.gpc = curPacket.getArg("gpc");
				try{
					// A missing or non-numeric usericon argument lands in the catch and leaves the
					// avatar as an empty string.
					user.avatar = TabLumps.getAvatar(curPacket.getParam(), Integer.parseInt(curPacket.getArg("usericon")));
				}catch(final Exception e){
					user.avatar = "";
				}
				
				users.add(user);
			}
			organizeUsers();
		}else{
			// Any other property is only printed to standard output and changes no state.
			System.out.println();
			System.out.println(packet);
			System.out.println();
		}
	}

	public final void organizeUsers() {
		// Until both lists have arrived there is nothing to group.
		if(privClasses == null || users == null){
			return;
		}
		
		// Remove all the old data
		for(final PrivClass privClass : privClasses){
			privClass.users.clear();
		}
		
		// Loop and reparse the data
		for(final User user : users){
			for(final PrivClass privClass : privClasses){
				// A user joins only the first class whose title exactly equals the user's
				// privClass. A user with no matching class appears in no bucket but stays in
				// users.
				if(privClass.title != null && user.privClass != null && user.privClass.equals(privClass.title)){
					privClass.users.add(user);
					break;
				}
			}
		}
		
		for(final PrivClass privClass : privClasses){
			privClass.orderUsers();
		}
	}

	public final User getUser(final String userName) {
		if(users == null){
			return null;
		}
		for(final User user : users){
			try{
				// The match ignores case. An exception on one user, such as a null name, is
				// printed and the search moves on to the next user.
				if(user.name.toLowerCase().equals(userName.toLowerCase())){
					return user;
				}
			} catch (final Exception e){e.printStackTrace();}
		}
		return null;
	}

	public final PrivClass getPrivClass(final String title) {
		if(privClasses == null){
			return null;
		}
		for(final PrivClass privClass : privClasses){
			// Unlike getUser, this match is case-sensitive.
			if(privClass.title.equals(title)){
				return privClass;
			}
		}
		return null;
	}

	public final boolean equals(final Channel channel){
		return channel.toString().toLowerCase().equals(toString().toLowerCase());
	}
	
	@Override
	public final String toString(){
		String ret = "";
		switch(type){
		case PCHAT:
			ret += '@';
			break;
		case ROOM:
		case ROOM_SILENT:
		case ROOM_DEV:
			ret += '#';
			break;
		default:
			break;
		}
		ret += name;
		return ret;
	}

}
