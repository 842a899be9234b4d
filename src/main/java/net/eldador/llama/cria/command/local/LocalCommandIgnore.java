/*
 * Adds one user to the ignore list and confirms locally.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public final class LocalCommandIgnore extends LocalCommand {
	public LocalCommandIgnore() {
		super("Ignore");
		this.setDescription("Ignores the specified user. His/Her actions in chat will not show up.");
		this.addSyntax("userName");
	}

	@Override
	public void onLocalCommand(String[] params, Channel channel) {
		if( params.length == 1 ) {
			this.getClient().addIgnore(params[0]);
			// The local confirmation is printed in every channel.
			this.getClient().print("Ignored "+params[0]+".");

			// The action message is not sent in system channels or in the datashare channel.
			if( channel.type != ChannelType.SYSTEM && !channel.equals(Channel.DATASHARE) ) {
				this.getClient().sendActionMsg("is now ignoring "+params[0]+".", channel);
			}
		} else {
			this.showHelp();
		}
	}
}
