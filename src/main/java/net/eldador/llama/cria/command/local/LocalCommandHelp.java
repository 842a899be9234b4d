/*
 * Shows help for a named command, or its own help otherwise.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

import java.util.ArrayList;

public final class LocalCommandHelp extends LocalCommand {
	public LocalCommandHelp() {
		super("Help");
		this.setDescription("Displays the name, description, and syntax information about a command.");
		this.addSyntax("");
		this.addSyntax("commandName");
	}

	@Override
	public final void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length == 1 ) {
			ArrayList<LocalCommand> cmds = this.getClient().getLocalCommands();
			for( LocalCommand cmd : cmds ) {
				// Names are compared case-insensitively, so "help KICK" finds Kick; the first
				// match prints its help and returns.
				if( cmd.getName().toLowerCase().equals(parameters[0].toLowerCase()) ) {
					cmd.showHelp();
					return;
				}
			}
		}
		// Reached with no words, several words, or an unknown name.
		this.showHelp();
	}
}
