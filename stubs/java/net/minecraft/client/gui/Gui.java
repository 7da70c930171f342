// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat;
    private int tickCount;
    public Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() {
        return chat;
    }

    public int m_93079_() {
        return tickCount;
    }

    /** Set by a launcher to show each action-bar message. */
    public static volatile java.util.function.Consumer<Component> overlayListener;

    public void m_93063_(Component message, boolean animateColor) {
        overlayMessage = message;
        java.util.function.Consumer<Component> shown = overlayListener;
        if (shown != null) shown.accept(message);
    }

    public void tick() {
        tickCount++;
    }
}
