/*
 * Sets the current channel's topic from the typed words.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandTopic extends LocalCommand {
	public LocalCommandTopic() {
		super("Topic");
		this.setDescription("Sets the topic of the channel if you have the privlages to do so.");
		this.addSyntax("topicText");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			String msg = "";
			// Joins with single spaces, e.g. {"Daily","chat"} gives "Daily chat".
			for( int i = 0; i < parameters.length; i++ ) {
				msg += parameters[i];
				if( i < parameters.length-1 ) {
					msg += " ";
				}
			}

			// Sends the text as the "topic" property; with no words help is shown.
			this.getClient().sendSetProperty(channel, "topic", msg);
		} else {
			this.showHelp();
		}
	}
}
