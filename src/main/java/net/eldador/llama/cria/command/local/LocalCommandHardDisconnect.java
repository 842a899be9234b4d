/*
 * Drops the server connection from the client side at once.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandHardDisconnect extends LocalCommand {
	public LocalCommandHardDisconnect() {
		super("HardDisconnect");
		this.setDescription("Kills the connection to the server.");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// Passes a fixed reason and the true flag to forceDisconnect; parameters are ignored.
		this.getClient().forceDisconnect("Hard disconnect by user.", true);
	}
}
