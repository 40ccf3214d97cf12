/*
 * Enumerates vanilla sky elements; the codec serializes each by lowercase name, e.g. END_FLASH as
 * "end_flash".
 */
package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The vanilla sky elements, serialized by lowercase name.
 */
public enum VanillaSky implements StringRepresentable {
    SKY,
    SUNRISE,
    SUN,
    MOON,
    STARS,
    VOID,
    END_SKY,
    END_FLASH;

    public static final Codec<VanillaSky> CODEC = StringRepresentable.m_216439_(VanillaSky::values);

    @Override
    public String m_7912_() {
        // Locale.ROOT keeps names like VOID as "void" under any default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
