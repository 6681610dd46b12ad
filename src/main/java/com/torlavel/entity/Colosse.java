/*
 * Names a subtype of RiftTitanEntity with no added fields or overrides, so all of its behaviour is
 * inherited.
 */
package com.torlavel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Colosse extends RiftTitanEntity {

    public Colosse(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
