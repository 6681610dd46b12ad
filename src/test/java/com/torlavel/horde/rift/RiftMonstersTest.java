/*
 * Three independent tests of the rift's own monsters, sharing only the test host. One spawns each
 * monster through /rift monster and triggers each named attack, checking the chat keys that come
 * back. One stacks RiftEffect on the player past its cap and measures how much a heal is reduced.
 * One gathers every entity renderer provider by posting its own RegisterRenderers event to the mod
 * bus and recording each registration in a map, then builds and runs the renderer of each rift
 * entity type.
 */
package com.torlavel.horde.rift;

import static com.torlavel.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torlavel.TestHost;
import com.torlavel.entity.Geodon;
import com.torlavel.registry.ModEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

class RiftMonstersTest {

    @Test
    void riftMonsterCommandsSpawnThemAndPlayTheirAttacks() {
        // The rift is opened without an altar, and the player is placed at the island centre
        // before anything spawns.
        run("/rift open");
        run("/rift enter");
        run("tp 0.5 101 0.5");
        // An unknown name is refused as bad, and an attack asked of a monster that is not yet
        // there answers with none.
        assertEquals(List.of("[chat] rift.test.monster_bad"), run("/rift monster dragon"));
        assertEquals(List.of("[chat] rift.test.monster_none"), run("/rift monster geodon charge"));
        for (String t : List.of("geodon", "ancreur", "bolide"))
            assertEquals(List.of("[chat] rift.test.monster_spawned entity.torlavel." + t), run("/rift monster " + t));
        // Six blocks ahead of the player (facing +z), on the island's surface.
        Geodon g = RiftKit.all(Geodon.class).get(0);
        // Six blocks ahead along +z from z 0.5 gives 6.5, and the geodon stands on the surface at
        // y 101.
        assertEquals(List.of(0.5, 101.0, 6.5), List.of(g.m_20185_(), g.m_20186_(), g.m_20189_()));
        assertEquals(60f, g.m_21233_(), "the geodon's own attributes");
        for (String a : List.of("geodon charge", "geodon geode", "ancreur anchor", "bolide fall", "bolide cool"))
            assertEquals(List.of("[chat] rift.test.monster_done"), run("/rift monster " + a), a);
        // charge is not one of the bolide's attacks, so the request is refused.
        assertEquals(List.of("[chat] rift.test.monster_bad"), run("/rift monster bolide charge"));
        // 60 ticks after the attacks, nothing more reaches the output.
        assertEquals(List.of(), run("tick 60"));
    }

    @Test
    void theRiftEffectStacksUpToItsCapAndCutsHealing() {
        var player = TestHost.host().player;
        var level = player.m_284548_();
        // A freshly created geodon counts as a rift enemy even before it enters any level, while a
        // zombie in the overworld does not.
        assertEquals(true, RiftEffect.isRiftEnemy(ModEntities.GEODON.get().m_20615_(level)), "native, anywhere");
        assertEquals(false, RiftEffect.isRiftEnemy(net.minecraft.world.entity.EntityType.f_20501_.m_20615_(
                TestHost.host().server.m_129783_())), "a zombie outside the rift");
        // Seven stacks go past the cap, so the amplifier stops at 4 and the duration at 600 ticks.
        for (int i = 0; i < 7; i++) RiftEffect.stack(player);
        var charge = player.m_21124_(com.torlavel.registry.ModEffects.RIFT_EFFECT.get());
        assertEquals(4, charge.m_19564_(), "levels 0 to 4");
        assertEquals(600, charge.m_19557_(), "30 s at most");
        player.m_21153_(5f);
        player.m_5634_(10f);
        // At level 4, half the heal is kept: 5 + 10 / 2 = 10.
        assertEquals(10f, player.m_21223_(), 1e-4, "level 4 keeps half of the healing");
    }

    @Test
    void everyRiftEntityHasARendererThatPosesItsModel() {
        var level = TestHost.host().player.m_284548_();
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
        // The anonymous event subclass records each provider the mod registers, instead of handing
        // it to the client.
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.RegisterRenderers() {
            @Override
            public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> p) {
                providers.put(type, p);
            }
        });
        // The renderer context is built from the running client's parts.
        var ctx = new EntityRendererProvider.Context(Minecraft.m_91087_().m_167973_(), Minecraft.m_91087_().m_91289_());
        for (var type : List.of(ModEntities.GEODON, ModEntities.ANCREUR, ModEntities.BOLIDE, ModEntities.BRISE_PONT,
                ModEntities.NEANTIDE, ModEntities.DEVOREUR, ModEntities.COLOSSE, ModEntities.ARCHONTE,
                ModEntities.SIEGE_ENGINE, ModEntities.TITAN_HITBOX)) {
            // A type with no provider fails inside render, with its name in the failure message.
            render(providers.get(type.get()), ctx, type.get().m_20615_(level));
        }
    }

    /**
     * Runs the captured provider's renderer once on a bare entity, so any renderer that throws
     * fails the test; living renderers also get their model called with fixed arguments.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> void render(EntityRendererProvider<?> provider, EntityRendererProvider.Context ctx, T e) {
        assertNotNull(provider, e.m_6095_().toString());
        EntityRenderer<T> r = (EntityRenderer<T>) provider.m_174009_(ctx);
        e.f_19797_ = 10;
        r.m_7392_(e, 0f, 0.5f, new com.mojang.blaze3d.vertex.PoseStack(), null, 0);
        if (r instanceof LivingEntityRenderer<?, ?> lr)
            ((LivingEntityRenderer<LivingEntity, ?>) lr).m_7200_().m_6973_((LivingEntity) e, 0.5f, 0.3f, 10.5f, 15f, -5f);
        assertNotNull(r.m_5478_(e));
    }
}
