// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted around the drawing of a living entity (nothing is drawn here). */
public abstract class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    protected RenderLivingEvent(T entity) {
    }

    /** Before the entity is drawn; cancelling skips the drawing. */
    @Cancelable
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Pre(T entity) {
            super(entity);
        }
    }
}
