package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

public class LocalCommandWhois extends LocalCommand {

    public LocalCommandWhois() {
        super("WhoIs");
        setDescription("Displays connection data for the specified userName.");
        addSyntax("<i>userName</i>");
    }

    @Override
    public void onLocalCommand(String[] parameters, Channel channel) {
        if (parameters.length == 1) {
            // The name is recorded, lowercased as the reply is compared, before the request goes
            // out, so it is already listed when a reply arrives.
            getClient().whoisRequests.add(parameters[0].toLowerCase());
            getClient().sendWhois(parameters[0]);
        } else {
            showHelp();
        }
    }
}
