/*
 * Clears the away status; any parameters are ignored.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandAwayReturn extends LocalCommand {
	public LocalCommandAwayReturn() {
		super("Back");
		this.setDescription("Changes your status from 'away' to 'back'.  <br/>See also: /away");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// Passes the stored away message rather than null when clearing the status.
		this.getClient().setAway(false, this.getClient().getAwayMessage());
	}
}
