/*
 * Asks the server to end the session by sending a disconnect packet.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandDisconnect extends LocalCommand {
	public LocalCommandDisconnect() {
		super("Disconnect");
		this.setDescription("Sends a disconnect packet to the server.");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// Any parameters are ignored.
		this.getClient().sendDisconnect();
	}
}
