package net.eldador.llama.cria.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnBDSSplitMessage {

    /**
     * Receives the sender, the upper-cased namespace, category and command of a BDS message, and
     * the whole message; returning true stops later handlers from seeing it.
     */
    public boolean onBDSSplitMessage(String sender, String ns, String cat,
        String cmd, String msg, Channel channel);

}
