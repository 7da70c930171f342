// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Nothing is drawn: there is no screen to draw on. The text calls return where the text would end. */
public class GuiGraphics {
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }
}
