/*
 * Prompt screen built from a ProfilePromptPayload that asks the player for an ID. It shows an edit
 * box prefilled with the payload's suggested ID, a Submit button that sends the trimmed text to
 * the server, and a second button that opens an external page. The draw method places the title,
 * the payload's reason and an example hint around the widgets.
 */
package com.lanrafen.veritysuite.client;

import com.lanrafen.veritysuite.network.ProfilePromptPayload;
import com.lanrafen.veritysuite.network.ProfileSubmitPayload;
import com.lanrafen.veritysuite.network.SuiteNetwork;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ProfilePromptScreen extends Screen {
    private final ProfilePromptPayload prompt;
    private EditBox id;

    public ProfilePromptScreen(ProfilePromptPayload prompt) {
        super(Component.m_237113_("Link your Verity"));
        this.prompt = prompt;
    }

    /**
     * Layout is centred: width is capped at 360 with a 20-pixel margin on each side, and the two
     * buttons split it with an 8-pixel gap. E.g. a 300-wide screen gives width 260, left 20 and
     * buttons 126 wide each.
     */
    @Override protected void m_7856_() {
        int width = Math.min(360, f_96543_ - 40);
        int left = f_96543_ / 2 - width / 2;
        id = new EditBox(f_96547_, left, f_96544_ / 2 - 18, width, 20, Component.m_237113_("Verity ID"));
        id.m_94199_(64);
        // A null suggestion is replaced by an empty string before being passed in.
        id.m_94144_(prompt.suggestedId() == null ? "" : prompt.suggestedId());
        m_142416_(id);
        int buttonWidth = (width - 8) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("Submit"), button -> submit())
                .m_252987_(left, f_96544_ / 2 + 12, buttonWidth, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Get a Verity ID"), button -> Util.m_137581_().m_137646_("https://profile-portal.example"))
                .m_252987_(left + buttonWidth + 8, f_96544_ / 2 + 12, buttonWidth, 20).m_253136_());
        m_264313_(id);
    }

    private void submit() {
        // Blank or whitespace-only input returns without sending. The text is trimmed again for
        // the payload, so surrounding spaces never reach the server.
        if (id == null || id.m_94155_().trim().isEmpty()) return;
        SuiteNetwork.CHANNEL.sendToServer(new ProfileSubmitPayload(id.m_94155_().trim()));
        m_7379_();
    }

    /**
     * Everything is centred on half the screen width: the title at a fixed y of 42, the reason 48
     * above centre and the hint 42 below it, then the superclass method runs.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 42, 0xFFFFFF);
        graphics.m_280653_(f_96547_, Component.m_237113_(prompt.reason()), f_96543_ / 2, f_96544_ / 2 - 48, 0xCCCCCC);
        graphics.m_280653_(f_96547_, Component.m_237113_("Example: VFA-629"), f_96543_ / 2, f_96544_ / 2 + 42, 0x888888);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
