/*
 * Declares what a chat front end must provide to the client: attaching it, managing one tab per
 * channel, colouring tabs by index, and showing messages.
 */
package net.eldador.llama.cria.gui;

import com.telvania.dAmn.util.Channel;

import net.eldador.llama.cria.Cria;

public interface GUI {

    public void attachClient(Cria client);

    //
    // Tab control
    //
    public void addNewTab(Channel channel);
    public void closeTab(Channel channel);
    public int getTabIndex(Channel channel);

    public Tab getTab(Channel channel);

    //
    // Appearance
    //
    public void setTabColor(int index, Color fg, Color bg);

    //
    // dAmn message display
    //
    public void addMsg(Channel channel, String user, String text);
}
