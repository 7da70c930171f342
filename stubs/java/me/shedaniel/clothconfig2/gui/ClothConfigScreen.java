// Stand-in for Cloth Config: a plain placeholder written from how this project calls it, not the original.
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Every category's entries in one list, then Save and Cancel, then a tab button per category that
 * picks the category drawn. Save hands each entry's value to its save consumer, runs the saving
 * runnable and returns to the parent; Cancel only returns.
 */
public class ClothConfigScreen extends Screen {
    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private final List<Button> buttons = new ArrayList<>();
    private ConfigCategory selected;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
        this.selected = categories.isEmpty() ? null : categories.get(0);
        for (ConfigCategory category : categories) {
            category.getEntries().forEach(entry -> entry.setScreen(this));
        }
    }

    @Override
    protected void m_7856_() {
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                // Widgets of every category, not only the selected one, become children here, so
                // hidden tabs still take input; Cloth Config lists only the selected category's
                // entries.
                entry.m_6702_().forEach(this::m_142416_);
            }
        }
        buttons.clear();
        buttons.add(Button.m_253074_(Component.m_237113_("Save"), button -> save())
                .m_252987_(f_96543_ / 2 - 154, f_96544_ - 26, 150, 20).m_253136_());
        buttons.add(Button.m_253074_(Component.m_237113_("Cancel"), button -> m_7379_())
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - 26, 150, 20).m_253136_());
        int x = 10;
        for (ConfigCategory category : categories) {
            buttons.add(Button.m_253074_(category.getCategoryKey(), button -> selected = category)
                    .m_252987_(x, 4, 80, 20).m_253136_());
            x += 84;
        }
        buttons.forEach(this::m_142416_);
    }

    private void save() {
        for (ConfigCategory category : categories) {
            category.getEntries().forEach(AbstractConfigListEntry::save);
        }
        savingRunnable.run();
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = 30;
        if (selected != null) {
            for (AbstractConfigListEntry<?> entry : selected.getEntries()) {
                // Rows are stacked by item height with no scrolling, unlike Cloth Config's
                // scrollable entry list.
                entry.render(graphics, 0, y, 20, f_96543_ - 40, entry.getItemHeight(), mouseX, mouseY, false, partialTick);
                y += entry.getItemHeight();
            }
        }
        buttons.forEach(button -> button.m_88315_(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
