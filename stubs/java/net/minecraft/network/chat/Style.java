// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.network.chat;

/** A text style; nothing draws text in colour here, so the setters keep nothing. */
public class Style {
    public static final Style f_131099_ = new Style();

    private Style() {
    }

    public Style m_178520_(int rgb) {
        return this;
    }

    public Style m_131136_(Boolean bold) {
        return this;
    }
}
