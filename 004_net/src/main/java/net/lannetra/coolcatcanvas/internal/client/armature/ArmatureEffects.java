/*
 * Turns an armature event into a client-side sound or particle, using the event's context for the
 * world and position and the optional frame to place particles at a locator. An effect id that
 * fails to parse, or a context with no world, ends the call without playing anything.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureEvent;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxEffects;
import net.lannetra.coolcatcanvas.api.vfx.VfxParams;
import net.minecraft.class_1297;
import net.minecraft.class_1569;
import net.minecraft.class_1937;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Plays the sounds and particles that armature events ask for.
 *
 * <p>
 * Particles appear at the event's locator in the given frame when there is
 * one, otherwise at the context's position.
 */
public final class ArmatureEffects {
    private ArmatureEffects() {
    }

    public static void play(ArmatureEvent event, @Nullable ArmatureFrame frame) {
        ArmatureContext context = event.context();
        if (!context.stack().method_7960()) return;
        class_1937 level = context.level();
        // Parsing can yield null for a malformed effect string, which is checked together with the
        // world just below.
        class_2960 resource = class_2960.method_12829(event.effect());
        if (level == null || resource == null) return;

        switch (event.kind()) {
            case SOUND -> {
                class_243 at = context.position();
                class_1297 entity = context.entity();
                // Monsters, other entities and entity-less contexts each map to their own sound
                // category.
                class_3419 source = entity instanceof class_1569 ? class_3419.field_15251 : entity != null ? class_3419.field_15254 : class_3419.field_15245;
                // Plays locally at volume and pitch 1 with no distance delay, wrapping the id as a
                // variable-range sound event.
                level.method_8486(at.field_1352, at.field_1351, at.field_1350, class_3414.method_47908(resource), source, 1f, 1, false);
            }
            case PARTICLE -> {
                class_243 at = context.position();
                // The locator is honoured only when a frame is supplied and resolves it; otherwise
                // the context position stays.
                if (event.locator() != null && frame != null) {
                    Vector3f point = frame.worldPosition(event.locator());
                    if (point != null) at = new class_243(point.x, point.y, point.z);
                }

                // a VFX effect with this id takes precedence; otherwise a simple vanilla particle is spawned
                if (VfxEffects.play(resource, VfxParams.at(at))) return;

                class_2396<?> type = class_7923.field_41180.method_10223(resource);
                // Only particle types that need no extra options can be spawned here, so other
                // types are skipped silently.
                if (type instanceof class_2400 simple) level.method_8406(simple, at.field_1352, at.field_1351, at.field_1350, 0, 0, 0);
            }
            // Event kinds other than sound and particle do nothing here.
            default -> {
            }
        }
    }
}
