// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public boolean sameItemAndTag(ItemStack other) {
        return item == other.item && Objects.equals(tag, other.tag);
    }

    // The custom name is kept as plain text under display/Name.
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        // The real ItemStack stores the name as JSON component text, not the plain string kept
        // here.
        display.m_128359_("Name", name.getString());
        tag.m_128365_("display", display);
        return this;
    }

    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", 8);
    }

    public void m_41787_() {
        if (tag == null || !tag.m_128425_("display", 10)) return;
        CompoundTag display = tag.m_128469_("display");
        display.remove("Name");
        if (display.isEmpty()) tag.remove("display");
        if (tag.isEmpty()) tag = null;
    }

    @Override
    public String toString() {
        // The real ItemStack prints the registry path instead, such as 3 stone rather than 3
        // item.minecraft.stone.
        return m_41613_() + " " + m_41720_().m_5524_();
    }
}
