/*
 * Sends the words as one non-parsed message to the current channel.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandNPMsg extends LocalCommand {
	public LocalCommandNPMsg() {
		super("NPMsg");
		this.setDescription("Sends a non-parsed message to the current channel.");
		this.addSyntax("nonParsedMessage");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			String msg = "";
			for( int i = 0; i < parameters.length; i++ ) {
				msg += parameters[i];
				if( i < parameters.length-1 ) {
					msg += " ";
				}
			}

			// With no words, help is shown and nothing is sent.
			this.getClient().sendNPMsg(msg, channel);
		} else {
			this.showHelp();
		}
	}
}
