// Stand-in for Forge's RenderLivingEvent (net.minecraftforge.client.event): only Pre, posted when a living entity's
// renderer starts drawing it; canceling it skips the entity.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    private final T entity;
    private final LivingEntityRenderer<T, M> renderer;
    private final float partialTick;

    /**
     * Forge's event also carries the pose stack, the buffer source and the packed light; this stub
     * keeps none of them.
     */
    protected RenderLivingEvent(T entity, LivingEntityRenderer<T, M> renderer, float partialTick) {
        this.entity = entity;
        this.renderer = renderer;
        this.partialTick = partialTick;
    }

    public T getEntity() {
        return entity;
    }

    public LivingEntityRenderer<T, M> getRenderer() {
        return renderer;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Pre(T entity, LivingEntityRenderer<T, M> renderer, float partialTick) {
            super(entity, renderer, partialTick);
        }
    }
}
