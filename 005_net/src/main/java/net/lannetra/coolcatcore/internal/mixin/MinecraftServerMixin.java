/*
 * Holds the server's AttachmentStore and exposes its PlayerDataStorage. Both store getters pass
 * the cached field to ServerAttachments and cache whatever comes back, so the existing-only path
 * and the create path share one field.
 */
package net.lannetra.coolcatcore.internal.mixin;

import net.lannetra.coolcatcore.internal.attachment.AttachmentStore;
import net.lannetra.coolcatcore.internal.attachment.AttachmentStoreAccess;
import net.lannetra.coolcatcore.internal.attachment.ServerAttachments;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin implements AttachmentStoreAccess, ServerAttachments.PlayerDataAccess {
    @Shadow
    @Final
    protected PlayerDataStorage playerDataStorage;

    @Unique
    private @Nullable AttachmentStore coolcatlib$attachments;

    @Override
    public @Nullable AttachmentStore coolcatlib$getAttachments() {
        // Reassigned on every call, so a null result from existingServer also replaces the cached
        // store with null.
        this.coolcatlib$attachments = ServerAttachments.existingServer((MinecraftServer) (Object) this, this.coolcatlib$attachments);
        return this.coolcatlib$attachments;
    }

    @Override
    public AttachmentStore coolcatlib$getOrCreateAttachments() {
        this.coolcatlib$attachments = ServerAttachments.server((MinecraftServer) (Object) this, this.coolcatlib$attachments);
        return this.coolcatlib$attachments;
    }

    @Override
    public PlayerDataStorage coolcatlib$playerData() {
        // Returned directly for ServerAttachments.PlayerDataAccess, which lets other code reach
        // player storage without an accessor of its own.
        return this.playerDataStorage;
    }
}
