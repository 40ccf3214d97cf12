/*
 * Raises two server-side hooks on living entities. Before vanilla collects equipment changes, each
 * slot's last recorded stack is compared with the current one and EQUIPMENT_CHANGE fires once per
 * differing slot. Before an effect is added, normally or forced, EFFECT_APPLICABLE may interrupt,
 * and the add is then skipped. Both paths return early on the client or when no listener is
 * registered.
 */
package net.lannetra.coolcatcore.internal.mixin;

import java.util.Map;

import net.lannetra.coolcatcore.api.event.v2.common.LivingEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    @Shadow
    private ItemStack lastBodyItemStack;

    @Shadow
    private ItemStack getLastHandItem(EquipmentSlot slot) {throw new AssertionError();}

    @Shadow
    private ItemStack getLastArmorItem(EquipmentSlot slot) {throw new AssertionError();}

    @Shadow
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    @Shadow
    public abstract boolean equipmentHasChanged(ItemStack oldItem, ItemStack newItem);

    @Inject(method = "collectEquipmentChanges", at = @At("HEAD"))
    private void coolcatlib$equipmentChanges(CallbackInfoReturnable<Map<EquipmentSlot, ItemStack>> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Runs at HEAD, before the method body touches anything, so the last-seen stacks still
        // hold the old items when they are compared.
        if (self.level().isClientSide() || !LivingEvents.EQUIPMENT_CHANGE.hasListeners()) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = switch (slot.getType()) {
                case HAND -> this.getLastHandItem(slot);
                case HUMANOID_ARMOR -> this.getLastArmorItem(slot);
                // The switch covers every slot type. ANIMAL_ARMOR reads the single body-stack
                // field whatever the slot.
                case ANIMAL_ARMOR -> this.lastBodyItemStack;
            };
            ItemStack current = this.getItemBySlot(slot);
            // Uses the shadowed equipmentHasChanged, so a slot counts as changed by the same test
            // the entity itself applies.
            if (this.equipmentHasChanged(previous, current))
                LivingEvents.EQUIPMENT_CHANGE.invoker().onEquipmentChange(self, slot, previous, current);
        }
    }

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void coolcatlib$effectApplicable(MobEffectInstance effect, @Nullable Entity source,
            CallbackInfoReturnable<Boolean> cir) {
        // A refusal returns false to callers of addEffect, and the vanilla body, including any
        // merge with an existing effect, never runs.
        if (coolcatlib$refusesEffect(effect, source)) cir.setReturnValue(false);
    }

    @Inject(method = "forceAddEffect", at = @At("HEAD"), cancellable = true)
    private void coolcatlib$effectForced(MobEffectInstance effect, @Nullable Entity source, CallbackInfo ci) {
        // forceAddEffect returns void, so a refusal simply cancels it.
        if (coolcatlib$refusesEffect(effect, source)) ci.cancel();
    }

    @Unique
    private boolean coolcatlib$refusesEffect(MobEffectInstance effect, @Nullable Entity source) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The short-circuit order keeps the listener from being invoked on the client or when none
        // is registered.
        return !self.level().isClientSide() && LivingEvents.EFFECT_APPLICABLE.hasListeners()
                && LivingEvents.EFFECT_APPLICABLE.invoker()
                .onEffectApplicable(self, effect, source).isInterrupt();
    }
}
