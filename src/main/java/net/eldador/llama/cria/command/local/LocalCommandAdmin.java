/*
 * Runs room admin queries: "show privs" or "show users" sends a raw admin packet to the current
 * room, and any other shape prints help.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public class LocalCommandAdmin extends LocalCommand {
	public LocalCommandAdmin() {
		super("Admin");
		this.setDescription("Multiple purpose admin commands.");
		this.addSyntax("show privs");
		this.addSyntax("show users");
	}

	@Override
	public void onLocalCommand(String[] parameters, Channel channel) {
		if( parameters.length >= 1 ) {
			// Non-room channels are refused, and the datashare channel is refused explicitly.
			if( channel.type == ChannelType.ROOM && !channel.equals(Channel.DATASHARE) ) {				
				// Subcommand words are matched case-insensitively, so "SHOW Users" works.
				if( parameters[0].toLowerCase().equals("show") ) {
					if( parameters.length == 2 ) {
						if ( parameters[1].toLowerCase().equals("privs") ) {
							// The word "privs" maps to the server's "show privclass" admin
							// request.
							this.getClient().sendRaw("send chat:"+channel.name+"\n\nadmin\n\nshow privclass");
						} else if ( parameters[1].toLowerCase().equals("users") ) {
							this.getClient().sendRaw("send chat:"+channel.name+"\n\nadmin\n\nshow users");
						} else {
							// An unknown second word, a missing or extra word, or a first word
							// other than "show" all fall back to help.
							this.showHelp();
						}
					} else {
						this.showHelp();
					}
				}  else {
					this.showHelp();
				}
			} else {
				this.getClient().print("ERROR: This channel is not a room.");
			}
		} else {
			this.showHelp();
		}
	}
}
