/*
 * Gives every entity an attachment store that is created on first request. Attachments are written
 * into the tag that saveWithoutId fills, and read back after load has read the vanilla fields.
 * Unlike the block entity version, the store gets no dirty callback here.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityMixin implements AttachmentStoreAccess {
    @Unique
    private @Nullable AttachmentStore coolcatlib$attachments;

    @Override
    public @Nullable AttachmentStore coolcatlib$getAttachments() {
        return this.coolcatlib$attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        // A null field means nothing has been attached yet, so the store is only created when
        // something asks for it.
        if (this.coolcatlib$attachments == null)
            this.coolcatlib$attachments = new AttachmentStore(this);
        return this.coolcatlib$attachments;
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void coolcatlib$saveAttachments(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        // Writes into the tag argument, which saveWithoutId also returns, using the entity's
        // registry access for encoding. The store may be null when nothing was attached.
        ServerAttachments.saveWith(this.coolcatlib$attachments, tag, ((Entity) (Object) this).registryAccess());
    }

    @Inject(method = "load", at = @At("RETURN"))
    private void coolcatlib$loadAttachments(CompoundTag tag, CallbackInfo ci) {
        // Runs at return, after vanilla load has read its own fields from the same tag.
        ServerAttachments.loadWith(this, tag, ((Entity) (Object) this).registryAccess());
    }
}
