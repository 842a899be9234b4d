/*
 * Declares the operations on a single channel tab: its title, user list, topic, text and resizing.
 */
package net.eldador.llama.cria.gui;

import java.util.ArrayList;

public interface Tab {
    public void setTitle(String title);

    public void setUserList(ArrayList<ArrayList<String>> users);
    public void setTopic(String topic);

    public void clearText();
    public void onResize();
}
