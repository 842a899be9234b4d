/*
 * Bans one named user from the current room.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandBan extends LocalCommand {
	public LocalCommandBan() {
		super("Ban");
		this.setDescription("Bans a user from the current room.");
		this.addSyntax("userName");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// Needs exactly one word, so a trailing reason such as "bob spam" shows help instead.
		if( parameters.length == 1 ) {
			// Non-room channels and the datashare channel print an error.
			if( channel.type == ChannelType.ROOM && !channel.equals(Channel.DATASHARE) ) {
				this.getClient().sendBan(channel, parameters[0]);
			} else {
				this.getClient().print("ERROR: This channel is not a room.");
			}
		} else {
			this.showHelp();
		}
	}
}
