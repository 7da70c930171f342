// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

/** The slider is typed into as a whole number; values outside the bounds are pulled to the nearest bound. */
public class IntegerSliderEntry extends TextFieldListEntry<Integer> {
    private final int min;
    private final int max;

    public IntegerSliderEntry(FieldBuilder<Integer, ?> field) {
        super(field);
        this.min = field.min;
        this.max = field.max;
    }

    @Override
    protected Integer parse(String text) {
        return Math.max(min, Math.min(max, Integer.parseInt(text.trim())));
    }
}
