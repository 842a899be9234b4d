/*
 * Android form of the Cria chat client. The constructor fixes the DAMN_MESSENGER format, applies
 * the display settings through its setters, builds the agent string and ignore-file path, and
 * registers a chat listener. That listener answers three commands addressed to the logged-in user,
 * criacheck, about and systemstats, with HTML replies sent to the channel they came from. The
 * print overrides hand output to Cria and also write it to the Android log under the CRIA tag.
 */
package net.eldador.llama.cria.android;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.EmoteCloud;
import com.telvania.dAmn.util.TabLumps;
import com.telvania.dAmn.util.enumeration.ReleaseType;
import com.telvania.dAmn.util.interfaces.OnChat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.eldador.llama.cria.ChatFormat;
import net.eldador.llama.cria.Cria;
import net.eldador.llama.cria.ReleasePlatform;
import net.eldador.llama.cria.android.util.Util;
import net.eldador.llama.cria.android.util.licensing.License;
import net.eldador.llama.cria.android.util.licensing.LicenseType;

final public class AndroidCria extends Cria {
	
	/**
	 * Supplies the license type and expiration used by the agent string, the command replies and
	 * sendLicenseInfo; set once in the constructor.
	 */
	private License license;
	
	/**
	 * Memory figures that ServiceCria sets, shown by the "systemstats" reply and by CriaActivity;
	 * lastDevMsg is kept as given.
	 */
	public boolean memLow;
	public long memThreshold;
	public long memAvailable;
	public long lastDevMsg;
	
	public AndroidCria(final ReleasePlatform releasePlatform, final String verName, final int buildNum, final ReleaseType releaseType, 
			final License license, final String packageName,
			final boolean showColors, final boolean showAvatars, final boolean useEmoteCloud, final boolean showReasons, final boolean showTimestamps,
			final long lastDevMsg) throws Exception {
		super(releasePlatform);
		
            this.chatFormat = ChatFormat.DAMN_MESSENGER;
		this.license = license;    
		this.lastDevMsg = lastDevMsg;
		
		// Flags go through the setters, so enabling the emote cloud uses setUseEmoteCloud and its
		// fallback on failure.
		setShowDisconnectReason(showReasons);
		setShowColors(showColors);
		setShowAvatars(showAvatars);
		setShowTimeStamp(showTimestamps);
		setUseEmoteCloud(useEmoteCloud);
		
		setClientVersion(verName);
		
		killPostDisconnect = false;
		// The agent names the Android release, CPU architecture, locale, device, manufacturer,
		// brand and finally the license type; systemstats repeats it.
		appendAgent("dAmnMessenger/" + verName + " (Android " + Build.VERSION.RELEASE + "; " + System.getProperty("os.arch") + "; " + Locale.getDefault().toString() + "; " +  Build.MODEL + " by " + Util.getManufacturer() + " on " + Build.BRAND + "; dAmnMessenger-" + license.getType() + ")");
		// Environment.getDataDirectory() is /data, so the ignore list is
		// /data/data/<package>/files/Ignore.dat.
		setIgnoreFile(Environment.getDataDirectory() + "/data/" + packageName + "/files/", "Ignore.dat");

		addOnChatListener(new OnChat() {
			@Override
			public void onUserChat(String from, Channel channel, String message) {
				// The message and the user name are both lowercased and newlines dropped, so
				// commands match in any case; criacheck may appear anywhere in the message, while
				// about and systemstats must be the whole message.
				message = message.replace("\n", "").toLowerCase();
				if (message.contains((getUserName().toLowerCase() + ": criacheck"))) {
					LicenseType tLicense = license.getType();
					String response = "";
					// PRO and PRO_GENUINE both report Pro; every other license type reports LITE.
					if (tLicense == LicenseType.PRO | tLicense == LicenseType.PRO_GENUINE) {
						response += "I am using dAmnMessenger Pro!";
					} else {
						response += "I am using dAmnMessenger LITE!";
					}
					// Raw response is sender, version plus '/0.4', type, then an MD5 of those
					// fields with the user name, spaces removed and lowercased; sender bob, user
					// amy, version 1.2, type printed PRO gives 'bob 1.2/0.4 PRO ' plus md5 of
					// 'bobamy1.2/0.4pro'.
					String rawResponse = from + " " + getClientVersion() + "/0.4 " + tLicense.toString() + " ";
					rawResponse += com.telvania.dAmn.util.Util.md5((from + getUserName() + getClientVersion() + "/0.4 " + tLicense.toString()).replace(" ", "").toLowerCase());
					// 'criacheck verbose' also contains 'criacheck', so it lands in this branch
					// and only changes how the raw response is shown: as visible code, or hidden
					// in an abbr title.
					if (message.contains((getUserName().toLowerCase() + ": criacheck verbose"))) {
						response += " <code>CRIARESPONSE: " + rawResponse + "</code>";
					} else {
						response += " <abbr title=\"CRIARESPONSE: " + rawResponse + "\"></abbr>";
					}
					sendMsg(response, channel);
				} else if (message.equals((getUserName().toLowerCase() + ": about"))) {
					String response = "";
					String link;
					// Only a LITE license links the lite store page; all others link the pro page.
					if (license.getType() == LicenseType.LITE) {
						link = "http://play.google.com/store/apps/details?id=net.eldador.llama.cria.android.lite";
					} else {
						link = "http://play.google.com/store/apps/details?id=net.eldador.llama.cria.android.pro";
					}
					response += "<b><a href=\"" + link + "\">dAmnMessenger " + getClientVersion() + "</a></b> <sup><b>BETA " + license.getType().toString() + "</b></sup><br/>";
					response += "<sub><b>Author:</b> :devexampleauthor:; ";
					// An expiration of 0 leaves out the Expires part; otherwise the millisecond
					// timestamp is shown as month/day/year.
					if (license.getExpirationTS() != 0) {
						response += "<b>Expires:</b> " + new SimpleDateFormat("MM/dd/yyyy").format(new Date(license.getExpirationTS())).toString() + "; ";
					}
					sendMsg(response, channel);
				} else if (message.equals((getUserName().toLowerCase() + ": systemstats"))) {
					String response = "<sub>";
					response += "<b>Agent: </b>" + getAgent().trim() + "<b>; </b>" + "<br/>";
					if (license.getType() == LicenseType.TRIAL) {
						response += "<b>License:</b> " + license.getType() + " " + license.getExpirationDate()+ "<br/>";
					}
					if (memLow) {
						response += "<b>Memory: </b>Memory is low<b>; </b>" + "<br/>";
					} else {
						response += "<b>Memory: </b>Memory is ok<b>; </b>" + "<br/>";
					}
					// Bytes become whole megabytes by integer division, so 52428800 shows as 50Mb
					// and anything under 1048576 as 0Mb.
					response += "<b>Memory Threshhold: </b>" + memThreshold / 1024 / 1024 + "Mb" + "<b>; </b>" + "<br/>";
					response += "<b>Memory Free: </b>" + memAvailable / 1024 / 1024 + "Mb" + "<b>; </b>" + "<br/>";
					sendMsg(response, channel);
				}
			}
		});
	}
	
