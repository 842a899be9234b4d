/*
 * Clears the current channel's tab text.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandClear extends LocalCommand {
	public LocalCommandClear() {
		super("Clear");
		this.setDescription("Clears the chat of the current channel.");
		this.addSyntax("");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		// Without a GUI nothing happens and nothing is printed.
		if (getClient().getGUI() != null) {
			getClient().getGUI().getTab(channel).clearText();
		}

	}
}
