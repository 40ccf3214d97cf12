/*
 * Sky-part constants that read from and write to their lowercase names through a codec.
 */
package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum VanillaSky implements StringRepresentable {
    SKY,
    SUNRISE,
    SUN,
    MOON,
    STARS,
    VOID,
    END_SKY,
    END_FLASH;

    /**
     * Matches strings from getSerializedName, so END_FLASH reads and writes as "end_flash".
     */
    public static final Codec<VanillaSky> CODEC = StringRepresentable.fromEnum(VanillaSky::values);

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps names the same under any default locale.
        return this.name().toLowerCase(Locale.ROOT);
    }
}
