// Stand-in for Forge 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** May a mob change blocks? DENY forbids, ALLOW allows, DEFAULT follows the game rule. */
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
