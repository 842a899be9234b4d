/*
 * Demotes a user to a named privclass in the current room.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandDemote extends LocalCommand {
	public LocalCommandDemote() {
		super("Demote");
		this.setDescription("Demotes a user in the current room.");
		this.addSyntax("userName privClass");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// The channel is checked before the word count, so a wrong word count in a non-room
		// channel prints the error rather than help.
		if( channel.type == ChannelType.ROOM && !channel.equals(Channel.DATASHARE) ) {
			// Needs exactly userName and privClass.
			if( parameters.length == 2 ) {
				this.getClient().sendDemote(channel, parameters[0], parameters[1]);
			} else {
				this.showHelp();
			}
		} else {
			this.getClient().print("ERROR: This channel is not a room.");
		}
	}

}
