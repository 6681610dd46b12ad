/*
 * Subclass of RiftTitanEntity that adds no members of its own; its constructor passes the entity
 * type and level straight to the parent.
 */
package com.torlavel.entity;

public class Archonte extends RiftTitanEntity {
    public Archonte(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.monster.Monster> type,
                    net.minecraft.world.level.Level level) { super(type, level); }
}
