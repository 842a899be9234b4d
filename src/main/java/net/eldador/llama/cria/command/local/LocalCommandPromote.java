/*
 * Promotes a user to a named privclass in the current room.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandPromote extends LocalCommand {
	public LocalCommandPromote() {
		super("Promote");
		this.setDescription("Promotes a user in the current room.");
		this.addSyntax("userName privClass");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// The channel is checked first, so a wrong word count outside a room prints the error, not
		// help.
		if( channel.type == ChannelType.ROOM && !channel.equals(Channel.DATASHARE) ) {
			// Needs exactly userName and privClass.
			if( parameters.length == 2 ) {
				this.getClient().sendPromote(channel, parameters[0], parameters[1]);
			} else {
				this.showHelp();
			}
		} else {
			this.getClient().print("ERROR: This channel is not a room.");
		}
	}

}