	@Override
	public final synchronized void printChat(final Channel channel, final String userName, final String msg) {
		super.printChat(channel, userName, msg);
		// Each logged line reads timestamp|channel|<user>|message, the message first passed
		// through parseTabLumpsUnformatted.
		Log.i("CRIA", com.telvania.dAmn.util.Util.getTimeStamp() + "|" + channel.toString() + "|" + "<" + userName + ">|" + TabLumps.parseTabLumpsUnformatted(msg));
	}
	
	@Override
	public final synchronized void printChatAction(final Channel channel, final String userName, final String action) {
		// Without a gui, or from an ignored user, the action is only logged.
		if (gui != null && !isIgnored(userName)) {
			gui.addMsg(channel, null, getFormatedOutput(channel, null,
					"<i>" + userName + " " + action + "</i>"));
		}
		Log.i("CRIA", com.telvania.dAmn.util.Util.getTimeStamp() + "|" + channel.toString() + "|" + "<" + userName + ">|" + TabLumps.parseTabLumpsUnformatted(action));
	}
	
	@Override
	public final synchronized void print() {
            super.print();
	}

	@Override
	public final synchronized void print(final Object msg) {
		// A null message is printed and logged as the text NULL instead of calling toString on it.
		if (msg != null) {
                    super.print(msg.toString());
                    Log.i("CRIA", com.telvania.dAmn.util.Util.getTimeStamp() + "|" + msg);
		} else {
                    super.print("NULL");
                    Log.i("CRIA", com.telvania.dAmn.util.Util.getTimeStamp() + "|" + "NULL");
		}
	}
	
	@Override
	public final synchronized void printException(final Exception e) {
            super.printException(e);
	}
	
	/**
	 * Sends the client version and license type and expiration to the datashare channel.
	 */
	public final void sendLicenseInfo() {
		// E.g. CRIA:LICENSING:INFO:1.2,LITE,0 for version 1.2, a LITE license and expiration 0.
		sendNPMsg("CRIA:LICENSING:INFO:" + getClientVersion() + "," + license.getType()+ "," + license.getExpirationTS(), Channel.DATASHARE);
	}
	
	public final void setShowDisconnectReason(final boolean showDisconnectReason) {
		this.showDisconnectReason = showDisconnectReason;
	}
	
	public final void setShowTimeStamp(final boolean showTimeStamp) {
		this.showTimestamp = showTimeStamp;
	}
	
	public final void setShowColors(final boolean showColors) {
		this.showColors = showColors;
	}
	
	public final void setShowAvatars(final boolean showAvatars) {
		this.showAvatars = showAvatars;
	}
	
	public final void setUseEmoteCloud(final boolean useEmoteCloud) {
		// An EmoteCloud is created only on the first enable; turning the flag off keeps any
		// existing instance, and if creation throws the flag is reset to false and emoteCloud
		// stays null.
		try {
			this.useEmoteCloud = useEmoteCloud;
			if (useEmoteCloud && emoteCloud == null) {
				emoteCloud = new EmoteCloud();
			}
		} catch (Exception e) {
			this.useEmoteCloud = false;
			e.printStackTrace();
		}
	}
	
}
