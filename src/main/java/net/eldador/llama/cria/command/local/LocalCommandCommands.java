/*
 * Prints the names of every registered local command; parameters and channel are ignored.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

import java.util.ArrayList;

public class LocalCommandCommands extends LocalCommand {
	public LocalCommandCommands() {
		super("Commands");
		this.setDescription("Lists all available commands.");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		ArrayList<LocalCommand> cmds = this.getClient().getLocalCommands();
		String msg = "";
		msg += "<b>Commands:</b> ";
		for( int i = 0; i < cmds.size(); i++ ) {
			msg += cmds.get(i).getName();

			// Separators go only between names, e.g. three commands give "A, B, C" with no
			// trailing comma.
			if( i < cmds.size()-1 ) {
				msg += ", ";
			}
		}

		this.getClient().print(msg);
	}
}
