/*
 * Sends the typed words to the server as one raw packet.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandRaw extends LocalCommand {
	public LocalCommandRaw() {
		super("Raw");
		this.setDescription("Sends a packet to the server.");
		this.addSyntax("packetData");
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

			// A typed backslash followed by n becomes a real newline, e.g. "a\nb" is sent as two
			// lines.
			this.getClient().sendRaw(msg.replace("\\n", "\n"));
		} else {
			this.showHelp();
		}
	}
}
