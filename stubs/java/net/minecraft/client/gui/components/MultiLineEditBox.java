// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    public void m_239313_(int limit) {
        characterLimit = limit;
        m_240159_(value);
    }

    /** Text longer than the limit is cut to it. */
    public void m_240159_(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    public String m_239249_() {
        return value;
    }
}
