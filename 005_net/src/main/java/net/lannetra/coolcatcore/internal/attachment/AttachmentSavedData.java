/*
 * Persists an AttachmentStore as saved data. A tag read from disk is held until bind attaches a
 * store, which loads that tag and then marks this data dirty on every reported change. Until then,
 * save writes the held tag back so it is not lost.
 */
package net.lannetra.coolcatcore.internal.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AttachmentSavedData extends SavedData {
    public static final String LEVEL_ID = "coolcatlib_attachments";
    public static final String SERVER_ID = "coolcatlib_server_attachments";

    /**
     * Fresh instances start from an empty tag, and the registries argument passed when loading is
     * ignored.
     */
    public static final Factory<AttachmentSavedData> FACTORY =
            new Factory<>(AttachmentSavedData::new, (tag, registries) -> new AttachmentSavedData(tag), DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    @Nullable
    private CompoundTag loaded;
    @Nullable
    private AttachmentStore store;
    @Nullable
    private HolderLookup.Provider registries;

    public AttachmentSavedData() {
        this(new CompoundTag());
    }

    private AttachmentSavedData(CompoundTag loaded) {
        this.loaded = loaded;
    }

    /**
     * Only the first call binds; later calls ignore their arguments and return the first store, so
     * callers must use the returned value.
     */
    AttachmentStore bind(AttachmentStore store, HolderLookup.Provider registries) {
        if (this.store != null) {
            return this.store;
        }

        this.store = store;
        this.registries = registries;
        if (this.loaded != null && !this.loaded.isEmpty()) {
            store.load(this.loaded, registries);
        }
        // Clearing the tag means it is loaded into a store at most once.
        this.loaded = null;
        store.onDirty(this::setDirty);
        return store;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.Provider registries) {
        // A copy of the unbound tag is returned in place of the supplied one.
        if (this.store == null) {
            return this.loaded != null ? this.loaded.copy() : tag;
        }
        // The registries captured at bind time take priority over those passed to save.
        this.store.save(tag, this.registries != null ? this.registries : registries);
        return tag;
    }
}
