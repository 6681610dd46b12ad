/*
 * Registers the mod's entity types through one generic helper that fixes the factory, category and
 * base box size, and supplies base attributes for the living ones in onAttributes, which has to be
 * subscribed on the mod event bus. Fields and handler are linked by hand: each living type
 * registered here needs its own put there, and the handler's get calls work because Forge fires
 * that event after entity types are registered. Of the eighteen types, fifteen receive attributes;
 * titan hitbox, siege engine and djinn fangs receive none.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.entity.Ancreur;
import com.torlavel.entity.Archonte;
import com.torlavel.entity.Bolide;
import com.torlavel.entity.BrisePont;
import com.torlavel.entity.Colosse;
import com.torlavel.entity.Devoreur;
import com.torlavel.entity.Djinn;
import com.torlavel.entity.DjinnFangs;
import com.torlavel.entity.DjinnSpirit;
import com.torlavel.entity.Geodon;
import com.torlavel.entity.GisementEntity;
import com.torlavel.entity.KingdomSoldier;
import com.torlavel.entity.Neantide;
import com.torlavel.entity.RiftTitanEntity;
import com.torlavel.entity.Rootling;
import com.torlavel.entity.RoyalGuard;
import com.torlavel.entity.SiegeEngineEntity;
import com.torlavel.entity.StoneBrute;
import com.torlavel.entity.TitanHitboxEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Types d'entités du mod, et les attributs de base de ceux qui vivent. */
public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, TorlaVelMod.MODID);

    // ---- Monstres de la Faille ----
    public static final RegistryObject<EntityType<Geodon>> GEODON =
            register("geodon", Geodon::new, MobCategory.MONSTER, 1.6f, 2.0f);
    /**
     * Ancreur and Bolide share the same 1.4 by 2.6 box.
     */
    public static final RegistryObject<EntityType<Ancreur>> ANCREUR =
            register("ancreur", Ancreur::new, MobCategory.MONSTER, 1.4f, 2.6f);
    public static final RegistryObject<EntityType<Bolide>> BOLIDE =
            register("bolide", Bolide::new, MobCategory.MONSTER, 1.4f, 2.6f);
    public static final RegistryObject<EntityType<BrisePont>> BRISE_PONT =
            register("brise_pont", BrisePont::new, MobCategory.MONSTER, 1.2f, 2.2f);
    public static final RegistryObject<EntityType<Neantide>> NEANTIDE =
            register("neantide", Neantide::new, MobCategory.MONSTER, 0.8f, 2.0f);

    // ---- Titans (taille de base ; l'échelle vient de Pehkui) ----
    public static final RegistryObject<EntityType<Devoreur>> DEVOREUR =
            register("devoreur", Devoreur::new, MobCategory.MONSTER, 1.4f, 2.7f);
    /**
     * The three titans share one base box here and, in onAttributes, one attribute source,
     * RiftTitanEntity, so they differ only by factory.
     */
    public static final RegistryObject<EntityType<Colosse>> COLOSSE =
            register("colosse", Colosse::new, MobCategory.MONSTER, 1.4f, 2.7f);
    public static final RegistryObject<EntityType<Archonte>> ARCHONTE =
            register("archonte", Archonte::new, MobCategory.MONSTER, 1.4f, 2.7f);
    /** Cases de 8 blocs de la grille posée sur la face avant du Titan. */
    public static final RegistryObject<EntityType<TitanHitboxEntity>> TITAN_HITBOX =
            register("titan_hitbox", TitanHitboxEntity::new, MobCategory.MISC, 8.0f, 8.0f);
    /** Catapulte ou baliste ; la boîte suit ensuite le genre de l'engin. */
    public static final RegistryObject<EntityType<SiegeEngineEntity>> SIEGE_ENGINE =
            register("siege_engine", SiegeEngineEntity::new, MobCategory.MISC, 6.0f, 6.0f);

    // ---- Corrompus ----
    public static final RegistryObject<EntityType<Rootling>> ROOTLING =
            register("rootling", Rootling::new, MobCategory.MONSTER, 0.6f, 0.9f);
    public static final RegistryObject<EntityType<StoneBrute>> STONE_BRUTE =
            register("stone_brute", StoneBrute::new, MobCategory.MONSTER, 1.4f, 2.7f);

    // ---- Désert ----
    public static final RegistryObject<EntityType<Djinn>> DJINN =
            register("djinn", Djinn::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final RegistryObject<EntityType<DjinnSpirit>> DJINN_SPIRIT =
            register("djinn_spirit", DjinnSpirit::new, MobCategory.MONSTER, 0.4f, 0.8f);
    /**
     * Djinn fangs are MISC and get no entry in onAttributes.
     */
    public static final RegistryObject<EntityType<DjinnFangs>> DJINN_FANGS =
            register("djinn_fangs", DjinnFangs::new, MobCategory.MISC, 0.5f, 0.8f);

    // ---- Royaume ----
    public static final RegistryObject<EntityType<KingdomSoldier>> KINGDOM_SOLDIER =
            register("kingdom_soldier", KingdomSoldier::new, MobCategory.MISC, 0.6f, 1.95f);
    /**
     * Royal guards are MONSTER, while kingdom soldiers and the gisement are MISC, yet all three
     * get attributes in onAttributes.
     */
    public static final RegistryObject<EntityType<RoyalGuard>> ROYAL_GUARD =
            register("royal_guard", RoyalGuard::new, MobCategory.MONSTER, 0.8f, 2.2f);
    public static final RegistryObject<EntityType<GisementEntity>> GISEMENT =
            register("gisement", GisementEntity::new, MobCategory.MISC, 1.4f, 1.6f);

    private ModEntities() {}

    /**
     * T ties the factory to the returned type, so a field cannot hold a type built from another
     * class's constructor.
     */
    private static <T extends Entity> RegistryObject<EntityType<T>> register(String id, EntityType.EntityFactory<T> factory,
                                                                          MobCategory category, float width, float height) {
        // Nothing is built until the register fires, and the same id string goes both to the
        // register and to the builder's last call, so the two cannot differ; width and height give
        // the base box, for example 8 by 8 for the titan hitbox.
        return ENTITIES.register(id, () -> EntityType.Builder.m_20704_(factory, category).m_20699_(width, height).m_20712_(id));
    }

    /** Bus du mod : les attributs de base de chaque entité vivante du mod. */
    public static void onAttributes(EntityAttributeCreationEvent e) {
        // Each put pairs a registered type, read with get, with its built attribute set; every
        // type appears once, and a living type with no put here has no base attributes.
        e.put(GEODON.get(), Geodon.createAttributes().m_22265_());
        e.put(ANCREUR.get(), Ancreur.createAttributes().m_22265_());
        e.put(BOLIDE.get(), Bolide.createAttributes().m_22265_());
        e.put(BRISE_PONT.get(), BrisePont.createAttributes().m_22265_());
        e.put(NEANTIDE.get(), Neantide.createAttributes().m_22265_());
        // Devoreur, Colosse and Archonte all read their attributes from RiftTitanEntity, not from
        // their own classes, so their base stats match.
        e.put(DEVOREUR.get(), RiftTitanEntity.createAttributes().m_22265_());
        e.put(COLOSSE.get(), RiftTitanEntity.createAttributes().m_22265_());
        e.put(ARCHONTE.get(), RiftTitanEntity.createAttributes().m_22265_());
        e.put(ROOTLING.get(), Rootling.createAttributes().m_22265_());
        // Stone brute and djinn call m_28883_ and m_32657_ on their own classes rather than a
        // createAttributes method like the other entries.
        e.put(STONE_BRUTE.get(), StoneBrute.m_28883_().m_22265_());
        e.put(DJINN.get(), Djinn.m_32657_().m_22265_());
        e.put(DJINN_SPIRIT.get(), DjinnSpirit.createAttributes().m_22265_());
        e.put(KINGDOM_SOLDIER.get(), KingdomSoldier.createAttributes().m_22265_());
        e.put(ROYAL_GUARD.get(), RoyalGuard.createAttributes().m_22265_());
        e.put(GISEMENT.get(), GisementEntity.createAttributes().m_22265_());
    }
}
