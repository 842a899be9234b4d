/*
 * Listener for channel list changes; the callback gets the kind of change and an index.
 */
package net.eldador.llama.cria.android.util.interfaces;

public interface OnUpdateChannelList {
    public enum ChannelListUpdateType {
        ADD, REMOVE, RESET, NONE
    }

    public abstract void onUpdateChannelList(ChannelListUpdateType updateType,
            int index);

}
