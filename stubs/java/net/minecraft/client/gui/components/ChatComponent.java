// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Chat rows, newest first, each wrapped to the chat width. */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Set by a launcher to show each chat message as it arrives. */
    public static volatile java.util.function.Consumer<Component> listener;

    public void m_93785_(Component message) {
        java.util.function.Consumer<Component> shown = listener;
        if (shown != null) shown.accept(message);
        List<FormattedCharSequence> rows = ComponentRenderUtils.m_94005_(message, m_93813_(), minecraft.f_91062_);
        int addedTime = minecraft.f_91065_.m_93079_();
        for (int i = 0; i < rows.size(); i++) {
            trimmedMessages.add(0, new GuiMessage.Line(addedTime, rows.get(i), null, i == rows.size() - 1));
        }
    }

    public int m_93813_() {
        // Fixed here; Minecraft derives it from the chat width option, which gives 320 at the
        // default.
        return 320;
    }

    public List<GuiMessage.Line> lines() {
        return trimmedMessages;
    }
}
