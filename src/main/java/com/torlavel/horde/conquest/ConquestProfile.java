/*
 * Stores each player's per-banner conquest progress in a tag inside the player's persistent data
 * under PlayerPersisted, so it stays with the player between runs. Every accessor goes through
 * root, which creates any missing nested tags and attaches them to the player's data. Each
 * banner's XP maps to a level through the cumulative XP table. Past level 10 it also earns mastery
 * stars through STAR_XP, and rankFor merges both into one 1..15 scale that design sanitizing
 * reads. addXp is the only method that raises XP and sends the level, unlock and star notices. The
 * chosen banner, designs, traits, spell schools and unlock flags are stored alongside the XP.
 */
package com.torlavel.horde.conquest;

import com.torlavel.horde.stats.PlayerStats;
import com.torlavel.i18n.WSLang;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * PROGRESSION DES BANNIÈRES — personnelle, persistante. 10 niveaux + 5 étoiles de maîtrise ;
 * l'XP est propre à chaque bannière.
 */
public final class ConquestProfile {
    private ConquestProfile() {}

    private static final String KEY = "ws_conquest_profile";

    /** XP cumulée requise pour les niveaux 1→10 (paliers : 60,90,130,170,230,300,380,470,570 = 2400 pour le niveau 10). */
    public static final int[] XP = {0, 60, 150, 280, 450, 680, 980, 1360, 1830, 2400};
    /** XP cumulée requise pour les étoiles 1→5, au-delà du niveau 10. */
    public static final int[] STAR_XP = {3000, 3800, 4800, 6000, 7400};

    /**
     * Reading a missing compound returns a new empty tag that is not attached to its parent, so
     * each level is put back right away; without this, writes through the returned root would be
     * lost.
     */
    private static CompoundTag root(ServerPlayer p) {
        CompoundTag forge = p.getPersistentData();
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        forge.m_128365_("PlayerPersisted", persisted);
        CompoundTag root = persisted.m_128469_(KEY);
        persisted.m_128365_(KEY, root);
        return root;
    }

    // === Bannière choisie ===

    public static ConquestBanner chosen(ServerPlayer p) {
        // If the stored banner is disabled or still locked, the player gets WARRIOR instead, so a
        // config change cannot leave a player on an unusable banner.
        ConquestBanner b = ConquestBanner.byId(root(p).m_128461_("banner"));
        return unlocked(p, b) ? b : ConquestBanner.WARRIOR;
    }

    public static void choose(ServerPlayer p, ConquestBanner b) {
        root(p).m_128359_("banner", b.id);
    }

    // === Design ===

    public static BannerDesign design(ServerPlayer p, ConquestBanner b) {
        // The stored design is filtered on every read against the banner's current rank and the
        // doctrine challenge mask, so elements from a higher rank or an unmet challenge never come
        // back.
        return BannerDesign.fromNbt(root(p).m_128469_("designs").m_128469_(b.id))
                .sanitize(b, rank(p, b), ConquestDoctrine.challengeMask(p, b));
    }

    public static void setDesign(ServerPlayer p, ConquestBanner b, BannerDesign d) {
        // The designs compound is put back onto root because a fresh, unattached tag is returned
        // when none exists yet.
        CompoundTag designs = root(p).m_128469_("designs");
        designs.m_128365_(b.id, d.toNbt());
        root(p).m_128365_("designs", designs);
    }

    // === XP / niveaux / étoiles ===

    public static int xp(ServerPlayer p, ConquestBanner b) {
        // A banner with no XP entry reads as 0, which is level 1.
        return root(p).m_128469_("xp").m_128451_(b.id);
    }

    public static int level(ServerPlayer p, ConquestBanner b) {
        return levelFor(xp(p, b));
    }

    public static int levelFor(int xp) {
        // The table is ascending, so the last threshold reached wins. For example, 150 XP meets
        // XP[2]=150, giving level 3. Negative XP stays at level 1, and the maximum is 10.
        int lv = 1;
        for (int i = 0; i < XP.length; i++) {
            if (xp >= XP[i]) {
                lv = i + 1;
            }
        }
        return lv;
    }

