package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * PRISONNIER LIBÉRÉ — à la libération, un rôle est tiré au sort (poids de la config) ; il s'applique
 * à l'arrivée sur le nœud suivant :
 * <ul>
 *   <li>MARCHAND — une boutique au nœud suivant (sauf nœud marchand) ;</li>
 *   <li>ÉCLAIREUR — actif sur le nœud suivant ;</li>
 *   <li>INSTRUCTEUR — de l'xp dans la bannière active dès la libération, puis actif sur le nœud suivant ;</li>
 *   <li>REBOUTEUX — une vie pour chaque membre de l'équipe.</li>
 * </ul>
 */
public final class ConquestPrisoner {
    private ConquestPrisoner() {}

    public enum Role {
        MERCHANT, SCOUT, INSTRUCTOR, BONESETTER;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final Random RNG = new Random();

    /** Rôle tiré à la dernière libération, appliqué à la prochaine arrivée. */
    private static Role pending;
    /** Actifs pour le nœud en cours. */
    private static boolean scoutHere;
    private static boolean instructorHere;
    private static boolean merchantHere;
    /** Dernier nœud d'arrivée traité. */
    private static int arrivedNode = -1;

    public static Role pending() { return pending; }

    static boolean scout() { return scoutHere; }

    static boolean instructor() { return instructorHere; }

