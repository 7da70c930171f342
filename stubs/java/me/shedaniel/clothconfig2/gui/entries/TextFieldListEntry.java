// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

/** A text box holding the value as text; text that does not read as a value keeps the first value. */
public abstract class TextFieldListEntry<T> extends FieldListEntry<T> {
    private final T original;
    private final EditBox box;

    protected TextFieldListEntry(FieldBuilder<T, ?> field) {
        super(field);
        this.original = field.value;
        this.box = new EditBox(Minecraft.m_91087_().f_91062_, 0, 0, 150, 20, field.name);
        box.m_94199_(Integer.MAX_VALUE);
        box.m_94144_(String.valueOf(field.value));
    }

    protected abstract T parse(String text);

    @Override
    public T getValue() {
        try {
            return parse(box.m_94155_());
        } catch (NumberFormatException e) {
            // Cloth Config flags such text as an error instead.
            return original;
        }
    }

    @Override
    protected AbstractWidget widget() {
        return box;
    }
}
