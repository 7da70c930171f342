// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Function;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button that steps to the next constant, wrapping after the last. */
public class EnumListEntry<T extends Enum<T>> extends FieldListEntry<T> {
    private final T[] constants;
    private final Function<T, Component> names;
    private T value;
    private final Button button;

    public EnumListEntry(FieldBuilder<T, ?> field, Class<T> type) {
        super(field);
        this.constants = type.getEnumConstants();
        this.names = field.labels != null ? field.labels : constant -> Component.m_237113_(constant.name());
        this.value = field.value;
        this.button = Button.m_253074_(label(name()), pressed -> {
            this.value = constants[(this.value.ordinal() + 1) % constants.length];
            pressed.m_93666_(label(name()));
        }).m_253136_();
    }

    private String name() {
        return names.apply(value).getString();
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    protected AbstractWidget widget() {
        return button;
    }
}
