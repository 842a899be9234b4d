/*
 * Declares a class that has no fields, methods or constructors of its own.
 */
package net.eldador.llama.cria.android.activity;

public class ActivityLoginOpenFlock {
}
