// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

/** Values outside the bounds are pulled to the nearest bound. */
public class DoubleListEntry extends TextFieldListEntry<Double> {
    private final double min;
    private final double max;

    public DoubleListEntry(FieldBuilder<Double, ?> field) {
        super(field);
        this.min = field.min != null ? field.min : -Double.MAX_VALUE;
        this.max = field.max != null ? field.max : Double.MAX_VALUE;
    }

    @Override
    protected Double parse(String text) {
        // Clamps, where Cloth Config flags an error instead.
        return Math.max(min, Math.min(max, Double.parseDouble(text.trim())));
    }
}
