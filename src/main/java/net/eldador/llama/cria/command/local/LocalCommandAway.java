/*
 * Marks the user away, with an optional reason built from all the parameters.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandAway extends LocalCommand {
	public LocalCommandAway() {
		super("Away");
		this.setDescription("Sets your status to away.  Messages directed at you will notify the user that you are away.  <br/>See also: /back");
		this.addSyntax("");
		this.addSyntax("reason");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			// Joins the words with single spaces, e.g. {"out","to","lunch"} gives "out to lunch".
			String msg = parameters[0];
			for( int i = 1; i < parameters.length; i++ ) {
				msg += " "+parameters[i];
			}
			this.getClient().setAway(true, msg);
		} else {
			// With no words the away message is null.
			this.getClient().setAway(true, null);
		}
	}
}
