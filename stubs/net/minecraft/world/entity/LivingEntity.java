// Stand-in for the game's LivingEntity (net.minecraft.world.entity): only what CoolCatLib calls. It carries what
// CoolCatLib's LivingEntityMixin adds (VanillaStateHolder).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaState;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaStateHolder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity implements VanillaStateHolder {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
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

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
    }
}
