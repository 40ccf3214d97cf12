package net.lannetra.coolcatcore.api.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A typed value attached to entities, block entities, levels, the server or item stacks. Declare one
 * with {@link AttachmentRegistry#builder}; read and write it through an {@link AttachmentHolder}.
 *
 * <p>A value is saved with its object when the attachment has a {@linkplain Builder#persistent codec},
 * and synced to the players its {@link SyncPolicy} picks when it has a
 * {@linkplain Builder#synced stream codec}.
 *
 * @param <T> the value type
 */
public final class Attachment<T> {
    private final AttachmentRegistry registry;
    private final ResourceLocation id;
    private final Supplier<T> defaultValue;
    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private final SyncPolicy syncPolicy;
    private final boolean copyOnDeath;
    private final boolean playsSwapAnimation;

    private Attachment(Builder<T> builder) {
        this.registry = builder.registry;
        this.id = builder.id;
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.streamCodec = builder.streamCodec;
        this.syncPolicy = builder.syncPolicy;
        this.copyOnDeath = builder.copyOnDeath;
        this.playsSwapAnimation = builder.playsSwapAnimation;
    }

    /** The registry this attachment was declared in. */
    public AttachmentRegistry registry() {
        return registry;
    }

    public ResourceLocation id() {
        return id;
    }

    /** A new default value, for a holder that has none stored. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** The codec the value is saved with, or {@code null} when it is not saved. */
    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    /** The codec the value is synced with, or {@code null} when it is not synced. */
    @Nullable
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public SyncPolicy syncPolicy() {
        return syncPolicy;
    }

    /** Whether the value is saved with its object. */
    public boolean isPersistent() {
        return codec != null;
    }

    /** Whether the value is synced to any player. */
    public boolean isSynced() {
        return streamCodec != null && syncPolicy != SyncPolicy.NONE;
    }

    /** Whether a player's value survives death (it always survives returning from the End). */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** Whether a change of the value on a held item stack plays the hand's swap animation. */
    public boolean playsSwapAnimation() {
        return playsSwapAnimation;
    }

    /**
     * Declares an {@link Attachment}; {@link #build} registers it.
     *
     * @param <T> the value type
     */
    public static final class Builder<T> {
        private final AttachmentRegistry registry;
        private final ResourceLocation id;
        private final Supplier<T> defaultValue;
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private SyncPolicy syncPolicy = SyncPolicy.NONE;
        private boolean copyOnDeath;
        private boolean playsSwapAnimation;

        Builder(AttachmentRegistry registry, ResourceLocation id, Supplier<T> defaultValue) {
            this.registry = registry;
            this.id = id;
            this.defaultValue = defaultValue;
        }

        /** Saves the value with its object. */
        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** Syncs the value to the players {@code policy} picks. */
        public Builder<T> synced(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, SyncPolicy policy) {
            this.streamCodec = streamCodec;
            this.syncPolicy = policy;
            return this;
        }

        /** Keeps a player's value when the player dies. */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** Plays the hand's swap animation when the value changes on a held stack. */
        public Builder<T> playsSwapAnimation() {
            this.playsSwapAnimation = true;
            return this;
        }

        public Attachment<T> build() {
            return registry.add(new Attachment<>(this));
        }
    }
}
