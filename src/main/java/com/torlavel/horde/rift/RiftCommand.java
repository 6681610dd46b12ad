/*
 * Registers the /rift command tree and implements each branch as a static handler that checks the
 * caller, hands the real work to RiftManager, RiftFortress, RiftIslets, RiftTitan and the monster,
 * chest and merchant classes, and reports back through WSLang translation keys. build() assembles
 * the Brigadier tree, where argument nodes check ranges and offer suggestions before passing
 * parsed values to the handlers. Each handler returns 1 on success and 0 on refusal or failure,
 * usually after sending an error message. The class holds no fields, so all state lives in the
 * classes it calls.
 */
package com.torlavel.horde.rift;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.torlavel.compat.PehkuiCompat;
import com.torlavel.entity.Ancreur;
import com.torlavel.entity.Bolide;
import com.torlavel.entity.FailleMonster;
import com.torlavel.entity.Geodon;
import com.torlavel.entity.RiftTitanEntity;
import com.torlavel.entity.TitanAnimated;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RiftRelics;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/** /rift — admin commands for the rift dimension: open, enter, leave, stop, plus test
 * tools. Requires permission level 2. */
public final class RiftCommand {

    /**
     * No instances: the class is only a holder for build() and its static handlers.
     */
    private RiftCommand() {}