    public static void addXp(ServerPlayer p, ConquestBanner b, int amount) {
        // Zero or negative amounts are ignored, so XP never goes down through this method.
        if (amount <= 0) {
            return;
        }
        CompoundTag xpTag = root(p).m_128469_("xp");
        int before = xpTag.m_128451_(b.id);
        int lvBefore = levelFor(before);
        xpTag.m_128405_(b.id, before + amount);
        root(p).m_128365_("xp", xpTag);
        int after = before + amount;
        int lv = levelFor(after);
        int starsBefore = starsFor(before);
        int starsAfter = starsFor(after);
        // Stars are announced only at level 10. For example, going from 2900 to 3100 XP crosses
        // STAR_XP[0]=3000, and starGained receives 1.
        if (starsAfter > starsBefore && lv >= 10) {
            ConquestDoctrine.starGained(p, b, starsAfter);
        }
        // This XP gain message is sent on every gain, passing true to the player message call; the
        // level-up messages below use the separate system-message call.
        p.m_5661_(WSLang.c(
                "conquest.banner.xp", amount, WSLang.t("conquest.banner." + b.id)), true);
        if (lv > lvBefore) {
            p.m_213846_(WSLang.c("conquest.banner.level_up",
                    WSLang.t("conquest.banner." + b.id), lv));
            // Déverrouillages, niveau par niveau.
            String unlock = switch (lv) {
                case 2, 5 -> "conquest.banner.unlock_kit";
                case 3, 6, 9 -> "conquest.banner.unlock_trait";
                case 4, 8 -> "conquest.banner.unlock_passive";
                case 7 -> "conquest.banner.unlock_silver";
                case 10 -> "conquest.banner.unlock_mastery";
                default -> null;
            };
            if (unlock != null) {
                p.m_213846_(WSLang.c(unlock));
            }
            // Levels cap at 10 and lvBefore must be lower here, so a banner adds this stat only
            // once.
            if (lv >= 10) {
                PlayerStats.add(p, "conquest_mastered", 1L);
            }
            p.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 1.0f, 1.2f);
        }
    }

    /** Étoiles de maîtrise (0..5). */
    public static int starsFor(int xp) {
        // For example, 4800 XP meets the first three thresholds, giving 3 stars. The result stays
        // between 0 and 5.
        int s = 0;
        for (int t : STAR_XP) {
            if (xp >= t) {
                s++;
            }
        }
        return s;
    }

    /** Rang d'affichage 1..15 : niveaux 1→10, puis étoiles 11→15. */
    public static int rankFor(int xp) {
        int lv = levelFor(xp);
        // For example, 3000 XP is level 10 with 1 star, giving rank 11.
        return lv < 10 ? lv : 10 + starsFor(xp);
    }

    public static int rank(ServerPlayer p, ConquestBanner b) {
        return rankFor(xp(p, b));
    }

    /** Palier de passif de classe : 0 (niv.1-3), 1 (niv.4+), 2 (niv.8+). */
    public static int passiveTier(int level) {
        return level >= 8 ? 2 : (level >= 4 ? 1 : 0);
    }

    // === Traits de classe (choix 0/1 par palier) ===

    public static int trait(ServerPlayer p, ConquestBanner b, int tier) {
        return root(p).m_128469_("traits").m_128469_(b.id).m_128451_("t" + tier);
    }

    public static void setTrait(ServerPlayer p, ConquestBanner b, int tier, int choice) {
        CompoundTag traits = root(p).m_128469_("traits");
        CompoundTag mine = traits.m_128469_(b.id);
        // Any choice other than 1 is stored as 0. An unset tier also reads back as 0.
        mine.m_128405_("t" + tier, choice == 1 ? 1 : 0);
        traits.m_128365_(b.id, mine);
        root(p).m_128365_("traits", traits);
    }

    /** École choisie pour l'emplacement donné (feu par défaut). */
    public static String school(ServerPlayer p, int slot) {
        String s = root(p).m_128461_("school" + slot);
        // An unset slot reads as an empty string, which is treated as "fire".
        return s.isEmpty() ? "fire" : s;
    }

    public static void setSchool(ServerPlayer p, int slot, String school) {
        root(p).m_128359_("school" + slot, school);
    }

    // === Déverrouillages ===

    /** Bannière disponible : activée, Irons présent pour le Mage, et succès de déverrouillage obtenu s'il y en a un. */
    public static boolean unlocked(ServerPlayer p, ConquestBanner b) {
        if (!ConquestRules.bannerEnabled(b)) {
            return false;
        }
        if (b == ConquestBanner.MAGE && !ConquestIrons.available()) {
            return false;
        }
        String u = ConquestRules.bannerUnlock(b);
        // A banner with no unlock requirement is always available once enabled and, for MAGE, once
        // Irons is available.
        return u == null || root(p).m_128469_("unlocks").m_128471_(u);
    }

    /** Attribue un succès-unlock à un joueur. */
    public static void achieve(ServerPlayer p, String unlockId) {
        CompoundTag unlocks = root(p).m_128469_("unlocks");
        // A repeated achievement returns early, so the unlock messages and sound play only the
        // first time.
        if (unlocks.m_128471_(unlockId)) {
            return;
        }
        unlocks.m_128379_(unlockId, true);
        root(p).m_128365_("unlocks", unlocks);
        // The unlock message and sound play once for each enabled banner tied to this unlock ID.
        for (ConquestBanner b : ConquestBanner.values()) {
            if (unlockId.equals(ConquestRules.bannerUnlock(b)) && ConquestRules.bannerEnabled(b)) {
                p.m_213846_(WSLang.c("conquest.banner.unlocked",
                        WSLang.t("conquest.banner." + b.id)));
                p.m_6330_(SoundEvents.f_12496_, SoundSource.MASTER, 1.0f, 1.0f);
            }
        }
    }

    public static boolean achieved(ServerPlayer p, String unlockId) {
        return root(p).m_128469_("unlocks").m_128471_(unlockId);
    }
}
