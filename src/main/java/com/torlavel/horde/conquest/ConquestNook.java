package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.config.model.HordeConfigMultiData;
import com.torlavel.horde.merchant.WsVillagers;
import com.torlavel.i18n.WSLang;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Le Colporteur de l'alcôve secrète des fortins de conquête.
 * <p>
 * À l'entrée d'un fortin, l'alcôve accueille soit le pèlerin marchand, soit un
 * coffre secret. Les objets offerts dans son carnet remplissent une jauge propre
 * à chaque joueur ; chaque jauge pleine donne un tirage (reliquaire scellé,
 * relique ou sceaux). Le palier monte avec le total offert ({@code nookLevel2/3})
 * et raccourcit la jauge : 128, 96 puis 64.
 */
public final class ConquestNook {
    private ConquestNook() {}

    /** Tag des données persistantes du pèlerin. */
    public static final String TAG = "ws_conquest_nook";

    private static final Random RNG = new Random();
    /** UUID du joueur → [total offert, progression de jauge]. */
    private static final Map<UUID, int[]> PROGRESS = new HashMap<>();
    /**
     * Shared by every player: once the door is opened, by click or by force, nobody can open it
     * again until onFortress resets the flag for the next fortress.
     */
    private static boolean opened;

    // ═══════════════════════════ Rencontre ═══════════════════════════

    /** À l'entrée d'un fortin : l'alcôve reçoit soit le pèlerin, soit un coffre secret. */
    static void onFortress(ServerLevel level, ConquestFortress f) {
        opened = false;
        int[] nk = f.gen.nook;
        if (nk == null) return;
        BlockPos npc = f.world(nk[3], nk[4], nk[5]);
        // nextInt(100) yields 0 to 99, so the setting is a percentage: 30 gives the peddler 30
        // times in 100. 0 or less never gives the peddler, and 100 or more always does.
        if (RNG.nextInt(100) < Math.max(0, ConquestRules.cfg().nookMerchantChance)) {
            spawnPeddler(level, f);
        } else {
            // Pas de pèlerin : un coffre secret à sa place.
            level.m_7731_(npc, net.minecraft.world.level.block.Blocks.f_50618_.m_49966_(), 3);
            // The chest is only filled when the placed block exposes a Container.
            if (level.m_7702_(npc) instanceof net.minecraft.world.Container c)
                ConquestLoot.fill(c, f.n, ConquestLoot.Chest.SECRET, RNG);
        }
    }

