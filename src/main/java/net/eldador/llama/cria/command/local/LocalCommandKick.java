/*
 * Kicks a user from the current room, with an optional reason.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandKick extends LocalCommand {
	public LocalCommandKick() {
		super("Kick");
		this.setDescription("Kicks a user from the current room.");
		this.addSyntax("userName");
		this.addSyntax("userName reason");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			if( channel.type == ChannelType.ROOM && !channel.equals(Channel.DATASHARE) ) {
				// Words after the user name become the reason.
				if( parameters.length != 1 ) {
					String reason = "";
					for( int i = 1; i < parameters.length; i++ ) {
						reason += parameters[i];
						// A space goes only between words, e.g. {"bob","spam","again"} gives the
						// reason "spam again".
						if( (i) < (parameters.length-1) ) {
							reason += " ";
						}
					}

					this.getClient().sendKick(channel, parameters[0], reason);
				} else {
					// A bare user name sends the kick with a null reason.
					this.getClient().sendKick(channel, parameters[0], null);
				}
			} else {
				this.getClient().print("ERROR: This channel is not a room.");
			}
		} else {
			this.showHelp();
		}
	}

}
