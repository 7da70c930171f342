// Stand-in for Mojang Brigadier: a plain placeholder written from how this project calls it, not the original.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /**
     * Brigadier lists Suggestion objects with text ranges, while this stub lists plain strings.
     */
    public List<String> getList() {
        return list;
    }
}
