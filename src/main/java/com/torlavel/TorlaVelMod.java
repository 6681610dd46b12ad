/*
 * Forge builds the mod class once at load time. Its constructor attaches the deferred registers to
 * the mod event bus, sets up the network channel, adds a common-setup listener and client-only
 * registration, then subscribes many game-event handlers and a command listener on the Forge bus.
 * Command registration builds three roots: /ws for player and operator tools, the root returned by
 * RiftCommand.build, and /torlavel, whose branches are reached through clickable chat links. Small
 * helpers report results to the command source and turn booleans or counts into the integer a
 * command returns. The horde configuration is cached in a volatile static, loaded lazily and
 * replaced on reload.
 */
package com.torlavel;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.torlavel.arena.ArenaCommand;
import com.torlavel.arena.ArenaSession;
import com.torlavel.arena.ArenaVegetationSweep;
import com.torlavel.arena.ChapelGuardians;
import com.torlavel.arena.TaintedAltarWave;
import com.torlavel.carnet.CarnetEvents;
import com.torlavel.client.TorlaVelClient;
import com.torlavel.compat.PmmoCompat;
import com.torlavel.compat.PstCompat;
import com.torlavel.config.ModConfig;
import com.torlavel.craft.BaitWave;
import com.torlavel.craft.CraftBuffs;
import com.torlavel.craft.CraftDecor;
import com.torlavel.craft.CraftEquipEvents;
import com.torlavel.craft.CraftUtilityEvents;
import com.torlavel.entity.Ancreur;
import com.torlavel.entity.Djinn;
import com.torlavel.fusion.FusionCurios;
import com.torlavel.fusion.FusionRules;
import com.torlavel.horde.HordeManager;
import com.torlavel.horde.HordePerf;
import com.torlavel.horde.benediction.BenedictionEvents;
import com.torlavel.horde.benediction.BenedictionProtection;
import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.benediction.BlessingLuck;
import com.torlavel.horde.benediction.BlessingStats;
import com.torlavel.horde.benediction.RogueUpgradeManager;
import com.torlavel.horde.boss.BossDirector;
import com.torlavel.horde.boss.BossManager;
import com.torlavel.horde.bossrush.BossRush;
import com.torlavel.horde.chaos.DesertEvents;
import com.torlavel.horde.conquest.ConquestArenas;
import com.torlavel.horde.conquest.ConquestBanner;
import com.torlavel.horde.conquest.ConquestDoctrine;
import com.torlavel.horde.conquest.ConquestManager;
import com.torlavel.horde.conquest.ConquestMap;
import com.torlavel.horde.conquest.ConquestNemesis;
import com.torlavel.horde.conquest.ConquestNook;
import com.torlavel.horde.conquest.ConquestRecords;
import com.torlavel.horde.conquest.ConquestRooms;
import com.torlavel.horde.conquest.ConquestRun;
import com.torlavel.horde.conquest.ConquestSession;
import com.torlavel.horde.conquest.gen.FortressGen;
import com.torlavel.horde.editor.BlessingEditorManager;
import com.torlavel.horde.endless.Endless;
import com.torlavel.horde.invasion.InvasionManager;
import com.torlavel.horde.kingdom.KingdomOmens;
import com.torlavel.horde.kingdom.KingdomTuto;
import com.torlavel.horde.kingdom.vocation.VocationCommand;
import com.torlavel.horde.kingdom.vocation.VocationEvents;
import com.torlavel.horde.ready.ReadyManager;
import com.torlavel.horde.renaissance.RiftLegacy;
import com.torlavel.horde.rift.RiftCommand;
import com.torlavel.horde.rift.RiftEffect;
import com.torlavel.horde.rift.RiftIslets;
import com.torlavel.horde.rift.RiftManager;
import com.torlavel.horde.rift.RiftSession;
import com.torlavel.horde.rift.TitanChest;
import com.torlavel.horde.roulette.KeyPouch;
import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.horde.skill.IceFx;
import com.torlavel.horde.skill.SkillManager;
import com.torlavel.horde.spawn.HordeUnitGuard;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.ArmorAttributeGuard;
import com.torlavel.item.FreshnessEvents;
import com.torlavel.item.RelicEffects;
import com.torlavel.item.RiftArmor;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.HordeEditorPackets;
import com.torlavel.network.HordeExchangePackets;
import com.torlavel.network.NetworkHandler;
import com.torlavel.network.StatsPackets;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModBlocks;
import com.torlavel.registry.ModEffects;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;
import com.torlavel.registry.ModMenus;
import com.torlavel.registry.ModParticles;
import com.torlavel.registry.ModRecipes;
import com.torlavel.registry.ModStructures;
import com.torlavel.shrine.ShrineEvents;
import com.torlavel.shrine.ShrineGearEvents;
import com.torlavel.vestige.VestigeRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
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

    /**
     * Cached horde configuration, null until the first getConfig call. It is volatile so that a
     * thread reading it outside the lock sees a fully built object once another thread has stored
     * it.
     */
    private static volatile ModConfig config;

    /** Configuration des hordes, lue à la première demande. */
    public static ModConfig getConfig() {
        // Double-checked locking: the volatile field is read once into a local. The fast path then
        // costs a single read and returns one consistent object even if reloadConfig swaps the
        // field meanwhile.
        ModConfig c = config;
        // Only the first call, or calls racing with it, reach the lock.
        if (c == null) {
            synchronized (TorlaVelMod.class) {
                // Re-check inside the lock. Otherwise two threads that both saw null would each
                // call ModConfig.load, and the later write would replace the instance the earlier
                // caller already returned.
                if (config == null) config = ModConfig.load();
                // Read back under the lock, so c is the instance actually stored, whichever thread
                // loaded it.
                c = config;
            }
        }
        return c;
    }

    /** Relit la configuration des hordes depuis son fichier (après une écriture par l'éditeur). */
    public static void reloadConfig() {
        // Replaces the cached object without taking the lock. The volatile write makes the new
        // config visible to later getConfig calls, while callers that already hold the old object
        // keep using it until they ask again.
        config = ModConfig.load();
    }

    /**
     * Runs once when Forge constructs the mod. The registers have to be attached here, before the
     * registry events fire, or their entries would never be added.
     */
    public TorlaVelMod() {
        // Mod-specific bus for registry and lifecycle events, separate from the game-wide Forge
        // bus used further down.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Blocs décoratifs : ajoutés aux registres avant que ceux-ci ne soient branchés.
        CraftDecor.init();

        // Registres (blocs avant objets : les objets de bloc lisent leur bloc).
        ModBlocks.BLOCKS.register(modBus);
        // Items follow blocks as the comment above requires; block entities, entities and menus
        // come after both.
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        // Structures, effects, particles and recipes are attached through register methods of
        // their own classes instead of a public register field.
        ModStructures.register(modBus);
        ModEffects.register(modBus);
        ModParticles.register(modBus);
        ModRecipes.register(modBus);
        // Attributs de base des entités vivantes du mod.
        modBus.addListener(ModEntities::onAttributes);

        // The network channel is created during construction, before any handler below could send
        // a packet.
        NetworkHandler.register();
        // Common setup fires after the registries are filled, which onCommonSetup relies on to
        // reach registered items.
        modBus.addListener(TorlaVelMod::onCommonSetup);

        // Côté client : couches de modèles, rendus, écrans, overlays, touches.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TorlaVelClient.register(modBus));

        // Gestionnaires sans @Mod.EventBusSubscriber : une instance (ou la classe, pour les méthodes statiques).
        IEventBus bus = MinecraftForge.EVENT_BUS;
        // Each object registered below has its annotated handler methods subscribed; handlers
        // appear once each, since a second registration of the same object would deliver every
        // event twice.
        bus.register(new FreshnessEvents());
        // HordeManager is passed as the object returned by its get() accessor, so that exact
        // object is the one receiving events.
        bus.register(HordeManager.get());
        bus.register(new DelayedActionScheduler());
        bus.register(new IceFx());
        bus.register(new SkillManager());
        bus.register(new BossManager());
        bus.register(new BossDirector());
        bus.register(new InvasionManager());
        bus.register(new BossRush());
        bus.register(new HordePerf());
        bus.register(new HordeUnitGuard());
        bus.register(new DesertEvents());
        bus.register(new Endless());
        bus.register(new ArenaVegetationSweep());
        bus.register(new ChapelGuardians());
        bus.register(new TaintedAltarWave());
        // Registered as a Class object: only its static subscribed methods receive events, with no
        // instance involved.
        bus.register(ArenaSession.class);
        bus.register(new ShrineEvents());
        bus.register(new ShrineGearEvents());
        bus.register(new VestigeRegistry.Events());
        bus.register(new KeyPouch.Events());
        bus.register(new RouletteChestManager.Events());
        bus.register(new VocationEvents());
        bus.register(new RiftLegacy());
        bus.register(new CarnetEvents());
        bus.register(new BenedictionEvents());
        bus.register(new BenedictionProtection());
        bus.register(new BlessingEffects());
        bus.register(new BlessingLuck());
        bus.register(new RiftManager());
        bus.register(new TitanChest());
        bus.register(new RiftEffect());
        bus.register(new RiftSession());
        bus.register(new BaitWave());
        bus.register(new CraftBuffs());
        bus.register(new CraftEquipEvents());
        bus.register(new CraftUtilityEvents());
        bus.register(new RiftRelics());
        bus.register(new RelicEffects.Events());
        // Passed as a class for the same reason as ArenaSession: its handlers are static.
        bus.register(ArmorAttributeGuard.class);
        bus.register(new PmmoCompat.PmmoEvents());
        bus.register(new PstCompat.PstEvents());
        bus.register(new Djinn.Events());
        // Every event handler is on the bus before the command listener is added. Commands
        // themselves are only built later, each time the server fires RegisterCommandsEvent.
        bus.register(new Ancreur.AnchorEvents());

        // Commandes du mod.
        bus.addListener(TorlaVelMod::onRegisterCommands);

        // Logged only once construction has finished without throwing.
        LOGGER.info("[TorlaVel] mod chargé");
    }

    /** Mise en place commune : les objets sont enregistrés, Curios peut recevoir la relique fusionnée. */
    private static void onCommonSetup(FMLCommonSetupEvent e) {
        // Work is queued only when FusionRules.curios() is true. enqueueWork defers
        // FusionCurios.init to the main thread, because common setup may run in parallel off that
        // thread.
        if (FusionRules.curios()) e.enqueueWork(FusionCurios::init);
    }

    /* ================= Commandes ================= */

    private static final Predicate<CommandSourceStack> OP = s -> s.m_6761_(2);

    /** Racines {@code /ws}, {@code /rift} et {@code /torlavel}. */
    private static void onRegisterCommands(RegisterCommandsEvent e) {
        // Branches without requires(OP) are open to any source. The vestige, blessings reset and
        // editor branches, plus most of conquest, need the OP predicate. Sub-trees from
        // ArenaCommand, HordePerf, VocationCommand and conquest() are attached exactly as those
        // builders return them.
        e.getDispatcher().register(Commands.m_82127_("ws")
                .then(ArenaCommand.build())
                .then(HordePerf.build())
                .then(VocationCommand.build())
                .then(Commands.m_82127_("ready").executes(c -> {
                    // Lien cliquable de ReadyManager.begin : bascule « prêt ».
                    ServerPlayer p = c.getSource().m_81375_();
                    // A zero return tells Brigadier the command did nothing. It also skips the
                    // toggle, which needs the value just checked.
                    if (p.m_20194_() == null) return 0;
                    // ReadyManager.toggle returns false when there is nothing to toggle. The
                    // player is then sent the translated ready.none text, and the command returns
                    // 0.
                    if (!ReadyManager.toggle(p, p.m_20194_().m_129921_())) {
                        p.m_5661_(WSLang.c("ready.none"), true);
                        return 0;
                    }
                    return 1;
                }))
                .then(conquest())
                .then(Commands.m_82127_("endless")
                        .then(Commands.m_82127_("top").executes(c -> Endless.showTop(c.getSource()))))
                .then(Commands.m_82127_("vestige").requires(OP)
                        .then(Commands.m_82127_("report").executes(c -> vestigeReport(c, false))
                                .then(Commands.m_82127_("all").executes(c -> vestigeReport(c, true)))))
                .then(Commands.m_82127_("blessings").executes(c -> {
                            // Open to any player: the list goes only to the executing player and
                            // the command always returns 1.
                            RogueUpgradeManager.sendList(c.getSource().m_81375_());
                            return 1;
                        })
                        .then(Commands.m_82127_("reset").requires(OP).executes(c -> {
                            // Operator-only wipe of the draw statistics obtained from the server
                            // through BlessingStats. It always succeeds, so result prints the
                            // green text and returns 1.
                            BlessingStats.get(c.getSource().m_81377_()).reset();
                            return result(c, true, "statistiques des tirages remises à zéro", "");
                        })))
                .then(Commands.m_82127_("carnet").executes(c -> {
                    CarnetEvents.open(c.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("stats").executes(c -> {
                    StatsPackets.open(c.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("kingdomtuto")
                        .then(Commands.m_82127_("reset").executes(c -> tutoReset(c, null))
                                .then(Commands.m_82129_("horde", StringArgumentType.string())
                                        .executes(c -> tutoReset(c, StringArgumentType.getString(c, "horde"))))))
                .then(Commands.m_82127_("editor").requires(OP)
                        .then(Commands.m_82127_("blessings").executes(c -> {
                            // The three editor screens share the editor node's OP requirement, so
                            // none of these lambdas checks permissions again.
                            BlessingEditorManager.open(c.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("hordes").executes(c -> {
                            HordeEditorPackets.openFor(c.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("import").executes(c -> {
                            HordeExchangePackets.openFor(c.getSource().m_81375_());
                            return 1;
                        })))
                .then(Commands.m_82127_("riftarmor")
                        .then(Commands.m_82127_("upgrade")
                                .then(Commands.m_82129_("code", IntegerArgumentType.integer(0, 103)).executes(c -> {
                                    // 0..35 : inventaire ; 100..103 : armure portée.
                                    RiftArmor.forgeUpgrade(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "code"));
                                    // Always returns 1 to Brigadier; any refusal for a given slot
                                    // code is left to RiftArmor.forgeUpgrade.
                                    return 1;
                                })))));

        // RiftCommand.build supplies a complete root, so it is registered on its own instead of
        // being nested under /ws.
        e.getDispatcher().register(RiftCommand.build());

        // Liens cliquables du chat (reprise/abandon de partie, autel et engins de la Faille, présage de l'Augure).
        e.getDispatcher().register(Commands.m_82127_("torlavel")
                .then(Commands.m_82127_("omen")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0)).executes(c ->
                                KingdomOmens.choose(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "n")) ? 1 : 0)))
                .then(Commands.m_82127_("conquestresume").executes(c ->
                        ConquestManager.resume(c.getSource().m_81377_(), c.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("conquestabandon").executes(c -> {
                    // Abandon needs only the server, not a player, and returns 1 regardless of
                    // what it did.
                    ConquestSession.abandon(c.getSource().m_81377_());
                    return 1;
                }))
                .then(Commands.m_82127_("riftresume").executes(c ->
                        RiftManager.resumeSaved(c.getSource().m_81377_(), c.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("riftabandon").executes(c -> {
                    // Same pattern as the conquest pair: resume returns 0 when resumeSaved reports
                    // false, while abandon always returns 1.
                    RiftManager.abandonSaved(c.getSource().m_81377_());
                    return 1;
                }))
                .then(Commands.m_82127_("riftaltar")
                        .executes(c -> {
                            // Without n, the player is shown the altar choice again; with n, the
                            // bonus at that index is picked.
                            RiftIslets.reopenChoice(c.getSource().m_81375_());
                            return 1;
                        })
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 2)).executes(c -> {
                            // The argument bound limits n to 0..2, so the parser rejects any other
                            // value before this lambda runs. The same bound guards the bridge and
                            // engine variants below.
                            RiftIslets.chooseBonus(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "n"));
                            return 1;
                        })))
                .then(Commands.m_82127_("riftbridge")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 2)).executes(c -> {
                            RiftIslets.buyBridge(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "n"));
                            return 1;
                        })))
                .then(Commands.m_82127_("riftengine")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 2)).executes(c -> {
                            RiftManager.chooseEngineVariant(c.getSource().m_81375_(), IntegerArgumentType.getInteger(c, "n"));
                            return 1;
                        }))));
    }

    /** {@code /ws conquest …} : éditeur de salles, départ/arrêt, records et outils d'admin et de test. */
    private static LiteralArgumentBuilder<CommandSourceStack> conquest() {
        // Only records is open to everyone. Every other branch carries requires(OP), including the
        // room editor tree from ConquestRooms, which gets it attached here.
        return Commands.m_82127_("conquest")
                .then(ConquestRooms.command().requires(OP))
                .then(Commands.m_82127_("records").executes(c -> ConquestRecords.show(c.getSource())))
                .then(Commands.m_82127_("start").requires(OP)
                        .executes(c -> start(c, List.of(c.getSource().m_81375_())))
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .executes(c -> start(c, List.copyOf(EntityArgument.m_91477_(c, "players"))))))
                .then(Commands.m_82127_("status").requires(OP).executes(c -> {
                    // Each status line is sent to the source as its own message, in the order the
                    // list gives.
                    for (Component line : ConquestManager.status(c.getSource().m_81377_())) c.getSource().m_288197_(() -> line, false);
                    return 1;
                }))
                .then(Commands.m_82127_("stop").requires(OP).executes(c -> {
                    // Always returns 1, whatever state the conquest was in.
                    ConquestManager.stop(c.getSource().m_81377_());
                    return 1;
                }))
                .then(Commands.m_82127_("skip").requires(OP)
                        .executes(c -> result(c, ConquestRun.skip(c.getSource().m_81377_()), "étage/boss passé", "rien à passer")))
                .then(Commands.m_82127_("test").requires(OP)
                        .then(Commands.m_82127_("garden")
                                .then(Commands.m_82129_("event", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("spirit", "ambush", "fountain"), b))
                                        .executes(c -> result(c, ConquestRun.testGarden(c.getSource().m_81377_(),
                                                StringArgumentType.getString(c, "event")), "événement du jardin lancé", "impossible"))))
                        .then(Commands.m_82127_("kill").executes(c ->
                                count(c, ConquestRun.testKill(c.getSource().m_81377_()), "unité(s) retirée(s)")))
                        .then(Commands.m_82127_("gates").executes(c ->
                                count(c, ConquestRun.testGates(c.getSource().m_81377_()), "porte(s) ouverte(s)")))
                        .then(Commands.m_82127_("goto")
                                .then(Commands.m_82129_("floor", IntegerArgumentType.integer(0)).executes(c ->
                                        result(c, ConquestRun.testGoto(c.getSource().m_81377_(), IntegerArgumentType.getInteger(c, "floor")),
                                                "étage atteint", "impossible"))))
                        .then(Commands.m_82127_("tp")
                                .then(Commands.m_82129_("kind", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(Arrays.stream(FortressGen.Kind.values())
                                                .map(k -> k.name().toLowerCase(Locale.ROOT)), b))
                                        .executes(c -> testTp(c, StringArgumentType.getString(c, "kind")))))
                        .then(Commands.m_82127_("arena")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ConquestArenas.ids(), b))
                                        .executes(c -> ConquestArenas.test(c.getSource().m_81375_(), StringArgumentType.getString(c, "id")))))
                        .then(Commands.m_82127_("event")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ConquestMap.eventIds(), b))
                                        .executes(c -> result(c, ConquestMap.testEvent(c.getSource().m_81377_(),
                                                StringArgumentType.getString(c, "id")), "îsle d'événement lancée", "impossible")))))
                .then(Commands.m_82127_("nook").requires(OP)
                        .then(Commands.m_82127_("force").executes(c -> {
                            // force returns null when no nook can be opened. Otherwise the door
                            // position is read from indices 1 to 3, so the array must hold at
                            // least four entries; index 0 is not shown here.
                            int[] r = ConquestNook.force(c.getSource().m_81377_());
                            if (r == null) return result(c, false, "", "aucune alcôve");
                            return result(c, true, "alcôve ouverte, porte en " + r[1] + " " + r[2] + " " + r[3], "");
                        })))
                .then(Commands.m_82127_("nemesis").requires(OP)
                        .then(Commands.m_82127_("here").executes(c ->
                                result(c, ConquestNemesis.forceHere(), "Némésis armé", "aucune forteresse ou Némésis indisponible")))
                        .then(Commands.m_82127_("rank")
                                .then(Commands.m_82129_("rank", IntegerArgumentType.integer(1)).executes(c -> {
                                    // rank is at least 1, enforced by the argument bound.
                                    ConquestNemesis.forceRank(IntegerArgumentType.getInteger(c, "rank"));
                                    return 1;
                                }))))
                .then(Commands.m_82127_("doctrine").requires(OP)
                        .then(Commands.m_82127_("challenge")
                                .then(bannerArg()
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                .executes(c -> challenge(c, false))
                                                .then(Commands.m_82127_("reset").executes(c -> challenge(c, true))))))
                        .then(Commands.m_82127_("bonus")
                                .then(bannerArg()
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0)).executes(c -> {
                                            // The banner id is free text. Suggestions list every
                                            // ConquestBanner id, but whatever is typed goes
                                            // through ConquestBanner.byId with no further check
                                            // here.
                                            ConquestDoctrine.setBonus(c.getSource().m_81375_(), banner(c), IntegerArgumentType.getInteger(c, "n"));
                                            return 1;
                                        })))));
    }

    /**
     * Shared banner argument for the challenge and bonus branches; its suggestions stream the id
     * field of each ConquestBanner constant.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> bannerArg() {
        return Commands.m_82129_("banner", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(Arrays.stream(ConquestBanner.values()).map(x -> x.id), b));
    }

    /**
     * Reads the argument named banner, so it only works in contexts built below bannerArg;
     * elsewhere Brigadier throws for the missing argument.
     */
    private static ConquestBanner banner(CommandContext<CommandSourceStack> c) {
        return ConquestBanner.byId(StringArgumentType.getString(c, "banner"));
    }

    /**
     * Shared by the index and index-reset commands; reset is true only when the trailing reset
     * literal was typed. Reads both banner and index, so it must run below both arguments.
     */
    private static int challenge(CommandContext<CommandSourceStack> c, boolean reset) throws CommandSyntaxException {
        ConquestDoctrine.forceChallenge(c.getSource().m_81375_(), banner(c), IntegerArgumentType.getInteger(c, "index"), reset);
        return 1;
    }

    /**
     * The count returned by startFor becomes the command result, so 0 players entered reads as
     * failure. Without the players argument, the list holds only the executing player.
     */
    private static int start(CommandContext<CommandSourceStack> c, List<ServerPlayer> players) {
        return count(c, ConquestManager.startFor(c.getSource().m_81377_(), players), "joueur(s) entré(s)");
    }

    /**
     * Maps the typed word to a FortressGen.Kind. Suggestions show lower-case names and valueOf
     * gets the upper-case form, so matching ignores case on the typed side. Locale.ROOT keeps the
     * conversion independent of the server's language, for example Turkish dotted and dotless i.
     */
    private static int testTp(CommandContext<CommandSourceStack> c, String kind) throws CommandSyntaxException {
        FortressGen.Kind k;
        try {
            k = FortressGen.Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return result(c, false, "", "type de salle inconnu : " + kind);
        }
        return result(c, ConquestRun.testTp(c.getSource().m_81375_(), k), "téléporté", "aucune salle de ce type");
    }

    /**
     * Sends one plain-text message per report line. all is true only under report all, and the
     * command returns 1 even when the report is empty.
     */
    private static int vestigeReport(CommandContext<CommandSourceStack> c, boolean all) throws CommandSyntaxException {
        for (String line : VestigeRegistry.report(c.getSource().m_81375_(), all)) {
            c.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int tutoReset(CommandContext<CommandSourceStack> c, String horde) throws CommandSyntaxException {
        // horde is null for plain reset and the typed string otherwise. KingdomTuto.reset receives
        // either, and the number of steps it clears becomes the command result.
        return count(c, KingdomTuto.reset(c.getSource().m_81375_(), horde), "étape(s) du tutoriel effacée(s)");
    }

    /** Compte rendu d'une commande d'admin : vert si fait, rouge sinon. */
    private static int result(CommandContext<CommandSourceStack> c, boolean ok, String done, String failed) {
        // The section-sign code colours the success text green. Failures go through a separate
        // send method with no colour code. Returning 1 or 0 lets Brigadier count the outcome.
        if (ok) c.getSource().m_288197_(() -> Component.m_237113_("§a[TorlaVel] " + done), false);
        else c.getSource().m_81352_(Component.m_237113_("[TorlaVel] " + failed));
        return ok ? 1 : 0;
    }

    /**
     * Grey report of a count. The count itself is returned, so 0 reads as failure and n above 0 as
     * n successes. For example, testKill returning 3 prints "3 unité(s) retirée(s)" and returns 3.
     */
    private static int count(CommandContext<CommandSourceStack> c, int n, String what) {
        c.getSource().m_288197_(() -> Component.m_237113_("§7[TorlaVel] " + n + " " + what), false);
        return n;
    }
}
