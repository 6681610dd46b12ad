/*
 * Registers the operator-only "arena" command with three branches. "list" shows the built-in
 * arenas that load and are available. "sweep" clears vegetation around the caller. "place" turns
 * an angle into a Rotation, loads and checks the blueprint, and sets the arena ahead of the
 * player. It then installs the monolith altar and adopts it into the AltarStore, in that order,
 * because adopt reads the arena id that install writes into the altar's block entity. Last, it
 * records the arena in the VestigeRegistry.
 */
package com.torlavel.arena;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.torlavel.vestige.VestigeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Commandes des arènes : liste, placement devant le joueur, balayage de la végétation.
 * Suggestions tirées de la liste des arènes embarquées.
 */
public final class ArenaCommand {
    /**
     * These ids feed both "list" and the name suggestions. "place" accepts any single word, so an
     * id outside this list is still passed to ArenaBlueprint.load.
     */
    public static final List<String> BUILTIN = List.of(
            "necropole_rois_dechus",
            "breche_infernale",
            "ilot_du_neant",
            "recif_englouti",
            "temple_de_re",
            "bastion_de_givre",
            "cercle_des_arcanes",
            "val_de_la_couronne",
            "oasis_des_pharaons",
            "chapelle", "autel_souille", "reliquaire_scelle");

    private ArenaCommand() {}

    /**
     * The permission check on the root covers every branch. "place" with no rotation argument runs
     * with "0".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("arena")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("list").executes(ctx -> {
                    // Ids whose blueprint fails to load or reports unavailable are left out
                    // without any message.
                    List<String> ok = new ArrayList<>();
                    for (String id : BUILTIN) {
                        ArenaBlueprint b = ArenaBlueprint.load(id);
                        if (b != null && b.available()) ok.add(id);
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§6[Arènes] §f" + String.join(", ", ok)), false);
                    return 1;
                }))
                .then(Commands.m_82127_("sweep").executes(ctx -> {
                    ServerPlayer sp;
                    // m_81375_ throws when the source is not a player, so a console call ends here
                    // with 0 and no feedback.
                    try { sp = ctx.getSource().m_81375_(); } catch (Exception e) { return 0; }
                    // The 10 is passed as-is, and the feedback message describes the result as a
                    // count of chunks around the player.
                    int n = com.torlavel.arena.ArenaVegetationSweep
                            .sweepAround(sp.m_284548_(), sp.m_146902_(), 10);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "§a[Arènes] Végétation balayée sur " + n + " chunks autour de toi"
                                    + " (arbres et plantes hors plan retirés)."), true);
                    return 1;
                }))
                .then(Commands.m_82127_("place")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider
                                        .m_82970_(BUILTIN, b))
                                .executes(ctx -> place(ctx, "0"))
                                .then(Commands.m_82129_("rotation", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider
                                                .m_82970_(List.of("0", "90", "180", "270"), b))
                                        .executes(ctx -> place(ctx,
                                                StringArgumentType.getString(ctx, "rotation"))))));
    }

    /** Angle ("0"/"90"/"180"/"270") → rotation, ou null si invalide. */
    static Rotation parseRotation(String s) {
        // Only these four exact strings match, so inputs such as "360" or "-90" return null and
        // place rejects them.
        return switch (s) {
            case "0" -> Rotation.NONE;
            case "90" -> Rotation.CLOCKWISE_90;
            case "180" -> Rotation.CLOCKWISE_180;
            case "270" -> Rotation.COUNTERCLOCKWISE_90;
            default -> null;
        };
    }

    /**
     * Returns 1 on success, and 0 after sending an error message for each failed check.
     */
    private static int place(CommandContext<CommandSourceStack> ctx, String rotArg) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        Rotation rot = parseRotation(rotArg);
        if (rot == null) {
            src.m_81352_(Component.m_237113_("Rotation invalide : 0, 90, 180 ou 270."));
            return 0;
        }
        ArenaBlueprint bp = ArenaBlueprint.load(name);
        if (bp == null) {
            src.m_81352_(Component.m_237113_("Arène introuvable ou illisible : « " + name
                    + " » (voir le journal, /ws arena list)."));
            return 0;
        }
        if (!bp.available()) {
            src.m_81352_(Component.m_237113_("Cette arène demande le mod « "
                    + bp.requiresMod() + " » : il n'est pas installé."));
            return 0;
        }
        ServerPlayer p;
        try {
            p = src.m_81375_();
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Cette commande doit être lancée par un joueur."));
            return 0;
        }
        // S'écarte le long du regard (demi-taille de l'arène + 4) pour ne pas la poser
        // sur le joueur.
        Vec3 look = p.m_20154_();
        double lx = look.f_82479_, lz = look.f_82481_;
        // Only the horizontal part of the look vector is used, so the arena is pushed sideways
        // whatever the pitch.
        double len = Math.hypot(lx, lz);
        // When the player looks almost straight up or down, the horizontal length is near zero, so
        // the direction falls back to +Z.
        if (len < 1e-3) { lx = 0; lz = 1; len = 1; }
        // Worked example: with sx=30 and sz=20, dist is 30/2 + 4 = 19. A horizontal look of (0.6,
        // 0.8) with length 1 then puts the center 11.4 blocks along X and 15.2 along Z.
        double dist = Math.max(bp.sx, bp.sz) / 2.0 + 4;
        BlockPos center = BlockPos.m_274561_(p.m_20185_() + lx / len * dist,
                bp.floating() ? p.m_20186_() + 2 : p.m_20186_(),
                p.m_20189_() + lz / len * dist);
        // Wall-clock start time; the elapsed milliseconds are shown in the success message.
        long t0 = System.currentTimeMillis();
        ArenaBlueprint.Placement pl = bp.place(p.m_284548_(), center, rot);
        // A null clip means the altar and both monolith floors are always placed through
        // MonolithParts.place.
        ArenaAltar.install(p.m_284548_(), bp, pl.origin().m_123341_(), pl.origin().m_123343_(),
                pl.groundY(), rot, null);
        BlockPos altar = pl.marker("monolith");
        // Adoption is skipped when the placement reports no monolith marker.
        if (altar != null) ArenaAltar.adopt(p.m_284548_(), altar);
        VestigeRegistry.recordArena(
                p.m_284548_(), name, pl.center());
        BlockPos c = pl.center();
        src.m_288197_(() -> Component.m_237113_("§a[Arènes] « " + name + " » posée (rotation "
                + rotArg + "°) : centre " + c.m_123341_() + " " + pl.groundY() + " " + c.m_123343_()
                + " · " + (System.currentTimeMillis() - t0) + " ms"), true);
        return 1;
    }
}
