// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.api;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One row of a config screen; its widgets are listed by m_6702_ and it saves its value on save. */
public abstract class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private boolean requiresRestart;
    private Screen configScreen;

    public AbstractConfigListEntry(Component fieldName, boolean requiresRestart) {
        this.fieldName = fieldName;
        this.requiresRestart = requiresRestart;
    }

    public abstract T getValue();

    public abstract Optional<T> getDefaultValue();

    public abstract List<? extends GuiEventListener> m_6702_();

    public abstract List<? extends NarratableEntry> narratables();

    public abstract void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
            int mouseX, int mouseY, boolean hovered, float partialTick);

    public int getItemHeight() {
        return 24;
    }

    public boolean isRequiresRestart() {
        return requiresRestart;
    }

    public void setRequiresRestart(boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }

    public Component getFieldName() {
        return fieldName;
    }

    public Component getDisplayedFieldName() {
        // Cloth Config styles this name to show errors and edits, while this stub returns it
        // plain.
        return fieldName;
    }

    public int getPreferredTextColor() {
        return 0xFFFFFF;
    }

    public Screen getConfigScreen() {
        return configScreen;
    }

    public void setScreen(Screen configScreen) {
        this.configScreen = configScreen;
    }

    public void save() {
    }
}
