/*
 * Output layouts for chat text; AndroidCria always selects DAMN_MESSENGER.
 */
package net.eldador.llama.cria;

public enum ChatFormat {
    
    PLAIN,
    UL,
    TABLE,
    DIV,
    DAMN_MESSENGER;
    
}
