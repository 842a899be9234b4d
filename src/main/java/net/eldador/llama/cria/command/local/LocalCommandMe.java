/*
 * Sends the words as one action message to the current channel.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandMe extends LocalCommand {
	public LocalCommandMe() {
		super("Me");
		this.setDescription("Sends a message with your name to the current channel.");
		this.addSyntax("actionText");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			String msg = "";
			// Joins with single spaces and no trailing space, e.g. {"waves","hi"} gives "waves
			// hi".
			for( int i = 0; i < parameters.length; i++ ) {
				msg += parameters[i];
				if( i < parameters.length-1 ) {
					msg += " ";
				}
			}

			this.getClient().sendActionMsg(msg, channel);
		} else {
			this.showHelp();
		}
	}
}
