/*
 * Leaves a named channel, or the current one when no single name is given.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandPart extends LocalCommand {
	public LocalCommandPart() {
		super("Part");
		this.setDescription("Leaves a specified channel.  You may use channel identifiers '@' and '#'.  By default this command will assume you want to leave a channel as opposed to a private chat.");
		this.addSyntax("");
		this.addSyntax("channelName");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length == 1 ) {
			// A single word is taken as a channel name, prefixes included.
			this.getClient().sendPartChannel(parameters[0]);
		} else {
			// Zero or two or more words leave the current channel; the system channel prints help
			// instead.
			if( channel.type != ChannelType.SYSTEM ) {
				this.getClient().sendPartChannel(channel);
			} else {
				this.showHelp();
			}
		}
	}
}
