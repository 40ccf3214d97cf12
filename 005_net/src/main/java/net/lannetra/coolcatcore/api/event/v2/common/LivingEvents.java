package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Events related to living entities.
 */
public final class LivingEvents {

    /** Fired when the item in an equipment slot of a living entity changed. */
    public static final EventInvoker<EquipmentChange> EQUIPMENT_CHANGE =
            EventInvoker.create(EquipmentChange.class, listeners -> (entity, slot, previous, current) -> {
                for (EquipmentChange listener : listeners) listener.onEquipmentChange(entity, slot, previous, current);
            });

    /** Fired when an effect is about to be added to a living entity; can refuse the effect. */
    public static final EventInvoker<EffectApplicable> EFFECT_APPLICABLE =
            EventInvoker.create(EffectApplicable.class, listeners -> (entity, effect, source) -> {
                for (EffectApplicable listener : listeners) {
                    EventResult result = listener.onEffectApplicable(entity, effect, source);
                    if (result.isInterrupt()) return result;
                }
                return EventResult.PASS;
            });

    private LivingEvents() {}

    /** @see #EQUIPMENT_CHANGE */
    @FunctionalInterface
    public interface EquipmentChange {
        void onEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack previous, ItemStack current);
    }

    /** @see #EFFECT_APPLICABLE */
    @FunctionalInterface
    public interface EffectApplicable {
        EventResult onEffectApplicable(LivingEntity entity, MobEffectInstance effect, @Nullable Entity source);
    }
}
