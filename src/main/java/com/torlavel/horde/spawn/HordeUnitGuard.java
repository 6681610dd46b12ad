/*
 * Forge event handlers that keep horde entities in their registered form. isHordeEntity decides
 * membership from MobRegistry, BossManager or persistent-data tags. Its result cancels conversions
 * and blocks witch healing. When a conversion still happens, the registered template's stats are
 * copied onto the outcome and the MobRegistry entry moves to it. Camels tagged ws_mount get
 * m_247328_ called on ticks where either of two checks holds.
 */
package com.torlavel.horde.spawn;

import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.model.HordeEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.monster.Witch;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class HordeUnitGuard {

    /**
     * Persistent-data keys; any one that reads true through m_128471_ marks an entity as horde,
     * even with no registry or boss entry.
     */
    private static final String[] TAGS = {
        "ws_horde_unit", "ws_invasion", "ws_kingdom_guardian", "ws_kingdom_escort",
        "ws_revenant", "ws_illusion", "ws_elite", "ws_mutated", "ws_obj_champion"
    };

    public static boolean isHordeEntity(Entity e) {
        // Null entities, and entities whose m_9236_() reports f_46443_, are never horde, so
        // handlers relying on this do nothing there.
        if (e == null || e.m_9236_().f_46443_) return false;
        // Registry and boss lookups are both keyed by m_20148_ and are checked before the tags.
        if (MobRegistry.get(e.m_20148_()) != null || BossManager.isBoss(e.m_20148_())) return true;
        CompoundTag tag = e.getPersistentData();
        for (String t : TAGS) if (tag.m_128471_(t)) return true;
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onConvertPre(LivingConversionEvent.Pre event) {
        // HIGHEST priority cancels the conversion before normal-priority listeners receive it.
        if (isHordeEntity(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onConvertPost(LivingConversionEvent.Post event) {
        LivingEntity old = event.getEntity(), now = event.getOutcome();
        if (old == null || now == null || now.m_9236_().f_46443_) return;
        HordeEntity template = MobRegistry.get(old.m_20148_());
        // Only registry entries are restored; entities marked only by tags or as bosses pass
        // through unchanged.
        if (template == null) return;
        set(now, Attributes.f_22276_, template.maxHealth);
        now.m_21153_(now.m_21233_());
        set(now, Attributes.f_22281_, template.attackDamage);
        set(now, Attributes.f_22279_, template.movementSpeed);
        // A zero or negative knockbackResistance leaves the outcome's own value in place.
        if (template.knockbackResistance > 0.0) set(now, Attributes.f_22278_, template.knockbackResistance);
        // Removing and then re-registering moves the template from the old entity's m_20148_ key
        // to the new entity.
        MobRegistry.remove(old.m_20148_());
        MobRegistry.register(now, template);
    }

    private static void set(LivingEntity e, Attribute a, double v) {
        AttributeInstance i = e.m_21051_(a);
        // Entities without this attribute are skipped silently instead of failing.
        if (i != null) i.m_22100_(v);
    }

    @SubscribeEvent
    public void onCamelTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Camel c) || c.m_9236_().f_46443_) return;
        if (!c.getPersistentData().m_128471_("ws_mount")) return;
        // Runs on every tick for tagged camels; m_247328_ is called whenever either check is true.
        if (c.m_264103_() || c.m_245346_()) {
            c.m_247328_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onHeal(LivingHealEvent event) {
        // Only witches are blocked; other horde entities still heal normally.
        if (event.getEntity() instanceof Witch w && isHordeEntity(w)) event.setCanceled(true);
    }
}
