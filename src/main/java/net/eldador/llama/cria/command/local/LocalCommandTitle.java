/*
 * Sets the current channel's title from the typed words.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandTitle extends LocalCommand {
	public LocalCommandTitle() {
		super("Title");
		this.setDescription("Sets the title of the channel if you have the privlages to do so.");
		this.addSyntax("titleText");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			String msg = "";
			// Joins with single spaces, e.g. {"New","title"} gives "New title".
			for( int i = 0; i < parameters.length; i++ ) {
				msg += parameters[i];
				if( i < parameters.length-1 ) {
					msg += " ";
				}
			}

			// Sends the text as the "title" property; with no words help is shown.
			this.getClient().sendSetProperty(channel, "title", msg);
		} else {
			this.showHelp();
		}
	}
}
