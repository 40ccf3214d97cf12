// Stand-in for the game's LivingEntity (net.minecraft.world.entity): only what CoolCatLib calls. It carries what
// CoolCatLib's LivingEntityMixin adds (VanillaStateHolder), and calls what coolcatcore's LivingEntityMixin hooks in
// adding an effect and noticing equipment changes.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaState;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaStateHolder;
import net.lannetra.coolcatcore.api.event.v2.common.LivingEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity implements VanillaStateHolder {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> activeEffects = new ArrayList<>();
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public float attackAnim;
    public float oAttackAnim;
    private @Nullable VanillaState vanilla;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int deathTime;
    private float health = 20.0F;
    private float maxHealth = 20.0F;
    private boolean baby;
    private float scale = 1.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public boolean isBaby() {
        return baby;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** Whether an equipment slot's item counts as changed: another item or count. */
    public boolean equipmentHasChanged(ItemStack oldItem, ItemStack newItem) {
        return oldItem.isEmpty() != newItem.isEmpty() || oldItem.getItem() != newItem.getItem()
                || oldItem.getCount() != newItem.getCount();
    }

    /** The slots whose item changed since the last tick, the new items remembered as the last ones. */
    private Map<EquipmentSlot, ItemStack> collectEquipmentChanges() {
        // coolcatcore's LivingEntityMixin, at the head: EQUIPMENT_CHANGE for each slot whose item changed.
        if (!level().isClientSide() && LivingEvents.EQUIPMENT_CHANGE.hasListeners()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack previous = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
                ItemStack current = getItemBySlot(slot);
                if (equipmentHasChanged(previous, current)) {
                    LivingEvents.EQUIPMENT_CHANGE.invoker().onEquipmentChange(this, slot, previous, current);
                }
            }
        }
        Map<EquipmentSlot, ItemStack> changes = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack current = getItemBySlot(slot);
            if (equipmentHasChanged(lastEquipment.getOrDefault(slot, ItemStack.EMPTY), current)) {
                changes.put(slot, current);
                lastEquipment.put(slot, current.copy());
            }
        }
        return changes;
    }

    /** Adds the effect, from {@code source} if an entity caused it. {@return whether it was added} */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        // coolcatcore's LivingEntityMixin, at the head: an EFFECT_APPLICABLE listener may refuse the effect.
        if (!level().isClientSide() && LivingEvents.EFFECT_APPLICABLE.hasListeners()
                && LivingEvents.EFFECT_APPLICABLE.invoker().onEffectApplicable(this, effect, source).isInterrupt()) {
            return false;
        }
        activeEffects.add(effect);
        return true;
    }

    public List<MobEffectInstance> getActiveEffects() {
        return activeEffects;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public float getAttackAnim(float partialTick) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partialTick;
    }

    @Override
    public @Nullable VanillaState coolcatlib$vanilla() {
        return vanilla;
    }

    @Override
    public void coolcatlib$setVanilla(@Nullable VanillaState state) {
        vanilla = state;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** One tick; on the server the equipment is checked for changes. */
    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        if (!level().isClientSide()) {
            collectEquipmentChanges();
        }
    }
}
