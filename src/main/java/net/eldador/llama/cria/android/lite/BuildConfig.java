package net.eldador.llama.cria.android.lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
