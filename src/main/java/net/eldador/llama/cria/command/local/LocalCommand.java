/*
 * Base class for commands typed locally: help goes to the client's own output, and subclasses
 * handle the word-split parameters plus the channel the command was issued in.
 */
package net.eldador.llama.cria.command.local;

import com.telvania.dAmn.util.Channel;

import net.eldador.llama.cria.command.Command;
import net.eldador.llama.cria.util.interfaces.OnLocalCommand;

public abstract class LocalCommand extends Command implements OnLocalCommand {
    public LocalCommand(String name) {
        super(name);
    }

    @Override
    public final void showHelp() {
        this.getClient().print(this.getHelpText());
    }

    @Override
    public abstract void onLocalCommand(String[] parameters, Channel channel);
}
