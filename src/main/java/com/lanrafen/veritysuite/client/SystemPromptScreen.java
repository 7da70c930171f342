/*
 * Full-screen editor for the brain system prompt. m_7856_ builds a multi-line box prefilled from
 * SuiteConfig.brainSystemPrompt(), plus Save, Reset and Cancel buttons. Save writes the text
 * through SuiteConfig and then saves the server spec, while Reset only swaps the editor text, so
 * nothing persists until Save. Every exit path ends in m_7379_, which returns to the parent
 * screen.
 */
package com.lanrafen.veritysuite.client;

import com.lanrafen.veritysuite.config.BrainPromptDefaults;
import com.lanrafen.veritysuite.config.SuiteConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SystemPromptScreen extends Screen {
    private final Screen parent;
    private MultiLineEditBox editor;

    public SystemPromptScreen(Screen parent) {
        super(Component.m_237113_("System prompt"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The box is capped at 760 and keeps at least 20 on each side; for f_96543_ 600 this gives
        // width 560 and left 20.
        int boxWidth = Math.min(760, this.f_96543_ - 40);
        int left = this.f_96543_ / 2 - boxWidth / 2;
        // The box starts at y 54 and ends 64 above the bottom, which leaves room for the button
        // row at f_96544_ - 52.
        this.editor = new MultiLineEditBox(
            this.f_96547_,
            left,
            54,
            boxWidth,
            this.f_96544_ - 118,
            Component.m_237113_("System prompt"),
            Component.m_237113_("Native Verity prompt")
        );
        this.editor.m_239313_(100_000);
        this.editor.m_240159_(SuiteConfig.brainSystemPrompt());
        this.m_142416_(this.editor);
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> saveAndClose())
            .m_252987_(left, this.f_96544_ - 52, 120, 20)
            .m_253136_());
        // Reset replaces only the editor text with the native template; the stored prompt is
        // untouched until Save.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset to native default"), button -> this.editor.m_240159_(BrainPromptDefaults.nativeTemplate()))
            .m_252987_(left + 128, this.f_96544_ - 52, 190, 20)
            .m_253136_());
        // Cancel writes nothing and goes straight back to the parent.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> this.m_7379_())
            .m_252987_(left + boxWidth - 120, this.f_96544_ - 52, 120, 20)
            .m_253136_());
        this.m_264313_(this.editor);
    }

    /**
     * The null check covers a call made before m_7856_ has created the editor; the prompt is set
     * before saveServerSpec so the write includes it.
     */
    private void saveAndClose() {
        if (this.editor != null) {
            SuiteConfig.setBrainSystemPrompt(this.editor.m_239249_());
            SuiteConfig.saveServerSpec();
        }
        this.m_7379_();
    }

    @Override
    public void m_7379_() {
        // Save, Cancel and any other close all route here, always reopening the screen given to
        // the constructor.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 24, 0xFFFFFF);
        // This hint sits at y 39, between the title at 24 and the editor at 54.
        graphics.m_280653_(this.f_96547_, Component.m_237113_("Native {NAME}, {KARMA}, date, and expression tokens are filled at runtime."), this.f_96543_ / 2, 39, 0xAAAAAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
