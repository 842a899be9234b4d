package net.eldador.llama.cria.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnBDSSplitMessage {

    /**
     * Every field, including msgTime, arrives as a string.
     */
    public boolean onBDSSplitMessage(String type, String user, String region,
        String message, String msgTime, Channel channel);

}
