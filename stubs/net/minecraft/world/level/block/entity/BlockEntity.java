// Stand-in for the game's BlockEntity (net.minecraft.world.level.block.entity): a block's extra state at a position.
package net.minecraft.world.level.block.entity;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity implements AttachmentStoreAccess {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean remove;
    private AttachmentStore attachments;

    protected BlockEntity(BlockPos pos) {
        this(null, pos, Blocks.AIR.defaultBlockState());
    }

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /**
     * As CoolCatLib's BlockEntityMixin: the attachments, made when first asked for; a saved value's change marks the
     * block entity changed.
     */
    @Override
    public AttachmentStore coolcatlib$getAttachments() {
        return attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        if (attachments == null) {
            attachments = new AttachmentStore(this);
            attachments.onDirty(this::setChanged);
        }
        return attachments;
    }

    /** The block entity's data changed; the stand-in level saves every block entity, so there is nothing to mark. */
    public void setChanged() {
    }

    /** The block entity's data: the stand-in's block entities keep none of their own. */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // CoolCatLib's BlockEntityMixin, at the return of saveWithoutMetadata: the attachments are saved with it.
        ServerAttachments.saveWith(attachments, tag, registries);
        return tag;
    }

    /** The data with the type's id and the position, as the chunk saves it. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.put("id", StringTag.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString()));
        tag.put("x", new NumericTag(worldPosition.getX()));
        tag.put("y", new NumericTag(worldPosition.getY()));
        tag.put("z", new NumericTag(worldPosition.getZ()));
        return tag;
    }

    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // CoolCatLib's BlockEntityMixin, at the return of loadWithComponents: the saved attachments are read back.
        ServerAttachments.loadWith(this, tag, registries);
    }

    /** The block entity saved in {@code tag}, made at {@code pos} by the type its {@code id} names; null if none. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
                                         HolderLookup.Provider registries) {
        BlockEntityType<?> type = tag.get("id") instanceof StringTag id
            ? BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.tryParse(id.value())) : null;
        if (type == null) return null;
        BlockEntity blockEntity = type.create(pos, state);
        blockEntity.loadWithComponents(tag, registries);
        return blockEntity;
    }
}