    /** Tirage du rôle à la libération. */
    static void onFreed(ServerLevel level, ServerPlayer freer) {
        HordeConfigMultiData.ConquestSettings cs = ConquestRules.cfg();
        // Negative weights count as zero, so a bad config value can only disable a role and never
        // push the roll past the last index.
        int[] weights = {
                Math.max(0, cs.prisonerMerchant), Math.max(0, cs.prisonerScout),
                Math.max(0, cs.prisonerInstructor), Math.max(0, cs.prisonerBonesetter)};
        int total = weights[0] + weights[1] + weights[2] + weights[3];
        // With every weight at zero nothing is drawn and nothing is announced, and any role
        // already pending stays pending.
        if (total <= 0) {
            return;
        }
        // The weights follow the order of Role.values(). For example, weights {2,1,1,0} give a
        // total of 4: roll 0–1 → MERCHANT, 2 → SCOUT, 3 → INSTRUCTOR. The loop always stops
        // because roll < total.
        int roll = RNG.nextInt(total);
        int i = 0;
        while (roll >= weights[i]) {
            roll -= weights[i++];
        }
        // This replaces any role from an earlier release that has not been applied yet.
        pending = Role.values()[i];

        MinecraftServer server = level.m_7654_();
        Component head = WSLang.c("conquest.prisoner.role." + pending.key()).m_6881_()
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
        Component sub = Component.m_237113_("« " + WSLang.t("conquest.prisoner.line." + pending.key(),
                freer.m_36316_().getName()) + " »")
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC);
        for (ServerPlayer pl : ConquestEvents.team(server)) {
            pl.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            pl.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(head));
            pl.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
        }
        EventFeedPacket.toAll(server, WSLang.c("conquest.prisoner.feed." + pending.key()),
                "minecraft:emerald", 0xFFFFE27A, true);
        // The instructor's xp goes out at release, and only to team members with an active run. A
        // configured amount of 0 or less adds nothing.
        if (pending == Role.INSTRUCTOR) {
            for (ServerPlayer pl : ConquestEvents.team(server)) {
                ConquestStandards.Run run = ConquestStandards.run(pl);
                if (run != null) {
                    int xp = Math.max(0, cs.prisonerInstructorXp);
                    ConquestProfile.addXp(pl, run.banner, xp);
                }
            }
        }
        ConquestChronicle.event("event", "chronicle.ev.prisoner",
                freer.m_36316_().getName(), WSLang.t("conquest.prisoner.short." + pending.key()));
        TorlaVelMod.LOGGER.info("[Conquête] Prisonnier libéré : {}.", pending);
    }

    /** Appelé à chaque arrivée sur un nœud : active le rôle en attente pour le nouveau nœud. */
    static void onArrive(MinecraftServer server, ConquestFortress f) {
        int nodeId = ConquestMap.curId();
        // A repeated arrival on the same node does not consume a role again. Only a prisoner
        // merchant already granted here is spawned again.
        if (nodeId == arrivedNode) {
            if (merchantHere && f != null) {
                // Même nœud : on re-matérialise seulement la boutique ; le rôle a déjà été consommé.
                ServerLevel ol = server.m_129880_(ConquestManager.DIM);
                if (ol != null) {
                    ConquestRun.spawnPrisonerMerchant(ol, f);
                }
            }
            return;
        }
        // The node is marked as handled before the pending check. When a role is kept pending
        // below, it waits for the next different node.
        arrivedNode = nodeId;
        scoutHere = false;
        instructorHere = false;
        merchantHere = false;
        if (pending == null) {
            return;
        }
        Role role = pending;
        switch (role) {
            case SCOUT -> {
                if (f == null) {
                    return; // Pas de forteresse sur ce nœud : le rôle reste en attente.
                }
                scoutHere = true;
            }
            case INSTRUCTOR -> instructorHere = true;
            case MERCHANT -> {
                // A merchant is not granted on a merchant node or on a node with no fortress. The
                // role stays pending.
                if (f == null || f.type == ConquestMap.Type.MERCHANT) {
                    return;
                }
                ServerLevel ol = server.m_129880_(ConquestManager.DIM);
                if (ol != null) {
                    ConquestRun.spawnPrisonerMerchant(ol, f);
                }
                // This is set even when the level is missing, so a later arrival on the same node
                // tries the spawn again.
                merchantHere = true;
            }
            case BONESETTER -> {
                for (ServerPlayer pl : ConquestEvents.team(server)) {
                    ConquestLives.addLife(pl.m_20148_());
                    pl.m_9236_().m_5594_(null, pl.m_20183_(),
                            SoundEvents.f_12513_, SoundSource.PLAYERS, 0.5f, 1.3f);
                }
            }
        }
        // Reached only when the role took effect; every early return above keeps it pending.
        pending = null;
        EventFeedPacket.toAll(server, WSLang.c("conquest.prisoner.arrive." + role.key()),
                "minecraft:emerald", 0xFFFFE27A, true);
    }

    static void reset() {
        pending = null;
        scoutHere = false;
        instructorHere = false;
        merchantHere = false;
        arrivedNode = -1;
    }

    /** Persistance. */
    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // An empty string stands for "no pending role", and load maps it back to null.
        tag.m_128359_("pending", pending == null ? "" : pending.name());
        tag.m_128379_("scout", scoutHere);
        tag.m_128379_("instructor", instructorHere);
        tag.m_128379_("merchant", merchantHere);
        tag.m_128405_("node", arrivedNode);
        return tag;
    }

    static void load(CompoundTag tag) {
        // Reset first so that any key missing from the tag ends up at its default.
        reset();
        if (tag == null) {
            return;
        }
        try {
            // An unknown role name in the save loads as no pending role instead of throwing.
            pending = tag.m_128461_("pending").isEmpty()
                    ? null : Role.valueOf(tag.m_128461_("pending"));
        } catch (IllegalArgumentException ignored) {
            pending = null;
        }
        scoutHere = tag.m_128471_("scout");
        instructorHere = tag.m_128471_("instructor");
        merchantHere = tag.m_128471_("merchant");
        // A missing key gives -1, so the first arrival after loading is always treated as a new
        // node.
        arrivedNode = tag.m_128441_("node") ? tag.m_128451_("node") : -1;
    }

    /** Clé de note de carte du prisonnier en attente, pour affichage avant le choix du nœud. */
    public static String mapNote() {
        return pending == null ? "" : "conquest.prisoner.map." + pending.key();
    }
}
