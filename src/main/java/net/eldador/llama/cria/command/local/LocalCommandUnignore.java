/*
 * Implements the local Unignore command, which removes one user name from the client's ignore
 * list, confirms this locally and, in ordinary channels, announces it as an action.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

public final class LocalCommandUnignore extends LocalCommand {

    public LocalCommandUnignore() {
        super("Unignore");

        setDescription("Unignores the specified user. His/Her actions in chat will now show up again.");
        addSyntax("userName");
    }

    @Override
    public void onLocalCommand(String[] parameters, Channel channel) {
        // Any other argument count, including none, shows the help text instead.
        if (parameters.length == 1) {
            getClient().removeIgnore(parameters[0]);
            getClient().print("Unignored " + parameters[0] + ".");

            // System and datashare channels get no announcement.
            if (channel.type != ChannelType.SYSTEM && !channel.equals(Channel.DATASHARE)) {
                getClient().sendActionMsg("is no longer ignoring " + parameters[0] + ".", channel);
            }
        } else {
            showHelp();
        }
    }
}
