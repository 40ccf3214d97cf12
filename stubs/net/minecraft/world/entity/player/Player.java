// Stand-in for the game's Player (net.minecraft.world.entity.player): only what CoolCatLib calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    /** The player's inventory, the menu open when no other is. */
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    /** The menu the player has open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    /** The operator level, 0 to 4; the host's player owns the game and may do everything. */
    public int permissionLevel = 4;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** How fast the player breaks the block, as Forge's break-speed event leaves it (1 by hand: no tool is faster). */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(this, state, 1.0F, pos);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewSpeed();
    }

    /** Whether breaking the block drops its loot, as Forge's harvest check leaves it (no block needs a tool). */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        PlayerEvent.HarvestCheck event = new PlayerEvent.HarvestCheck(this, state, pos, true);
        MinecraftForge.EVENT_BUS.post(event);
        return event.canHarvest();
    }

    /** One tick, between Forge's player tick events. */
    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Pre(this));
        super.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
