/*
 * Gives every block entity an attachment store that is created on first request and kept in its
 * saved data. A newly created store marks the block entity as changed whenever it becomes dirty,
 * so attachment edits get saved. Attachments are written into the tag that saveWithoutMetadata
 * returns and read back after loadWithComponents has finished.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntity.class)
public abstract class BlockEntityMixin implements AttachmentStoreAccess {
    @Unique
    private @Nullable AttachmentStore coolcatlib$attachments;

    @Override
    public @Nullable AttachmentStore coolcatlib$getAttachments() {
        return this.coolcatlib$attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        // A null field means nothing has been attached yet, so block entities without attachments
        // carry no store.
        if (this.coolcatlib$attachments == null) {
            this.coolcatlib$attachments = new AttachmentStore(this);
            // Without this callback, changes that touch only attachments would not mark the block
            // entity as changed, and they could be lost on unload.
            this.coolcatlib$attachments.onDirty(((BlockEntity) (Object) this)::setChanged);
        }
        return this.coolcatlib$attachments;
    }

    @Inject(method = "saveWithoutMetadata", at = @At("RETURN"))
    private void coolcatlib$saveAttachments(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> cir) {
        // Runs after the vanilla fields are written and adds to the same returned tag. The store
        // passed may still be null when nothing was attached.
        ServerAttachments.saveWith(this.coolcatlib$attachments, cir.getReturnValue(), registries);
    }

    @Inject(method = "loadWithComponents", at = @At("RETURN"))
    private void coolcatlib$loadAttachments(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Passes the block entity itself rather than the field, so ServerAttachments can reach or
        // create the store while loading.
        ServerAttachments.loadWith(this, tag, registries);
    }
}
