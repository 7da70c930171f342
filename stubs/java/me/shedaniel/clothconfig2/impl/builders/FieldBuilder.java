// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

/** Collects one field's settings; build() hands them to the entry. Each kind uses only its own settings. */
public class FieldBuilder<T, E extends AbstractConfigListEntry<T>> {
    public final Component name;
    public final T value;
    public T defaultValue;
    public Consumer<T> saveConsumer;
    public T min;
    public T max;
    /** The enum selector's constant names; a slider's value text is kept but not shown. */
    public Function<T, Component> labels;
    private final Function<FieldBuilder<T, E>, E> factory;

    public FieldBuilder(Component name, T value, Function<FieldBuilder<T, E>, E> factory) {
        this.name = name;
        this.value = value;
        this.factory = factory;
    }

    public FieldBuilder<T, E> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T, E> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public FieldBuilder<T, E> setMin(T min) {
        this.min = min;
        return this;
    }

    public FieldBuilder<T, E> setMax(T max) {
        this.max = max;
        return this;
    }

    public FieldBuilder<T, E> setTextGetter(Function<T, Component> textGetter) {
        this.labels = textGetter;
        return this;
    }

    public FieldBuilder<T, E> setEnumNameProvider(Function<T, Component> nameProvider) {
        this.labels = nameProvider;
        return this;
    }

    public E build() {
        return factory.apply(this);
    }
}
