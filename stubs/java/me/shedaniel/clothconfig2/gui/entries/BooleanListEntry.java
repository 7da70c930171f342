// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;

/** A button that flips the value. */
public class BooleanListEntry extends FieldListEntry<Boolean> {
    private boolean value;
    private final Button button;

    public BooleanListEntry(FieldBuilder<Boolean, ?> field) {
        super(field);
        this.value = field.value;
        // Shows true or false, where Cloth Config shows Yes or No.
        this.button = Button.m_253074_(label(String.valueOf(value)), pressed -> {
            this.value = !this.value;
            pressed.m_93666_(label(String.valueOf(this.value)));
        }).m_253136_();
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    protected AbstractWidget widget() {
        return button;
    }
}
