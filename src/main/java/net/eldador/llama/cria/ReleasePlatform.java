/*
 * Platforms a Cria is built for; AndroidCria passes its own to Cria.
 */
package net.eldador.llama.cria;

public enum ReleasePlatform {
    
    PC,
    ANDROID;
    
}
