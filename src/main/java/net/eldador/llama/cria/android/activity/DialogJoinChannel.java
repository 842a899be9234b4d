package net.eldador.llama.cria.android.activity;

/**
 * Named as the target of DialogEditText's result intent; declares no members.
 */
public class DialogJoinChannel {
}
