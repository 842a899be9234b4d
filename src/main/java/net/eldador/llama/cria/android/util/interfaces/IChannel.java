package net.eldador.llama.cria.android.util.interfaces;

/**
 * Class which implements this interface represents a TAB, which contains a chat
 * channel that realizes send/receive operations
 */
public interface IChannel {

    /**
     * Return the channel name
     * 
     * @return
     */
    public abstract String getChannelName();

    /**
     * Insert some text into the tab
     * 
     * @param text
     */
    public abstract void insertText(String text);

    /**
     * Clear all the text inside the tab
     */
    public abstract void clearText();
}
