// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style(null, null);

    private final Integer color;
    private final Boolean bold;

    private Style(Integer color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, bold);
    }

    public Style m_131136_(Boolean bold) {
        return new Style(color, bold);
    }

    Style applyFormat(ChatFormatting format) {
        return new Style(format.color(), bold);
    }
}
