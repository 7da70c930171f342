// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A row holding one value in one widget; saving hands the widget's value to the save consumer. */
public abstract class FieldListEntry<T> extends AbstractConfigListEntry<T> {
    private final T defaultValue;
    private final Consumer<T> saveConsumer;

    protected FieldListEntry(FieldBuilder<T, ?> field) {
        super(field.name, false);
        this.defaultValue = field.defaultValue;
        this.saveConsumer = field.saveConsumer;
    }

    protected abstract AbstractWidget widget();

    /** The widget's label: the field name and what it holds. */
    protected Component label(String value) {
        return Component.m_237113_(getFieldName().getString() + ": " + value);
    }

    @Override
    public Optional<T> getDefaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    @Override
    public List<AbstractWidget> m_6702_() {
        return List.of(widget());
    }

    @Override
    public List<AbstractWidget> narratables() {
        return List.of(widget());
    }

    @Override
    public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
            int mouseX, int mouseY, boolean hovered, float partialTick) {
        AbstractWidget widget = widget();
        widget.m_252865_(x + entryWidth - widget.m_5711_());
        widget.m_253211_(y + 2);
        widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(getValue());
        }
    }
}
