/*
 * Prints the users on the ignore list.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

import java.util.ArrayList;

public final class LocalCommandIgnoreList extends LocalCommand {
	public LocalCommandIgnoreList() {
		super("IgnoreList");
		this.setDescription("Lists all users currently ignored by you.");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] params, Channel channel) {
		// Any argument shows help instead of the list.
		if( params.length == 0 ) {
			String msg = "<b>Ignored Users:</b> ";

			ArrayList<String> ignoredUsers = this.getClient().getIgnoreList();
			// Names are comma-separated; an empty list prints just the header.
			for( int i = 0; i < ignoredUsers.size(); i++ ) {
				msg += ignoredUsers.get(i);
				if( i < ignoredUsers.size()-1 ) {
					msg += ", ";
				}
			}

			this.getClient().print(msg);
		} else {
			this.showHelp();
		}
	}
}
