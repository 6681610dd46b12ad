/*
 * Wires all of the mod's client-side registrations onto the mod event bus. register adds one
 * listener per event, and each listener pairs registry entries or model keys with the layers,
 * renderers, screens, overlays and particle providers that draw them. onClientSetup defers the
 * item property and menu screen bindings to the main thread. vestigeAngle is the only computed
 * logic: it turns the shared VestigeClient target into the compass needle value.
 */
package com.torlavel.client;

import com.torlavel.client.armor.RiftArmorModel;
import com.torlavel.client.armor.SeraphArmorModel;
import com.torlavel.client.armor.SeraphGlowLayer;
import com.torlavel.client.roulette.RouletteChestRenderer;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;
import com.torlavel.registry.ModMenus;
import com.torlavel.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Côté client (bus du mod) : couches de modèles, rendus d'entités et de blocs, modèles en plus,
 * écrans de menus, propriétés d'objets, overlays et particules. Les touches (G, V), les ciels et les autres overlays s'enregistrent seuls.
 */
public final class TorlaVelClient {

    private TorlaVelClient() {}

    /**
     * Must be given the mod bus, because these are loading and registration events. Each method
     * reference is routed to the event type of its single parameter, so the order of these calls
     * does not set the order in which the handlers run.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(TorlaVelClient::onLayers);
        modBus.addListener(TorlaVelClient::onRenderers);
        modBus.addListener(TorlaVelClient::onAddLayers);
        modBus.addListener(TorlaVelClient::onOverlays);
        modBus.addListener(TorlaVelClient::onParticles);
        modBus.addListener(TorlaVelClient::onModels);
        modBus.addListener(TorlaVelClient::onClientSetup);
    }

    /**
     * Each call pairs a layer key with the static factory that builds its parts. A key used by a
     * model or renderer without a pairing here has nothing to bake from.
     */
    private static void onLayers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        e.registerLayerDefinition(SeraphArmorModel.LAYER, SeraphArmorModel::createBodyLayer);
        e.registerLayerDefinition(RiftArmorModel.LAYER, RiftArmorModel::createBodyLayer);
        e.registerLayerDefinition(SeraphShrineModel.MODEL_LAYER, SeraphShrineModel::createBodyLayer);
        e.registerLayerDefinition(GeodonModel.MODEL_LAYER, GeodonModel::createBodyLayer);
        e.registerLayerDefinition(AncreurModel.MODEL_LAYER, AncreurModel::createBodyLayer);
        e.registerLayerDefinition(BolideModel.MODEL_LAYER, BolideModel::createBodyLayer);
        e.registerLayerDefinition(BrisePontModel.MODEL_LAYER, BrisePontModel::createBodyLayer);
        e.registerLayerDefinition(NeantideModel.MODEL_LAYER, NeantideModel::createBodyLayer);
        e.registerLayerDefinition(DevoreurModel.MODEL_LAYER, DevoreurModel::createBodyLayer);
        e.registerLayerDefinition(ColosseModel.MODEL_LAYER, ColosseModel::createBodyLayer);
        e.registerLayerDefinition(ArchonteModel.MODEL_LAYER, ArchonteModel::createBodyLayer);
        e.registerLayerDefinition(RootlingModel.LAYER, RootlingModel::createBodyLayer);
        e.registerLayerDefinition(StoneBruteModel.MODEL_LAYER, StoneBruteModel::createBodyLayer);
        e.registerLayerDefinition(DjinnModel.LAYER, DjinnModel::createBodyLayer);
        e.registerLayerDefinition(RoyalGuardModel.LAYER, RoyalGuardModel::createBodyLayer);
    }

    /**
     * The types are read from registry objects with get(), which only succeeds once registration
     * has run. This event comes after that point. TITAN_HITBOX gets NoopRenderer, which draws
     * nothing, so that entity has no visible body.
     */
    private static void onRenderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(ModEntities.GEODON.get(), FailleRenderers.Geodon::new);
        e.registerEntityRenderer(ModEntities.ANCREUR.get(), FailleRenderers.Ancreur::new);
        e.registerEntityRenderer(ModEntities.BOLIDE.get(), FailleRenderers.Bolide::new);
        e.registerEntityRenderer(ModEntities.BRISE_PONT.get(), BrisePontRenderer::new);
        e.registerEntityRenderer(ModEntities.NEANTIDE.get(), NeantideRenderer::new);
        e.registerEntityRenderer(ModEntities.DEVOREUR.get(), DevoreurRenderer::new);
        e.registerEntityRenderer(ModEntities.COLOSSE.get(), ColosseRenderer::new);
        e.registerEntityRenderer(ModEntities.ARCHONTE.get(), ArchonteRenderer::new);
        e.registerEntityRenderer(ModEntities.SIEGE_ENGINE.get(), SiegeEngineRenderer::new);
        e.registerEntityRenderer(ModEntities.TITAN_HITBOX.get(), NoopRenderer::new);
        e.registerEntityRenderer(ModEntities.ROOTLING.get(), RootlingRenderer::new);
        e.registerEntityRenderer(ModEntities.STONE_BRUTE.get(), StoneBruteRenderer::new);
        e.registerEntityRenderer(ModEntities.DJINN.get(), DjinnRenderer::new);
        e.registerEntityRenderer(ModEntities.DJINN_SPIRIT.get(), DjinnSpiritRenderer::new);
        e.registerEntityRenderer(ModEntities.DJINN_FANGS.get(), DjinnFangsRenderer::new);
        e.registerEntityRenderer(ModEntities.GISEMENT.get(), GisementRenderer::new);

        // Pairing goes by registry entry, not by name: ALTAR is drawn by MonolithRenderer and
        // CRAFT_UTILITY by ObeliskCrystalRenderer.
        e.registerBlockEntityRenderer(ModBlockEntities.ALTAR.get(), MonolithRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.ROULETTE_CHEST.get(), RouletteChestRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.SERAPH_SHRINE.get(), SeraphShrineRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.MINI_SHRINE.get(), MiniShrineRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CONQUEST_LAUNCHER.get(), ConquestLauncherRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.STANDARD_BANNER.get(), StandardBannerRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.WAR_FORGE.get(), WarForgeRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.FUSION_ASTROLABE.get(), FusionAstrolabeRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CRAFT_UTILITY.get(), ObeliskCrystalRenderer::new);
    }

    /** Lueur des armures séraphiques sur les rendus humanoïdes. */
    private static void onAddLayers(EntityRenderersEvent.AddLayers e) {
        SeraphGlowLayer.addLayers(e);
    }

    /** HUD de conquête en haut à gauche, puis la file d'événements et la mini-carte sous elle ; le panneau du tuto royaume en haut à droite. */
    private static void onOverlays(RegisterGuiOverlaysEvent e) {
        // Each registerAboveAll places its overlay after the ones registered before it, so later
        // entries draw over earlier ones where they overlap.
        e.registerAboveAll("conquest_hud", ConquestHud.INSTANCE);
        e.registerAboveAll("event_feed", EventFeedOverlay.INSTANCE);
        e.registerAboveAll("conquest_minimap", ConquestMinimap.INSTANCE);
        // The lambda ignores the gui, the partial tick and the height, and passes only the
        // graphics, the screen width and a fixed 4 to renderTodo.
        e.registerAboveAll("kingdom_tuto_todo", (gui, g, pt, w, h) -> KingdomTutoClient.renderTodo(g, w, 4));
    }

    private static void onParticles(RegisterParticleProvidersEvent e) {
        e.registerSpriteSet(ModParticles.MONOLITH_MOTE.get(), MonolithMoteParticle.Provider::new);
    }

    /** Modèles de bloc en plus, dessinés par les rendus du monolithe et de l'astrolabe. */
    private static void onModels(ModelEvent.RegisterAdditional e) {
        // Registering these keys makes model loading bake them even though no block state refers
        // to them. Without this, lookups by the same keys would get the missing model.
        e.register(MonolithRenderer.CRYSTALS);
        e.register(MonolithRenderer.GLOW);
        e.register(MonolithRenderer.RUNE);
        e.register(FusionAstrolabeRenderer.RING_OUTER);
        e.register(FusionAstrolabeRenderer.RING_INNER);
        e.register(FusionAstrolabeRenderer.CORE);
    }

    /**
     * Aiguille de la boussole à vestige, comme une boussole : 0 droit devant, 0.5 derrière, du joueur
     * vers {@link VestigeClient#target}. Sans cible dans ce monde, pas d'angle (0).
     */
    private static float vestigeAngle(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        GlobalPos target = VestigeClient.target;
        Player p = Minecraft.m_91087_().f_91074_;
        // A null target, a null player, or a target whose level key differs from the one read off
        // the player's level all return 0 before any math runs.
        if (target == null || p == null || !target.m_122640_().equals(p.m_9236_().m_46472_())) return 0f;
        BlockPos pos = target.m_122646_();
        // atan2 of the two offsets to the block's centre (hence the +0.5), divided by 2π, gives
        // the bearing to the target as a fraction of a turn, between -0.5 and 0.5.
        double toTarget = Math.atan2(pos.m_123343_() + 0.5 - p.m_20189_(), pos.m_123341_() + 0.5 - p.m_20185_()) / (2 * Math.PI);
        // The player's rotation divided by 360 becomes a fraction of a turn, shifted by a quarter
        // turn. Subtracting the bearing and taking the result from 0.5 gives the needle position,
        // which can fall outside 0 to 1.
        double angle = 0.5 - (p.m_146908_() / 360.0 - 0.25 - toTarget);
        // Subtracting the floor wraps the value into [0, 1): 1.3 becomes 0.3 and -0.2 becomes 0.8.
        return (float) (angle - Math.floor(angle));
    }

    /**
     * Setup handlers may run in parallel across mods, and ItemProperties and MenuScreens are plain
     * maps. enqueueWork therefore runs these writes later, on the main thread.
     */
    private static void onClientSetup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            // The "angle" property ties the compass item to vestigeAngle, so the item model
            // chooses its override from the returned value each time the item is drawn.
            ItemProperties.m_174570_(ModItems.VESTIGE_COMPASS.get(), new ResourceLocation("angle"), TorlaVelClient::vestigeAngle);
            MenuScreens.m_96206_(ModMenus.SERAPH_SHRINE.get(), SeraphShrineScreen::new);
            MenuScreens.m_96206_(ModMenus.GLEANER.get(), GleanerScreen::new);
            MenuScreens.m_96206_(ModMenus.CONQUEST_NOOK.get(), ConquestNookScreen::new);
            MenuScreens.m_96206_(ModMenus.FUSION_ASTROLABE.get(), FusionAstrolabeScreen::new);
            MenuScreens.m_96206_(ModMenus.WAR_FORGE.get(), WarForgeScreen::new);
        });
    }
}