    /** Fait apparaître le pèlerin dans l'alcôve, immobile et invulnérable. */
    private static boolean spawnPeddler(ServerLevel level, ConquestFortress f) {
        int[] nk = f.gen.nook;
        if (nk == null) return false;
        BlockPos npc = f.world(nk[3], nk[4], nk[5]);
        var wt = EntityType.f_20494_.m_20615_(level);
        // Returns false when there is no nook or the trader could not be created. Both callers
        // discard the result.
        if (wt == null) return false;
        BlockPos esc = f.world(nk[7], nk[4], nk[8]); // le pèlerin fait face à la sortie
        // With yaw 0 facing +Z, an exit one block toward +X (dx = 1, dz = 0) gives atan2(-1, 0) =
        // -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(esc.m_123341_() - npc.m_123341_()),
                esc.m_123343_() - npc.m_123343_()));
        // Adding 0.5 centres the peddler on the block.
        wt.m_7678_(npc.m_123341_() + 0.5, npc.m_123342_(), npc.m_123343_() + 0.5, yaw, 0f);
        wt.m_5616_(yaw);
        wt.m_21557_(true);
        wt.m_20331_(true);
        wt.m_21530_();
        wt.m_35891_(0);
        wt.m_6593_(WSLang.c("conquest.nook.name"));
        wt.m_20340_(false);
        // force() finds an existing peddler by this tag. Without it, force() would spawn a second
        // one.
        wt.getPersistentData().m_128379_(TAG, true);
        wt.getPersistentData().m_128379_("ws_horde_unit", true);
        WsVillagers.summon(level, wt);
        return true;
    }

    // ═══════════════════════════ Ouverture (clic sur le mur) ═══════════════════════════

    /** Ouvre l'alcôve de force : retire le coffre secret, fait venir le pèlerin et dégage la porte. */
    public static int[] force(net.minecraft.server.MinecraftServer server) {
        ConquestFortress f = ConquestRun.fortress();
        ServerLevel level = server.m_129880_(ConquestManager.DIM);
        // Returns null when there is no fortress, level or nook. Otherwise it returns {nk[6] + 1,
        // door x, y, z}.
        if (f == null || level == null || f.gen.nook == null) return null;
        int[] nk = f.gen.nook;
        BlockPos cont = f.world(nk[3], nk[4], nk[5]);
        if (level.m_8055_(cont).m_60713_(net.minecraft.world.level.block.Blocks.f_50618_)) {
            // The chest is emptied before the block becomes air, so its contents do not spill out
            // on removal.
            if (level.m_7702_(cont) instanceof net.minecraft.world.Container c) c.m_6211_();
            level.m_7731_(cont, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
        // On fait venir le pèlerin s'il n'est pas déjà là.
        boolean peddler = !level.m_6443_(net.minecraft.world.entity.npc.WanderingTrader.class,
                new net.minecraft.world.phys.AABB(cont).m_82400_(2),
                e -> e.getPersistentData().m_128471_(TAG)).isEmpty();
        // The search covers the nook block grown by 2 in every direction, and only traders
        // carrying TAG count.
        if (!peddler) spawnPeddler(level, f);
        BlockPos door = f.world(nk[0], nk[1], nk[2]);
        // The door is two blocks high: the door position and the one above it.
        level.m_7731_(door, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(door.m_7494_(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        // A later click on the door then does nothing.
        opened = true;
        return new int[]{nk[6] + 1, door.m_123341_(), door.m_123342_(), door.m_123343_()};
    }

    /** Clic sur la porte de l'alcôve : elle ne s'ouvre qu'une fois par fortin. */
    static boolean click(ServerPlayer p, ConquestFortress f, BlockPos hit) {
        int[] nk = f == null ? null : f.gen.nook;
        // opened is checked before the hit position, so after the first opening every click
        // returns false.
        if (nk == null || opened) return false;
        BlockPos door = f.world(nk[0], nk[1], nk[2]);
        BlockPos door2 = door.m_7494_();
        if (!hit.equals(door) && !hit.equals(door2)) return false;
        ServerLevel level = p.m_284548_();
        opened = true;
        level.m_7731_(door, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(door2, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level.m_5594_(null, door, net.minecraft.sounds.SoundEvents.f_12311_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 0.6f);
        level.m_5594_(null, door, net.minecraft.sounds.SoundEvents.f_11998_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.5f);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                door.m_123341_() + 0.5, door.m_123342_() + 1, door.m_123343_() + 0.5,
                20, 0.3, 0.6, 0.3, 0.01);
        p.m_5661_(WSLang.c("conquest.nook.opened"), true);
        ConquestChronicle.event("merchant", "chronicle.ev.nook", p.m_36316_().getName(), f.n);
        return true;
    }

    // ═══════════════════════════ Offrande & jauge ═══════════════════════════

    /** [0] total offert, [1] progression de la jauge. */
    private static int[] progressOf(UUID id) {
        // The entry is created on first use, so merely opening the book registers the player, and
        // save() then writes a {0, 0} entry.
        return PROGRESS.computeIfAbsent(id, k -> new int[2]);
    }

    /** Palier du joueur selon son total d'offrande ({@code nookLevel2/3}). */
    static int level(int flasksGiven) {
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        // Level 3 is tested first, so a total that reaches both thresholds counts as level 3 even
        // if nookLevel3 is below nookLevel2.
        return flasksGiven >= c.nookLevel3 ? 3 : flasksGiven >= c.nookLevel2 ? 2 : 1;
    }

    /** Taille de la jauge : 128, 96 puis 64 selon le palier. */
    static int gaugeSize(int lvl) {
        // Level 1 gives 128, level 2 gives 96 and level 3 gives 64. level() never returns a value
        // outside 1 to 3.
        return 128 - 32 * (lvl - 1);
    }

    /** Ouvre le carnet d'offrande du joueur, avec sa jauge et son palier. */
    static void open(ServerPlayer p) {
        int[] pg = progressOf(p.m_20148_());
        int lvl = level(pg[0]);
        HordeConfigMultiData.ConquestSettings c = ConquestRules.cfg();
        net.minecraft.world.inventory.SimpleContainerData watch =
                new net.minecraft.world.inventory.SimpleContainerData(5);
        // These indices match the D_ constants in ConquestNookMenu. The values are a snapshot
        // taken at opening and stay fixed while the book is open.
        watch.m_8050_(0, pg[1]);                 // jauge courante
        watch.m_8050_(1, gaugeSize(lvl));        // son total
        watch.m_8050_(2, lvl);                   // le palier du joueur
        watch.m_8050_(3, pg[0]);                 // total offert
        // This is 0 at level 3, since there is no higher level.
        watch.m_8050_(4, lvl == 1 ? c.nookLevel2 : lvl == 2 ? c.nookLevel3 : 0); // prochain palier
        // Each opening gets a fresh 27-slot box, whose contents are weighed when the menu closes.
        net.minecraftforge.network.NetworkHooks.openScreen(p,
                new net.minecraft.world.SimpleMenuProvider((id, inv, pl) ->
                        new ConquestNookMenu(id, inv, new net.minecraft.world.SimpleContainer(27), watch),
                        WSLang.c("conquest.nook.name")));
        p.m_9236_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12538_,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
    }

    /** Refuse les piles vides, les kits de conquête et tout objet du mod. */
    private static boolean accepted(ItemStack s) {
        if (s.m_41619_()) return false;
        if (s.m_41782_() && s.m_41783_().m_128471_("ws_conquest_kit")) return false;
        // The check compares the registry namespace, so every item registered under torlavel
        // is refused, not only tagged kits.
        return !"torlavel".equals(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).m_135827_());
    }

    /** Pèse l'offrande : rend les objets refusés, remplit la jauge et tire à chaque jauge pleine. */
    static void sacrifice(ServerPlayer p, net.minecraft.world.SimpleContainer box) {
        int count = 0;
        boolean refused = false;
        for (int i = 0; i < box.m_6643_(); i++) {
            // Every slot is taken out of the box. Refused stacks go back to the player, or are
            // dropped if the inventory is full; accepted stacks are consumed.
            ItemStack s = box.m_8016_(i);
            if (s.m_41619_()) continue;
            if (!accepted(s)) {
                refused = true;
                if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
            } else {
                count += s.m_41613_();
            }
        }
        if (refused) p.m_213846_(WSLang.c("conquest.nook.refused"));
        // When nothing is accepted there is no progress and no effect, though refused items have
        // already been returned.
        if (count <= 0) return;
        int[] pg = progressOf(p.m_20148_());
        // The level is read before the total grows, so a level-up can be detected below.
        int lvlBefore = level(pg[0]);
        pg[0] += count;
        pg[1] += count;
        net.minecraft.server.level.ServerLevel level = p.m_284548_();
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 12, 0.4, 0.5, 0.4, 0.02);
        level.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12404_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
        int lvl = lvlBefore;
        // The first draw costs the gauge size at the level held before the offering; after each
        // draw the level is recomputed from the new total. Example at level 1 with nookLevel2 =
        // 100: offering 200 leaves 200 − 128 = 72, the level becomes 2, and 72 < 96, so one draw.
        // Past 40 draws the surplus stays in the gauge for the next offering.
        for (int guard = 0; pg[1] >= gaugeSize(lvl) && guard < 40; guard++) {
            pg[1] -= gaugeSize(lvl);
            draw(p, lvl);
            lvl = level(pg[0]);
        }
        int lvlAfter = level(pg[0]);
        if (lvlAfter > lvlBefore) {
            p.m_213846_(WSLang.c("conquest.nook.level_up", lvlAfter, gaugeSize(lvlAfter)).m_6881_()
                    .m_130940_(net.minecraft.ChatFormatting.GOLD));
            level.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12275_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
        }
        p.m_5661_(WSLang.c("conquest.nook.gauge", count, pg[1], gaugeSize(lvlAfter), lvlAfter), true);
    }

    /** Un tirage : reliquaire scellé, relique ou sceaux, selon le palier. */
    private static void draw(ServerPlayer p, int level) {
        double r = RNG.nextDouble();
        // At level 1 the odds are 3% for a reliquaire and 15% for a relic; at level 2, 4.5% and
        // 20%; at level 3, 6% and 25%. The rest (82%, 75.5%, 69%) gives seals.
        double oReliquaire = 0.03 + 0.015 * (level - 1);
        double oMid = 0.15 + 0.05 * (level - 1);
        net.minecraft.world.item.ItemStack offer;
        boolean bell = false;
        if (r < oReliquaire) {
            offer = ConquestLoot.stack("torlavel:reliquaire_scelle", 1);
            bell = true;
        } else if (r < oReliquaire + oMid) {
            String[] pool = {"torlavel:conquest_ankh", "torlavel:conquest_vial", "torlavel:relance_benediction"};
            offer = ConquestLoot.stack(pool[RNG.nextInt(pool.length)], 1);
        } else {
            // Sceaux : plus nombreux au palier et à mesure que la conquête avance.
            ConquestFortress f = ConquestRun.fortress();
            // Example: at level 2 with f.n = 9 this gives 3 + (0 to 3) + 2 + 2 = 7 to 10 seals.
            // With no fortress the f.n term is 0.
            offer = ConquestLoot.stack("torlavel:conquest_seal",
                    3 + RNG.nextInt(4) + 2 * (level - 1) + (f == null ? 0 : f.n / 4));
        }
        // An empty stack yields no item and no message.
        if (offer.m_41619_()) return;
        String name = offer.m_41786_().getString();
        // Name and count are read before the inventory add, which can shrink the stack.
        String n = offer.m_41613_() > 1 ? offer.m_41613_() + "× " : "";
        if (!p.m_150109_().m_36054_(offer)) p.m_36176_(offer, false);
        p.m_213846_(WSLang.c(bell ? "conquest.nook.draw_rare" : "conquest.nook.draw", n + name));
        if (bell) {
            com.torlavel.network.EventFeedPacket.toAll(p.f_8924_,
                    WSLang.c("conquest.nook.feed_rare", p.m_36316_().getName()),
                    "torlavel:reliquaire_scelle", 0xFFFFE27A, true);
        }
        p.m_9236_().m_5594_(null, p.m_20183_(),
                bell ? net.minecraft.sounds.SoundEvents.f_12496_ : net.minecraft.sounds.SoundEvents.f_11871_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
    }

    // ═══════════════════════════ Registre ═══════════════════════════

    static void reset() {
        PROGRESS.clear();
        opened = false;
    }

    static net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        for (var e : PROGRESS.entrySet()) tag.m_128385_(e.getKey().toString(), e.getValue());
        return tag;
    }

    static void load(net.minecraft.nbt.CompoundTag tag) {
        // Both the progress map and the opened flag are cleared before reading.
        reset();
        if (tag == null) return;
        for (String k : tag.m_128431_()) {
            try {
                int[] v = tag.m_128465_(k);
                // {total, jauge} — les entrées trop courtes sont ignorées.
                if (v.length >= 2) PROGRESS.put(UUID.fromString(k), new int[]{v[0], v[1]});
            } catch (IllegalArgumentException ignore) {
                // clé qui n'est pas un UUID — ignorée.
            }
        }
        TorlaVelMod.LOGGER.debug("[Conquête] Colporteur : {} progression(s) rechargée(s).", PROGRESS.size());
    }
}
