/*
 * Callback receiving a local command's parameters and the channel it was entered in.
 */
package net.eldador.llama.cria.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnLocalCommand {

    public void onLocalCommand(String[] parameters, Channel channel);

}
