/*
 * Joins one channel given by name.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandJoin extends LocalCommand {
	public LocalCommandJoin() {
		super("Join");
		this.setDescription("Joins a specified channel.  You may use channel identifiers '@' and '#'.  By default this command will assume you want to join a channel as opposed to a private chat.");
		this.addSyntax("channelName");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length == 1 ) {
			// The name is passed through unchanged, including any '@' or '#' prefix.
			this.getClient().sendJoinChannel(parameters[0]);
		} else {
			this.showHelp();
		}
	}
}
