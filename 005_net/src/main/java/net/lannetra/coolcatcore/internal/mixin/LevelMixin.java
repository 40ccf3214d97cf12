/*
 * Gives every Level a lazily held AttachmentStore. On a ServerLevel each access hands the cached
 * store to ServerAttachments, which may replace it, and the result is cached again. On other
 * levels the field alone decides, and a store is built only on the getOrCreate path.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Level.class)
public abstract class LevelMixin implements AttachmentStoreAccess {
    @Unique
    private @Nullable AttachmentStore coolcatlib$attachments;

    @Override
    public @Nullable AttachmentStore coolcatlib$getAttachments() {
        if ((Object) this instanceof ServerLevel level)
            this.coolcatlib$attachments = ServerAttachments.existingLevel(level, this.coolcatlib$attachments);
        return this.coolcatlib$attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        if ((Object) this instanceof ServerLevel level)
            this.coolcatlib$attachments = ServerAttachments.level(level, this.coolcatlib$attachments);
        else if (this.coolcatlib$attachments == null)
            this.coolcatlib$attachments = new AttachmentStore(this);
        return this.coolcatlib$attachments;
    }
}
