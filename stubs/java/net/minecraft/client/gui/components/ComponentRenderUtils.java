// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ComponentRenderUtils {
    /** Splits the text into rows no wider than maxWidth, breaking at spaces where one fits. */
    public static List<FormattedCharSequence> m_94005_(Component text, int maxWidth, Font font) {
        List<FormattedCharSequence> rows = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (font.m_92895_(rest) > maxWidth) {
                int end = 1;
                while (end < rest.length() && font.m_92895_(rest.substring(0, end + 1)) <= maxWidth) {
                    end++;
                }
                int space = rest.lastIndexOf(' ', end);
                int cut = space > 0 ? space : end;
                rows.add(new TextRow(rest.substring(0, cut)));
                rest = rest.substring(space > 0 ? cut + 1 : cut);
            }
            rows.add(new TextRow(rest));
        }
        return rows;
    }

    /** One row of plain text. */
    public record TextRow(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
