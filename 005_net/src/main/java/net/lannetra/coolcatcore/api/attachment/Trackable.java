package net.lannetra.coolcatcore.api.attachment;

import org.jetbrains.annotations.Nullable;

/**
 * A value type that can tell its holder when it got changed in place.
 */
public interface Trackable {

    /**
     * Registers the runnable to call on any mutation of this instance, or {@code null} to stop notifications.
     */
    void setChangeListener(@Nullable Runnable listener);
}
