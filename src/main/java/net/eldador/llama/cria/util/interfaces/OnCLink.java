/*
 * Callbacks for a link request from a user, and for its acceptance or rejection.
 */
package net.eldador.llama.cria.util.interfaces;

public interface OnCLink {

    public void onCLinkRequest(String user);
    public void onCLinkAccept(String user);
    public void onCLinkReject(String user, String reason);

}
