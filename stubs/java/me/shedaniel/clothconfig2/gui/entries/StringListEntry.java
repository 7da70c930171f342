// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

public class StringListEntry extends TextFieldListEntry<String> {
    public StringListEntry(FieldBuilder<String, ?> field) {
        super(field);
    }

    @Override
    protected String parse(String text) {
        return text;
    }
}
