// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.api;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.DoubleListEntry;
import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListEntry;
import me.shedaniel.clothconfig2.gui.entries.TextListEntry;
import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;

import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {
    public FieldBuilder<Boolean, BooleanListEntry> startBooleanToggle(Component name, boolean value) {
        return new FieldBuilder<>(name, value, BooleanListEntry::new);
    }

    public FieldBuilder<String, StringListEntry> startStrField(Component name, String value) {
        return new FieldBuilder<>(name, value, StringListEntry::new);
    }

    public FieldBuilder<Double, DoubleListEntry> startDoubleField(Component name, double value) {
        return new FieldBuilder<>(name, value, DoubleListEntry::new);
    }

    public FieldBuilder<Integer, IntegerSliderEntry> startIntSlider(Component name, int value, int min, int max) {
        // The range goes onto the shared builder, and IntegerSliderEntry turns it into a typed-in
        // box clamped to it, not the draggable slider Cloth Config draws.
        return new FieldBuilder<Integer, IntegerSliderEntry>(name, value, IntegerSliderEntry::new).setMin(min).setMax(max);
    }

    public <T extends Enum<T>> FieldBuilder<T, EnumListEntry<T>> startEnumSelector(Component name, Class<T> type, T value) {
        return new FieldBuilder<>(name, value, field -> new EnumListEntry<>(field, type));
    }

    public FieldBuilder<Object, TextListEntry> startTextDescription(Component text) {
        return new FieldBuilder<>(text, null, TextListEntry::new);
    }
}
