package com.torlavel;

import com.torlavel.client.TorlaVelClient;
import com.torlavel.config.ModConfig;
import com.torlavel.item.FreshnessEvents;
import com.torlavel.network.NetworkHandler;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModEffects;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;
import com.torlavel.registry.ModMenus;
import com.torlavel.registry.ModParticles;
import com.torlavel.registry.ModStructures;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée du mod {@code torlavel} : construit par Forge, il branche les registres, le canal
 * réseau, les gestionnaires d'événements et les commandes.
 */
@Mod(TorlaVelMod.MODID)
public class TorlaVelMod {

    public static final String MODID = "torlavel";

    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    private static volatile ModConfig config;

    /** Configuration des hordes, lue à la première demande. */
    public static ModConfig getConfig() {
        ModConfig c = config;
        if (c == null) {
            synchronized (TorlaVelMod.class) {
                if (config == null) config = ModConfig.load();
                c = config;
            }
        }
        return c;
    }

    public TorlaVelMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Registres (blocs avant objets : les objets de bloc lisent leur bloc).
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModStructures.register(modBus);
        ModEffects.register(modBus);
        ModParticles.register(modBus);

        NetworkHandler.register();

        // Côté client : couches de modèles, rendus, écrans, overlays, touches.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TorlaVelClient.register(modBus));

        // Gestionnaires à instance (sans @Mod.EventBusSubscriber).
        MinecraftForge.EVENT_BUS.register(new FreshnessEvents());

        // Commandes du mod.
        MinecraftForge.EVENT_BUS.addListener(TorlaVelMod::onRegisterCommands);

        LOGGER.info("[TorlaVel] mod chargé");
    }

    /**
     * Racines de commandes ({@code /ws}, {@code /torlavel}, {@code /rift}) : chaque partie y ajoute
     * son constructeur de commande en entrant dans le build ; aucune n'y est encore.
     */
    private static void onRegisterCommands(RegisterCommandsEvent e) {
    }
}
