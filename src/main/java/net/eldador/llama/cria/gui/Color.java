package net.eldador.llama.cria.gui;

/**
 * An RGB colour for the display side, free of any toolkit.
 */
public final class Color {
    public static final Color RED = new Color(255, 0, 0);

    private final int red, green, blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
