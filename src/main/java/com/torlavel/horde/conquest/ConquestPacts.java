package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.mutator.Mutator;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.EventFeedPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Les pactes du camp.
 * <p>
 * Au camp, l'équipe se voit proposer quelques pactes tirés au hasard ; elle en
 * scelle un, ou aucun. Le pacte scellé s'arme au fortin suivant et ne vaut que
 * pour lui : il durcit le combat (mutateur, menace, élites, pas de bénédiction
 * d'étage) et paie sa récompense à la conquête du fortin.
 */
public final class ConquestPacts {
    private ConquestPacts() {}

    /**
     * name() is saved and key() builds language keys, so renaming a constant breaks both saved
     * pacts and translations. A null mutator means the pact acts through threatMult, eliteMult or
     * noFloorBlessing instead.
     */
    public enum Pact {
        GARRISON(null),
        FRENZY(Mutator.FRENZY),
        ARMORED(Mutator.ARMORED),
        VENOMOUS(Mutator.VENOMOUS),
        VOLATILE(Mutator.VOLATILE),
        BRUTES(Mutator.BRUTES),
        FRAGILE(Mutator.FRAGILE),
        NIGHT(Mutator.ETERNAL_NIGHT),
        ENRAGED(Mutator.ENRAGED),
        RELENTLESS(null),
        ELITES(null);

        public final Mutator mutator;
        Pact(Mutator m) { mutator = m; }
        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private static final Random RNG = new Random();
    private static final List<Pact> OFFER = new ArrayList<>();
    /** Pacte scellé au camp, en attente du prochain fortin. */
    private static Pact sealed;
    /** Pacte actif (couplé au fortin du moment). */
    private static Pact armed;
    /**
     * -1 means no fortress is armed.
     */
    private static int armedN = -1;

    // ─────────────────────────── Le serment (camp) ───────────────────────────

    /** Propose {@code pactChoices} pactes tirés au hasard, sauf si un pacte est déjà scellé. */
    static void atCamp() {
        OFFER.clear();
        // With a pact already sealed the offer stays empty, so pending() is false and no choice is
        // shown.
        if (sealed != null) return; // un pacte est déjà scellé
        List<Pact> all = new ArrayList<>(java.util.List.of(Pact.values()));
        Collections.shuffle(all, RNG);
        // The count is clamped between 1 and the number of pacts: pactChoices 0 still offers one,
        // and 20 offers all. The shuffle keeps the offered pacts distinct.
        int choices = Math.max(1, Math.min(all.size(), ConquestRules.cfg().pactChoices));
        OFFER.addAll(all.subList(0, choices));
    }

    static boolean pending() { return !OFFER.isEmpty(); }

    /** Clés des choix affichables, l'option « aucun » en dernier. */
    static List<String> options() {
        List<String> keys = new ArrayList<>();
        for (Pact p : OFFER) keys.add("conquest.pact." + p.key());
        // "none" sits at index OFFER.size(), which choose() maps to no pact.
        keys.add("conquest.pact.none");
        return keys;
    }

    /** @param option index du choix, &lt; 0 ou ≥ taille = aucun pacte. */
    static void choose(MinecraftServer server, int option) {
        Pact chosen = option >= 0 && option < OFFER.size() ? OFFER.get(option) : null;
        OFFER.clear();
        // This overwrites any sealed pact, and choosing "none" leaves nothing sealed.
        sealed = chosen;
        for (ServerPlayer p : ConquestEvents.team(server)) {
            p.m_9236_().m_5594_(null, p.m_20183_(),
                    chosen == null ? SoundEvents.f_12443_ : SoundEvents.f_12376_,
                    SoundSource.MASTER, 0.8f, 0.7f);
        }
        if (chosen != null) ConquestChronicle.event("pact", "chronicle.ev.pact_sealed", WSLang.t("conquest.pact." + chosen.key() + ".short"));
        if (chosen != null) EventFeedPacket.toAll(server,
                WSLang.c("conquest.pact.feed_sealed",
                        WSLang.t("conquest.pact." + chosen.key())),
                "minecraft:lodestone", 0xFFFF9A3C, true);
        TorlaVelMod.LOGGER.info("[Conquête] Pacte du camp : {}.", chosen);
    }

    // ─────────────────────────── Le pacte armé (fortin) ───────────────────────────

    /** À l'entrée d'un fortin : arme le pacte scellé pour ce fortin. */
    static void onFortress(MinecraftServer server, ConquestFortress f) {
        OFFER.clear(); // l'offre non choisie périme
        if (f == null) return;
        // An armed pact is kept only when re-entering the fortress it was armed for.
        if (armed != null && armedN != f.n) armed = null; // pacte d'un autre fortin : oublié
        if (sealed != null) {
            armed = sealed;
            armedN = f.n;
            sealed = null;
            EventFeedPacket.toAll(server,
                    WSLang.c("conquest.pact.feed_armed",
                            WSLang.t("conquest.pact." + armed.key())),
                    "minecraft:lodestone", 0xFFFF9A3C, true);
        }
    }

    /** Le pacte armé, s'il porte sur le fortin en cours. */
    private static Pact active() {
        ConquestFortress f = ConquestRun.fortress();
        // Checking the fortress number as well keeps the pact inactive between fortresses, even
        // before onFortress clears it.
        return armed != null && f != null && f.n == armedN ? armed : null;
    }

    /** Le mutateur imposé par le pacte actif, ou null. */
    static Mutator mutator() {
        Pact p = active();
        return p == null ? null : p.mutator;
    }

    /** Garnison : menace ×1,5. */
    static double threatMult() { return active() == Pact.GARRISON ? 1.5 : 1.0; }

    /** Élites : multiplicateur ×2 sur les élites. */
    static double eliteMult() { return active() == Pact.ELITES ? 2.0 : 1.0; }

    /** Implacable : pas de bénédiction d'étage. */
    static boolean noFloorBlessing() { return active() == Pact.RELENTLESS; }

    // ─────────────────────────── Récompense (conquête) ───────────────────────────

    /** À la conquête du fortin : le pacte honoré paie sa récompense. */
    static void onConquered(ServerLevel level, ConquestFortress f) {
        Pact p = active();
        if (p == null) return;
        // The pact is cleared before paying, so a second call for the same fortress pays nothing.
        armed = null;
        armedN = -1;
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // Un palier de butin de plus, plafonné à 3.
        int lvl = Math.min(3, ConquestLoot.tier(f.n) + 1);
        switch (p) {
            case GARRISON -> { // trois tirages de butin au monolithe
                for (int i = 0; i < 3; i++) ConquestRun.dropAtMonolith(ConquestLoot.roll(lvl, RNG));
            }
            case FRENZY, ARMORED, VENOMOUS, VOLATILE, BRUTES -> // un reliquaire scellé
                ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
            case FRAGILE -> awardPoints(level, c.pactPrSmall);
            case NIGHT -> { // une clé et dix sceaux
                ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:roulette_key", 1));
                ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:conquest_seal", 10));
            }
            case ENRAGED -> { // un reliquaire scellé et deux tirages de butin
                ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
                for (int i = 0; i < 2; i++) ConquestRun.dropAtMonolith(ConquestLoot.roll(lvl, RNG));
            }
            case RELENTLESS -> awardPoints(level, c.pactPrBig);
            case ELITES -> // un reliquaire scellé
                ConquestRun.dropAtMonolith(ConquestLoot.stack("torlavel:reliquaire_scelle", 1));
            default -> { }
        }
        ConquestChronicle.event("pact", "chronicle.ev.pact_honored", WSLang.t("conquest.pact." + p.key() + ".short"), f.n);
        EventFeedPacket.toAll(level.m_7654_(),
                WSLang.c("conquest.pact.feed_reward",
                        WSLang.t("conquest.pact." + p.key())),
                "minecraft:lodestone", 0xFFFFE27A, true);
    }

    private static void awardPoints(ServerLevel level, int amount) {
        // Zero or negative configured amounts pay nothing.
        if (amount <= 0) return;
        for (ServerPlayer p : ConquestEvents.team(level.m_7654_())) {
            RenaissanceStore.addPoints(p, amount);
            ConquestChronicle.pr(p, amount);
        }
    }

    /** Note pour la carte murale selon le cycle du pacte (vide → rien). */
    public static String mapNote() {
        // A sealed pact takes precedence over the active one.
        if (sealed != null) return "conquest.pact." + sealed.key();
        Pact active = active();
        return active == null ? "" : "conquest.pact." + active.key();
    }

    static void reset() {
        OFFER.clear();
        sealed = null;
        armed = null;
        armedN = -1;
    }

    // ── Registre ──

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("sealed", sealed == null ? "" : sealed.name());
        tag.m_128359_("armed", armed == null ? "" : armed.name());
        tag.m_128405_("armedN", armedN);
        StringBuilder offer = new StringBuilder();
        // The offer is stored as comma-separated names, for example "FRENZY,NIGHT", and as an
        // empty string when there is no offer.
        for (Pact p : OFFER) offer.append(offer.length() > 0 ? "," : "").append(p.name());
        tag.m_128359_("offer", offer.toString());
        return tag;
    }

    static void load(CompoundTag tag) {
        reset();
        if (tag == null) return;
        sealed = parse(tag.m_128461_("sealed"));
        armed = parse(tag.m_128461_("armed"));
        // A missing armedN reads as -1, meaning no armed fortress.
        armedN = tag.m_128441_("armedN") ? tag.m_128451_("armedN") : -1;
        // An empty offer string splits into one empty name, which parse() turns into null and
        // skips.
        for (String s : tag.m_128461_("offer").split(",")) {
            Pact p = parse(s);
            if (p != null) OFFER.add(p);
        }
    }

    private static Pact parse(String name) {
        try {
            // Unknown names, such as a renamed constant, give null instead of failing the load.
            return name == null || name.isEmpty() ? null : Pact.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
