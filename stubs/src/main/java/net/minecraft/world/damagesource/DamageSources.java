// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level. */
public class DamageSources {
    /** The damage types are the game's own here, so the registries are not read. */
    public DamageSources(RegistryAccess registries) {
    }

    /**
     * Each call makes a new source, whereas the game's DamageSources builds its entity-free
     * sources once and returns that same object, so == between two calls holds there but not here.
     */
    public DamageSource m_269264_() {
        return new DamageSource(DamageTypes.GENERIC);
    }

    public DamageSource m_269341_() {
        return new DamageSource(DamageTypes.GENERIC_KILL);
    }

    public DamageSource m_268989_() {
        return new DamageSource(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource m_269425_() {
        return new DamageSource(DamageTypes.f_268515_);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.f_268530_, direct, causing);
    }

    public DamageSource m_269548_() {
        return new DamageSource(DamageTypes.LIGHTNING_BOLT);
    }

    public DamageSource m_269549_() {
        return new DamageSource(DamageTypes.ON_FIRE);
    }

    public DamageSource m_269251_() {
        return new DamageSource(DamageTypes.WITHER);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269075_(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource m_269036_(Entity arrow, Entity owner) {
        return new DamageSource(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource m_269374_(Entity thorned) {
        return new DamageSource(DamageTypes.f_268440_, thorned, thorned);
    }
}
