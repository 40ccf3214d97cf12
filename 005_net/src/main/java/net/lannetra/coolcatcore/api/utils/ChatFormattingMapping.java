/*
 * Holds a list of entries, each pairing an integer threshold with one or more chat formatting
 * values.
 */
package net.lannetra.coolcatcore.api.utils;

import java.util.List;

import net.minecraft.ChatFormatting;

public record ChatFormattingMapping(List<Entry> entries) {
    public ChatFormattingMapping(Entry... entries) {
        this(List.of(entries));
    }

    public record Entry(int threshold, ChatFormatting... formatting) {
    }
}
