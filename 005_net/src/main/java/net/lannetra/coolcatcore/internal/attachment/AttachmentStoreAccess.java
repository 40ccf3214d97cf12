/*
 * Gives access to an implementing object's attachment store; the first accessor may return null.
 */
package net.lannetra.coolcatcore.internal.attachment;

import org.jetbrains.annotations.Nullable;

public interface AttachmentStoreAccess {
    @Nullable
    AttachmentStore coolcatlib$getAttachments();

    AttachmentStore coolcatlib$getOrCreateAttachments();
}
