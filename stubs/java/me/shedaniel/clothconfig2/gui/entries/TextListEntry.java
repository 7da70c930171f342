// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/** A line of text with no value and no widgets; it draws its text. */
public class TextListEntry extends AbstractConfigListEntry<Object> {
    public TextListEntry(FieldBuilder<Object, ?> field) {
        super(field.name, false);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Optional<Object> getDefaultValue() {
        return Optional.empty();
    }

    @Override
    public List<AbstractWidget> m_6702_() {
        return List.of();
    }

    @Override
    public List<AbstractWidget> narratables() {
        return List.of();
    }

    @Override
    public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
            int mouseX, int mouseY, boolean hovered, float partialTick) {
        // One unwrapped line, where Cloth Config wraps the text to the entry width.
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, getFieldName(), x, y, getPreferredTextColor(), false);
    }
}
