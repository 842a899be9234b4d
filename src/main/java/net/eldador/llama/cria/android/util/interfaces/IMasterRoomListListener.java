/*
 * Callback interface with one no-argument method that signals a change to the master room list.
 */
package net.eldador.llama.cria.android.util.interfaces;

public interface IMasterRoomListListener {
	public abstract void onMasterRoomListUpdate();
}
