package net.lannetra.coolcatcanvas.api.cutscene;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * What the cutscene's local space is attached to.
 */
public enum CutsceneAnchor implements StringRepresentable {

    /**
     * Keyframe coordinates are absolute.
     */
    WORLD("world"),

    /**
     * Keyframes are relative to the viewer.
     */
    PLAYER("player"),

    /**
     * Keyframes are relative to the viewer and the direction they face.
     */
    PLAYER_FACING("player_facing");

    /**
     * Reads and writes the lowercase names given to each constant, such as "player_facing".
     */
    public static final Codec<CutsceneAnchor> CODEC = StringRepresentable.fromEnum(CutsceneAnchor::values);

    private final String name;

    CutsceneAnchor(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
