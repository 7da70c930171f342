// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui;

/** A fixed-width font: every character is six pixels wide. */
public class Font {
    public int m_92895_(String text) {
        return text.length() * 6;
    }
}
