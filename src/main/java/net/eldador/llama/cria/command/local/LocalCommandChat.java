/*
 * Opens a private chat with one user.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public final class LocalCommandChat extends LocalCommand {
	public LocalCommandChat() {
		super("Chat");
		this.setDescription("Requests and joins a PChat with a specified user.");
		this.addSyntax("userName");
	}

	@Override
	public void onLocalCommand(String[] params, Channel channel) {
		if( params.length == 1 ) {
			this.getClient().sendJoinPChat(params[0]);
			// After the join, also posts a link request naming the user to the datashare channel.
			this.getClient().sendNPMsg("CDS:LINK:REQUEST:"+params[0], Channel.DATASHARE);
		} else {
			this.showHelp();
		}
	}
}
