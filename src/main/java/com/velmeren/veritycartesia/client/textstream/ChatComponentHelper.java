package com.velmeren.veritycartesia.client.textstream;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.ComponentRenderUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Updates the newest chat line in place by replacing its wrapped {@link GuiMessage.Line} rows. */
final class ChatComponentHelper {
    /**
     * Resolved once by reflection and cached; if lookup fails, the field stays null and the search
     * repeats on each call.
     */
    private static Field trimmedMessagesField;
    /**
     * Number of wrapped rows the newest message took last time; starts at 1 because a fresh prefix
     * message fills one row.
     */
    private static int cachedLineCount = 1;
    /** The Verity line's newest row, so a replace finds its rows below any message that came since. */
    private static GuiMessage.Line newestRow;

    private ChatComponentHelper() {
    }

    /** Called once the fresh prefix message is in chat: it is the newest row. */
    static void resetLineCount(ChatComponent chat) {
        cachedLineCount = 1;
        List<GuiMessage.Line> trimmed = trimmedLines(chat);
        newestRow = trimmed == null || trimmed.isEmpty() ? null : trimmed.get(0);
    }

    static void replaceNewestMessage(ChatComponent chat, String plain, Minecraft minecraft) {
        List<GuiMessage.Line> trimmed = trimmedLines(chat);
        if (trimmed == null || minecraft.f_91062_ == null || minecraft.f_91065_ == null) {
            return;
        }
        int width = chat.m_93813_();
        List<FormattedCharSequence> wrapped = ComponentRenderUtils.m_94005_(
                Component.m_237113_(plain), width, minecraft.f_91062_);
        if (wrapped.isEmpty()) {
            return;
        }
        // Removes only rows written by the previous replace, starting at the line's newest row so
        // messages that arrived since stay, and never more than the list holds; e.g. 3 cached rows
        // and 2 entries removes 2. A line no longer in chat is added anew at the bottom.
        int start = trimmed.indexOf(newestRow);
        int remove = start < 0 ? 0 : Math.min(cachedLineCount, trimmed.size() - start);
        start = Math.max(start, 0);
        for (int i = 0; i < remove; i++) {
            trimmed.remove(start);
        }
        int addedTime = minecraft.f_91065_.m_93079_();
        // Rows are inserted at the line's place in forward order, which leaves the last wrapped row
        // first in the list; only that row is flagged as end of entry.
        for (int i = 0; i < wrapped.size(); i++) {
            boolean endOfEntry = i == wrapped.size() - 1;
            trimmed.add(start, new GuiMessage.Line(addedTime, wrapped.get(i), null, endOfEntry));
        }
        newestRow = trimmed.get(start);
        // Remembered so the next replace removes exactly these rows; after wrapping changes width,
        // the count can be off.
        cachedLineCount = wrapped.size();
    }

    @SuppressWarnings("unchecked")
    private static List<GuiMessage.Line> trimmedLines(ChatComponent chat) {
        Field field = trimmedMessagesField;
        if (field == null) {
            field = findTrimmedMessagesField();
            trimmedMessagesField = field;
        }
        if (field == null) {
            return null;
        }
        try {
            return (List<GuiMessage.Line>) field.get(chat);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field findTrimmedMessagesField() {
        // Found by type rather than name: the first declared List whose single type argument is
        // GuiMessage.Line.
        for (Field candidate : ChatComponent.class.getDeclaredFields()) {
            if (!List.class.isAssignableFrom(candidate.getType())) {
                continue;
            }
            Type generic = candidate.getGenericType();
            if (!(generic instanceof ParameterizedType parameterized)) {
                continue;
            }
            Type[] args = parameterized.getActualTypeArguments();
            if (args.length != 1 || !(args[0] instanceof Class<?> argClass)) {
                continue;
            }
            if (GuiMessage.Line.class.isAssignableFrom(argClass)) {
                candidate.setAccessible(true);
                return candidate;
            }
        }
        return null;
    }
}