    /**
     * Builds the whole /rift tree once; the permission check on the root also covers every child,
     * and a bare /rift runs the same handler as /rift status.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Numeric arguments are range-checked by Brigadier before any handler runs. Segments are
        // typed 1 to 5 and passed 0-based, so /rift islets break 3 calls islets with seg 2. A
        // Titan command without a scale passes 1.0, and pose without ticks passes 60. fortress
        // without fast passes cine = true.
        return Commands.m_82127_("rift")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("open").executes(ctx -> open(ctx.getSource())))
                .then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("enter").executes(ctx -> enter(ctx.getSource())))
                .then(Commands.m_82127_("leave").executes(ctx -> leave(ctx.getSource())))
                .then(Commands.m_82127_("stop").executes(ctx -> stop(ctx.getSource())))
                // --- TEST : bâtir une forme par son id.
                //        `/rift fortress <forme>` ; puis `fast` pour la version rapide. ---
                .then(Commands.m_82127_("fortress")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(RiftFortress.FORM_IDS, b))
                                .executes(ctx -> fortress(ctx.getSource(), StringArgumentType.getString(ctx, "id"), true))
                                .then(Commands.m_82127_("fast")
                                        .executes(ctx -> fortress(ctx.getSource(), StringArgumentType.getString(ctx, "id"), false)))))
                // --- TEST : catalyseurs autour du joueur. ---
                .then(Commands.m_82127_("catalysts").executes(ctx -> catalysts(ctx.getSource())))
                // --- TEST : îlots & cycle de siège. ---
                .then(Commands.m_82127_("islets")
                        .executes(ctx -> islets(ctx.getSource(), null, -1))
                        .then(Commands.m_82127_("place").executes(ctx -> islets(ctx.getSource(), "place", -1)))
                        .then(Commands.m_82127_("capture").executes(ctx -> islets(ctx.getSource(), "capture", -1)))
                        .then(Commands.m_82127_("merchant").executes(ctx -> islets(ctx.getSource(), "merchant", -1)))
                        .then(Commands.m_82127_("chest").executes(ctx -> islets(ctx.getSource(), "chest", -1)))
                        .then(Commands.m_82127_("breaker").executes(ctx -> islets(ctx.getSource(), "breaker", -1)))
                        .then(Commands.m_82127_("break")
                                .then(Commands.m_82129_("seg", IntegerArgumentType.integer(1, 5))
                                        .executes(ctx -> islets(ctx.getSource(), "break",
                                                IntegerArgumentType.getInteger(ctx, "seg") - 1))))
                        .then(Commands.m_82127_("repair")
                                .then(Commands.m_82129_("seg", IntegerArgumentType.integer(1, 5))
                                        .executes(ctx -> islets(ctx.getSource(), "repair",
                                                IntegerArgumentType.getInteger(ctx, "seg") - 1)))))
                // --- TEST : joue l'arrivée du Coffre du Titan. ---
                .then(Commands.m_82127_("chest")
                        .executes(ctx -> chest(ctx.getSource(), false))
                        .then(Commands.m_82127_("place").executes(ctx -> chest(ctx.getSource(), true))))
                // --- TEST : te donne les reliques. ---
                .then(Commands.m_82127_("relics").executes(ctx -> relics(ctx.getSource())))
                // --- TEST : force la phase du ciel. Sans paramètre : phase actuelle. ---
                .then(Commands.m_82127_("sky")
                        .executes(ctx -> sky(ctx.getSource(), null))
                        .then(Commands.m_82129_("phase", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        List.of("horde", "siege", "contre", "titan", "victoire", "auto"), b))
                                .executes(ctx -> sky(ctx.getSource(), StringArgumentType.getString(ctx, "phase")))))
                // --- TEST : joue une attaque du monstre le plus proche, ou en fait apparaître un. ---
                .then(Commands.m_82127_("monster")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        List.of("geodon", "ancreur", "bolide"), b))
                                .executes(ctx -> monster(ctx.getSource(), StringArgumentType.getString(ctx, "type"), ""))
                                .then(Commands.m_82129_("action", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                                List.of("charge", "geode", "anchor", "fall", "cool"), b))
                                        .executes(ctx -> monster(ctx.getSource(), StringArgumentType.getString(ctx, "type"),
                                                StringArgumentType.getString(ctx, "action"))))))
                // --- TEST : force la jauge du joueur. ---
                .then(Commands.m_82127_("gauge")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> gauge(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))))
                // --- TEST : fait apparaître un Titan de la faille. ---
                .then(Commands.m_82127_("devoreur")
                        .executes(ctx -> titan(ctx.getSource(), 1.0, "devoreur"))
                        .then(Commands.m_82129_("scale", DoubleArgumentType.doubleArg(0.2, 20.0))
                                .executes(ctx -> titan(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "scale"), "devoreur"))))
                .then(Commands.m_82127_("colosse")
                        .executes(ctx -> titan(ctx.getSource(), 1.0, "colosse"))
                        .then(Commands.m_82129_("scale", DoubleArgumentType.doubleArg(0.2, 20.0))
                                .executes(ctx -> titan(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "scale"), "colosse"))))
                .then(Commands.m_82127_("archonte")
                        .executes(ctx -> titan(ctx.getSource(), 1.0, "archonte"))
                        .then(Commands.m_82129_("scale", DoubleArgumentType.doubleArg(0.2, 20.0))
                                .executes(ctx -> titan(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "scale"), "archonte"))))
                // --- TEST : joue une animation sur les Titans de la faille. ---
                .then(Commands.m_82127_("pose")
                        .then(Commands.m_82129_("pose", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(TitanAnimated.Pose.values()).map(p -> p.name().toLowerCase()), b))
                                .executes(ctx -> pose(ctx.getSource(), StringArgumentType.getString(ctx, "pose"), 60))
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 1200))
                                        .executes(ctx -> pose(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pose"),
                                                IntegerArgumentType.getInteger(ctx, "ticks"))))))
                // --- TEST : force une frappe/skill sur un Titan de la faille. ---
                .then(Commands.m_82127_("skill")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // moves réels de la config + cibles de debug
                                    java.util.List<String> all = new java.util.ArrayList<>(java.util.List.of(RiftTitan.DEBUG_SKILLS));
                                    // The suggestion list is rebuilt on every request: debug
                                    // targets come first, then each configured skill name in
                                    // config order. Null names and names already in the list are
                                    // skipped, so every suggestion appears once.
                                    for (com.torlavel.config.model.HordeConfigMultiData.TitanSkillEntry en
                                            : TitanSkills.entries(RiftManager.settingsPublic())) {
                                        if (en.skill != null && !all.contains(en.skill)) all.add(en.skill);
                                    }
                                    // Brigadier matches this list against whatever has been typed
                                    // so far in builder b.
                                    return net.minecraft.commands.SharedSuggestionProvider.m_82970_(all, b);
                                })
                                .executes(ctx -> skill(ctx.getSource(), StringArgumentType.getString(ctx, "name")))));
    }

    /** TEST — bâtit une forme par son id. `cine` = false pour la version rapide (`fast`). */
    private static int fortress(CommandSourceStack src, String id, boolean cine) {
        // Returns 0 with no message when the source is not a player, such as the console.
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // Building is refused outside the rift dimension, and the player's own level is the one
        // passed on.
        if (p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.need_dim")));
            return 0;
        }
        // The radius comes from RiftManager rather than from the command. A false result, for
        // example an unknown form id typed instead of a suggested one, gives fortress_fail with
        // that id.
        if (!RiftFortress.testBuild(p.m_284548_(), id, RiftManager.testRadius(), cine)) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.fortress_fail", id)));
            return 0;
        }
        // The form's display name is itself a translation key built from the id, so id "x" shows
        // the text of "rift.fortress.x".
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.fortress_ok", WSLang.t("rift.fortress." + id))), false);
        return 1;
    }

    /** TEST — lance le test des catalyseurs autour du joueur. */
    private static int catalysts(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        if (p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.need_dim")));
            return 0;
        }
        // n is whatever count testCatalysts returns; it is only shown to the caller.
        int n = RiftFortress.testCatalysts(p.m_284548_(), RiftManager.testRadius(), 300f);
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.catalysts_ok", n)), false);
        return 1;
    }

    /** TEST — joue la scène d'arrivée du coffre, ou le pose directement si `direct`. */
    private static int chest(CommandSourceStack src, boolean direct) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // place mode can fail and reports chest_missing. The scene mode (else branch) cannot fail
        // here and always answers with chest_scene and 1.
        if (direct) {
            if (!TitanChest.testPlace(p)) {
                src.m_81352_(Component.m_237113_(WSLang.t("rift.test.chest_missing")));
                return 0;
            }
            src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.chest_placed")), false);
        } else {
            TitanChest.testVictory(p);
            src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.chest_scene")), false);
        }
        return 1;
    }

    /** Monstres de la faille : /rift monster <type> [action] — déclenche une
     * attaque du monstre le plus proche du joueur, ou en fait apparaître un. */
    private static int monster(CommandSourceStack src, String type, String action) {
        // Unlike the other handlers, this one checks the executing entity directly; any source
        // whose entity is not a server player gets 0 silently.
        if (!(src.m_81373_() instanceof ServerPlayer p)) return 0;
        ServerLevel l = p.m_284548_();
        // The switch checks the type name. cls both rejects unknown types and restricts the nearby
        // search below to that monster class.
        Class<? extends FailleMonster> cls = switch (type) {
            case "geodon" -> Geodon.class;
            case "ancreur" -> Ancreur.class;
            case "bolide" -> Bolide.class;
            default -> null;
        };
        if (cls == null) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.monster_bad")));
            return 0;
        }
        if (action.isEmpty()) {
            // The default arm means bolide only because cls has already rejected every other name.
            EntityType<?> et = switch (type) {
                case "geodon" -> ModEntities.GEODON.get();
                case "ancreur" -> ModEntities.ANCREUR.get();
                default -> ModEntities.BOLIDE.get();
            };
            // au sol, devant le joueur
            net.minecraft.world.phys.Vec3 look = p.m_20154_();
            // The spawn point is the player's position plus 6 times the look vector's x and z, at
            // the player's height. A player at x 100, z 50 looking along +x (look x 1, z 0) gives
            // (106, y, 50).
            BlockPos at = BlockPos.m_274561_(p.m_20185_() + look.f_82479_ * 6, p.m_20186_(),
                    p.m_20189_() + look.f_82481_ * 6);
            // The point is then moved to the top of that column's heightmap, ignoring leaves, so
            // the monster lands on the surface even if the player is flying or underground.
            at = l.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
            var e = et.m_262496_(l, at, MobSpawnType.COMMAND);
            // Spawning can return null, which ends with 0 and no message.
            if (e == null) return 0;
            src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.monster_spawned", e.m_7755_().getString())), false);
            return 1;
        }
        FailleMonster m = null;
        // Searches a box 32 blocks larger than the player's bounding box and keeps the candidate
        // with the smallest distance value to the player; on a tie the first one found stays.
        for (FailleMonster c : l.m_45976_(cls, p.m_20191_().m_82400_(32))) {
            if (m == null || c.m_20280_(p) < m.m_20280_(p)) m = c;
        }
        if (m == null) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.monster_none")));
            return 0;
        }
        // null : action inconnue pour ce type
        Boolean ok = switch (type + ":" + action) {
            // Only charge reports a real result; geode, fall and cool always yield true. The casts
            // in the other arms cannot fail because m was found by searching for cls, which
            // matches type.
            case "geodon:charge" -> m instanceof Geodon g && g.startCharge(p);
            case "geodon:geode" -> { ((Geodon) m).startGeode(); yield true; }
            // The player is handed to the monster through m_6710_ before startAnchor runs, and the
            // anchor's own result decides done or busy.
            case "ancreur:anchor" -> { m.m_6710_(p); yield ((Ancreur) m).startAnchor(); }
            case "bolide:fall" -> { ((Bolide) m).restartFall(); yield true; }
            case "bolide:cool" -> { ((Bolide) m).coolNow(); yield true; }
            default -> null;
        };
        if (ok == null) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.monster_bad")));
            return 0;
        }
        // A busy monster still gets a normal (non-error) message, but the command returns 0.
        src.m_288197_(() -> Component.m_237113_(WSLang.t(ok ? "rift.test.monster_done" : "rift.test.monster_busy")), false);
        return ok ? 1 : 0;
    }

    /** TEST — îlots & cycle de siège. */
    private static int islets(CommandSourceStack src, String action, int seg) {
        // Every islet action runs in the rift level looked up from the server, wherever the caller
        // stands. A missing level or an inactive rift both give cmd_inactive.
        ServerLevel rd = src.m_81377_().m_129880_(RiftManager.RIFT_DIM);
        if (!RiftManager.isActive() || rd == null) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.islet.cmd_inactive")));
            return 0;
        }
        // ok starts true, so the bare /rift islets (action null) skips every branch and only
        // prints the status.
        boolean ok = true;
        // place passes the siege-final value from RiftManager. break and repair share debugSegment
        // and differ only in the last flag, with seg already 0-based.
        if ("place".equals(action)) ok = RiftIslets.forcePlace(rd, RiftManager.siegeFinalPublic());
        else if ("capture".equals(action)) ok = RiftIslets.debugCapture(rd);
        else if ("merchant".equals(action)) ok = VoidMerchant.debugArrive(rd);
        else if ("chest".equals(action)) ok = RiftChestIslet.debugArrive(rd);
        else if ("breaker".equals(action)) ok = RiftIslets.debugBreaker(rd);
        else if ("break".equals(action)) ok = RiftIslets.debugSegment(rd, seg, false);
        else if ("repair".equals(action)) ok = RiftIslets.debugSegment(rd, seg, true);
        if (!ok) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.islet.cmd_fail")));
            return 0;
        }
        // On success, RiftIslets.status() is shown as a raw string without translation.
        String st = RiftIslets.status();
        src.m_288197_(() -> Component.m_237113_(st), false);
        return 1;
    }

    /** Force la phase du ciel de la faille. Sans paramètre, {@code /rift sky} dit juste la
     * phase actuelle ; {@code /rift sky auto} relâche le test et rend le ciel à la logique normale. */
    private static int sky(CommandSourceStack src, String ph) {
        if (ph == null) {
            src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.sky_now", RiftManager.skyNow())), false);
            return 1;
        }
        // Lowercasing with Locale.ROOT means "SIEGE" is accepted as "siege" in any server locale;
        // the check uses the same six names offered as suggestions.
        String k = ph.toLowerCase(java.util.Locale.ROOT);
        if (!java.util.List.of("horde", "siege", "contre", "titan", "victoire", "auto").contains(k)) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.sky_bad")));
            return 0;
        }
        // "auto" is passed as null to forceSky. The player is passed only when the command runs as
        // a player; otherwise null is passed, as from the console.
        RiftManager.forceSky(src.m_81377_(), k.equals("auto") ? null : k,
                src.m_81373_() instanceof ServerPlayer sp ? sp : null);
        // Avec "auto", la phase appliquée n'est pas connue d'avance : on la relit.
        String shown = RiftManager.skyNow();
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.sky_set", shown)), false);
        return 1;
    }

    /** TEST — fixe la jauge du joueur (0-100). */
    private static int gauge(CommandSourceStack src, int v) {
        // v is already limited to 0 to 100 by the argument node, so setGauge never receives a
        // value outside that range from here.
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        RiftRelics.setGauge(p, v);
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.gauge_set", v)), false);
        return 1;
    }

    /** TEST — fait apparaître un Titan de la faille devant le joueur, face à lui, sans IA
     * ni gravité, persistant et marqué comme Titan de test. */
    private static int titan(CommandSourceStack src, double scale, String id) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // The colosse is placed 16 blocks out instead of 12, and an unknown id falls back to the
        // Dévoreur in the switch below.
        boolean colosse = id.equals("colosse");
        RiftTitanEntity d = switch (id) {
            case "colosse" -> ModEntities.COLOSSE.get().m_20615_(p.m_284548_());
            case "archonte" -> ModEntities.ARCHONTE.get().m_20615_(p.m_284548_());
            default -> ModEntities.DEVOREUR.get().m_20615_(p.m_284548_());      // Dévoreur
        };
        if (d == null) return 0;
        // Droit devant soi (plan horizontal), face au joueur.
        net.minecraft.world.phys.Vec3 look = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
        double dist = colosse ? 16 : 12;
        // Adding 180 degrees to the player's yaw turns the Titan to face the player: a player at
        // yaw 90 gives the Titan yaw 270. The same yaw is set for position, head and body so all
        // three agree from the first tick.
        d.m_7678_(p.m_20185_() + look.f_82479_ * dist, p.m_20186_(),
                p.m_20189_() + look.f_82481_ * dist, p.m_146908_() + 180f, 0);
        d.m_5616_(p.m_146908_() + 180f);
        d.f_20883_ = p.m_146908_() + 180f;
        d.m_21557_(true);
        d.m_20242_(true);
        d.m_21530_();
        // Marque le Titan comme Titan de test.
        d.getPersistentData().m_128379_("ws_test_titan", true);
        // Scale is applied only after the Titan is in the level, and skipped at 1.0, so the
        // default commands never call PehkuiCompat.
        p.m_284548_().m_7967_(d);
        if (scale != 1.0) PehkuiCompat.setScale(d, scale);
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test." + id + "_ok")), false);
        return 1;
    }

    /** TEST — joue une pose sur le Titan de la faille et sur les Titans à 200 blocs du joueur. */
    private static int pose(CommandSourceStack src, String name, int ticks) {
        TitanAnimated.Pose pose;
        try {
            // Pose names are matched by uppercasing the input; Enum.valueOf throws
            // IllegalArgumentException for unknown names, which becomes pose_unknown.
            pose = TitanAnimated.Pose.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.pose_unknown", name)));
            return 0;
        }
        // Titan de la faille, puis chaque Titan dans un rayon de 200 blocs autour du joueur.
        int n = RiftTitan.debugPose(pose, ticks) ? 1 : 0;
        ServerPlayer p = src.m_230896_();
        if (p != null) {
            for (RiftTitanEntity d : p.m_284548_().m_45976_(RiftTitanEntity.class, p.m_20191_().m_82400_(200))) {
                d.playPose(pose, ticks);
                n++;
            }
        }
        // count is a final copy of n so the message lambda can capture it, since n changes inside
        // the loop.
        final int count = n;
        // Zero means no Titan played the pose, which is reported as an error.
        if (n == 0) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.test.pose_none")));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.pose_ok", pose.name(), ticks, count)), false);
        return 1;
    }

    /** TEST — force une frappe/skill sur un Titan de la faille, si la faille est active. */
    private static int skill(CommandSourceStack src, String name) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // The active check comes first, so debugSkill is never called while the rift is off; both
        // cases give the same skill_fail message.
        if (!RiftManager.isActive() || !RiftTitan.debugSkill(p.m_284548_(), name)) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.titan.skill_fail", name)));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.titan.skill_ok", name)), false);
        return 1;
    }

    /** TEST — te donne les reliques de la faille. */
    private static int relics(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // One of each of the six relics, then one stack of 48 dust. Forge's giveItemToPlayer puts
        // each stack in the inventory and drops anything that does not fit.
        java.util.List<net.minecraft.world.item.Item> items = java.util.List.of(
                ModItems.DE_FAILLE.get(), ModItems.SCEAU_TITAN.get(),
                ModItems.TROPHEE_TITAN.get(), ModItems.COEUR_TITAN.get(),
                ModItems.DESTIN_FAILLE.get(), ModItems.COURONNE_TITAN.get());
        for (var it : items) ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(it));
        // + 48 poussières de faille.
        ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(ModItems.POUSSIERE_FAILLE.get(), 48));
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.test.relics_given")), false);
        return 1;
    }

    /** Opens the rift at the calling player's position. */
    private static int open(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // The handler's result is simply RiftManager.open's boolean as 1 or 0; any message on
        // failure is left to RiftManager. The block position of the player's current level is
        // passed, with null as the last argument.
        return RiftManager.open(p, p.m_284548_(), p.m_20183_(), null) ? 1 : 0;
    }

    /**
     * Always returns 1. Both branches add the same yes or no availability key from
     * RiftManager.available(); only the on or off status key differs.
     */
    private static int status(CommandSourceStack src) {
        src.m_288197_(() -> Component.m_237113_(RiftManager.isActive()
                ? WSLang.t("rift.status_on", RiftManager.available() ? WSLang.t("rift.pehkui_yes") : WSLang.t("rift.pehkui_no"))
                : WSLang.t("rift.status_off", RiftManager.available() ? WSLang.t("rift.pehkui_yes") : WSLang.t("rift.pehkui_no"))), false);
        return 1;
    }

    private static int enter(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // Entering requires an active rift. RiftManager.enter's outcome is not checked, so the
        // command reports 1 once the rift is active.
        if (!RiftManager.isActive()) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.not_active")));
            return 0;
        }
        RiftManager.enter(p);
        return 1;
    }

    private static int leave(CommandSourceStack src) {
        ServerPlayer p = src.m_230896_();
        if (p == null) return 0;
        // Leaving is only allowed from inside the rift dimension; sendHome itself is not checked.
        if (p.m_9236_().m_46472_() != RiftManager.RIFT_DIM) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.not_inside")));
            return 0;
        }
        RiftManager.sendHome(p);
        return 1;
    }

    private static int stop(CommandSourceStack src) {
        // Stopping an inactive rift is refused, so RiftManager.stop only runs while the rift is
        // active.
        if (!RiftManager.isActive()) {
            src.m_81352_(Component.m_237113_(WSLang.t("rift.not_active")));
            return 0;
        }
        RiftManager.stop(src.m_81377_());
        // The success message here passes true where every other success message in the class
        // passes false.
        src.m_288197_(() -> Component.m_237113_(WSLang.t("rift.stopped")), true);
        return 1;
    }
}
