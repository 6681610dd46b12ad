/*
 * Tracks harvestable deposit entities by UUID, each with its break drops, per-hit drops, display
 * name and loot multiplier, in two static maps kept in step. registerPermanent fills both maps and
 * copies the settings into the entity's persistent data, so adopt can rebuild the entry once the
 * entity is loaded again. onHit spawns the per-hit drops and refreshes the name. onMined removes
 * the entry, then spawns the break loot, pays the kingdom treasury and awards vocation XP.
 * deposits prunes entities that fail the alive checks.
 */
package com.torlavel.horde.chaos;

import com.torlavel.entity.GisementEntity;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.kingdom.KingdomTreasury;
import com.torlavel.horde.kingdom.vocation.Voc;
import com.torlavel.horde.kingdom.vocation.VocationFx;
import com.torlavel.horde.kingdom.vocation.VocationXp;
import com.torlavel.horde.model.ChaosEvent;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Gisements et arbres à récolter : chacun garde son butin (à la destruction et à chaque coup), son
 * nom et son multiplicateur de taille. Ces réglages sont aussi écrits dans l'entité, qui les
 * retrouve donc après un redémarrage. Récolter alimente le trésor du royaume quand il est actif.
 */
public final class GisementManager {

    private GisementManager() {}

    private static final Random RNG = new Random();
    /**
     * Tag name under the entity's persistent data; registerPermanent writes it and adopt reads it
     * back.
     */
    private static final String KEY = "ws_deposit";

    private record Entry(List<ChaosEvent.Drop> drops, List<ChaosEvent.Drop> hitDrops, String name, double lootMult) {}

    /**
     * Both maps use the same UUID keys, and insertion order is kept, so deposits lists entities in
     * registration order.
     */
    private static final Map<UUID, Entry> DEPOSITS = new LinkedHashMap<>();
    private static final Map<UUID, GisementEntity> ENTITIES = new LinkedHashMap<>();

    /** Inscrit un gisement : son butin, son nom affiché, son multiplicateur de butin. */
    public static void registerPermanent(GisementEntity g, ChaosEvent ev, String name, double lootMult) {
        if (g == null) return;
        // The lists are copied, so later edits to the event's lists leave this deposit unchanged.
        // A null event gives empty lists, which makes onMined fall back to dropFirstBlock.
        List<ChaosEvent.Drop> drops = ev == null || ev.drops == null ? new ArrayList<>() : new ArrayList<>(ev.drops);
        List<ChaosEvent.Drop> hits = ev == null || ev.hitDrops == null ? new ArrayList<>() : new ArrayList<>(ev.hitDrops);
        // A negative multiplier becomes 0, so declared drops round to nothing, while
        // dropFirstBlock still spawns at least one item.
        Entry en = new Entry(drops, hits, name == null ? "" : name, Math.max(0.0, lootMult));
        DEPOSITS.put(g.m_20148_(), en);
        ENTITIES.put(g.m_20148_(), g);
        g.getPersistentData().m_128365_(KEY, write(en));
        label(g);
    }

    /** Reprend un gisement rechargé (après redémarrage) d'après ce qu'il porte. */
    public static void adopt(GisementEntity g) {
        // Does nothing if the UUID is already tracked or the entity carries no saved tag, so
        // calling it again is harmless.
        if (DEPOSITS.containsKey(g.m_20148_()) || !g.getPersistentData().m_128441_(KEY)) return;
        DEPOSITS.put(g.m_20148_(), read(g.getPersistentData().m_128469_(KEY)));
        ENTITIES.put(g.m_20148_(), g);
    }

    /** Gisements vivants du serveur. */
    public static List<GisementEntity> deposits(MinecraftServer server) {
        List<GisementEntity> out = new ArrayList<>();
        Iterator<Map.Entry<UUID, GisementEntity>> it = ENTITIES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, GisementEntity> en = it.next();
            GisementEntity g = en.getValue();
            // Removal goes through the iterator, so entries can be dropped from ENTITIES during
            // the loop without a ConcurrentModificationException.
            if (g == null || g.m_213877_() || !g.m_6084_()) {
                // Déchargé mais pas mort : il reviendra avec adopt().
                DEPOSITS.remove(en.getKey());
                it.remove();
                continue;
            }
            // A null server returns every live deposit across all servers.
            if (server == null || g.m_20194_() == server) out.add(g);
        }
        return out;
    }

    private static void label(GisementEntity g) {
        Entry en = DEPOSITS.get(g.m_20148_());
        if (en == null || en.name().isEmpty()) return;
        // Both numbers are rounded and the first is floored at 0; for example, 7.6 and 20 give
        // "8/20" after the name.
        g.m_6593_(Component.m_237113_(en.name() + " §c❤ " + Math.max(0, Math.round(g.m_21223_())) + "/" + Math.round(g.m_21233_())));
        g.m_20340_(true);
    }

    /** Un coup porté : butin de coup éventuel, nom mis à jour. */
    public static void onHit(GisementEntity g, ServerPlayer p) {
        Entry en = DEPOSITS.get(g.m_20148_());
        if (en == null || !(g.m_9236_() instanceof ServerLevel l)) return;
        // Hit drops always use a multiplier of 1.0, not the deposit's lootMult.
        for (ChaosEvent.Drop d : en.hitDrops()) drop(l, g, d, 1.0);
        label(g);
        l.m_8767_(ParticleTypes.f_123797_, g.m_20185_(), g.m_20186_() + 1.0, g.m_20189_(), 6, .4, .4, .4, .05);
    }

    /** Le gisement est épuisé : butin (Mineur : chance de doubler, filon-mère), trésor, XP. */
    public static void onMined(GisementEntity g, DamageSource src) {
        // The entry is removed before any other check, so a second call for the same entity finds
        // nothing and cannot drop loot twice.
        Entry en = DEPOSITS.remove(g.m_20148_());
        ENTITIES.remove(g.m_20148_());
        if (en == null || !(g.m_9236_() instanceof ServerLevel l)) return;
        double mult = en.lootMult();
        if (KingdomRoles.present(KingdomRoles.Role.MINER)
                && RNG.nextDouble() < Voc.base(KingdomRoles.Role.MINER, "doubleLootChance", 0.15)) mult *= 2.0;
        if (VocationFx.takeMotherLode()) mult *= 2.0;
        if (en.drops().isEmpty()) dropFirstBlock(l, g, mult);
        else for (ChaosEvent.Drop d : en.drops()) drop(l, g, d, mult);
        if (KingdomTreasury.active()) {
            String reason = g.isTree() ? "kingdom.reason.tree" : "kingdom.reason.deposit";
            // Rewards scale with the final multiplier: at 2.0 a tree gives 16 wood, and an iron
            // deposit gives 12 stone plus 4 iron.
            if (g.isTree()) KingdomTreasury.reward(KingdomTreasury.Res.WOOD, (int) Math.round(8 * mult), reason);
            else {
                KingdomTreasury.reward(KingdomTreasury.Res.STONE, (int) Math.round(6 * mult), reason);
                if (g.getBlocksCsv().contains("iron")) KingdomTreasury.reward(KingdomTreasury.Res.IRON, (int) Math.round(2 * mult), reason);
            }
        }
        // XP goes only when the damage source's entity is a server player.
        if (src.m_7639_() instanceof ServerPlayer p)
            VocationXp.award(p, KingdomRoles.Role.MINER, g.isTree() ? "tree_felled" : "deposit_mined");
        l.m_8767_(ParticleTypes.f_123812_, g.m_20185_(), g.m_20186_() + 0.8, g.m_20189_(), 1, 0, 0, 0, 0);
    }

    /** Sans butin déclaré : le premier bloc de la liste tombe, 2 à 4 fois (× multiplicateur). */
    private static void dropFirstBlock(ServerLevel l, GisementEntity g, double mult) {
        // The block list may be separated by commas or pipes; "minecraft:iron_ore|minecraft:stone"
        // gives minecraft:iron_ore.
        String first = g.getBlocksCsv().split("[,|]")[0].trim();
        Item it = item(first);
        if (it == null) return;
        // The base roll is 2 to 4 before scaling, and the result is never below 1; a roll of 3 at
        // 0.5 gives round(1.5) = 2.
        spawn(l, g, it, (int) Math.max(1, Math.round((2 + RNG.nextInt(3)) * mult)));
    }

    private static void drop(ServerLevel l, GisementEntity g, ChaosEvent.Drop d, double mult) {
        // chance is a percentage: 25 drops when the roll in [0, 100) is under 25, 0 never drops,
        // and 100 or more always drops.
        if (d == null || d.item == null || RNG.nextDouble() * 100.0 >= d.chance) return;
        Item it = item(d.item);
        if (it == null) return;
        // hi is raised to at least lo so the nextInt bound stays positive; min 3 and max 1 always
        // yield 3 before scaling.
        int lo = Math.max(0, d.minQty), hi = Math.max(lo, d.maxQty);
        // With a multiplier of 0 the count can be 0, and spawn then creates nothing.
        int n = (int) Math.round((lo + RNG.nextInt(hi - lo + 1)) * mult);
        spawn(l, g, it, n);
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id == null ? "" : id.trim());
        Item it = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        // An unknown id resolves to the registry's default item, which is treated as missing just
        // like an unparsable id.
        return it == null || it == Items.f_41852_ ? null : it;
    }

    private static void spawn(ServerLevel l, GisementEntity g, Item it, int n) {
        while (n > 0) {
            // Large counts are split into full stacks: 150 of a 64-stack item gives 64, 64 and 22.
            ItemStack st = new ItemStack(it, Math.min(n, it.m_41459_()));
            n -= st.m_41613_();
            ItemEntity ie = new ItemEntity(l, g.m_20185_(), g.m_20186_() + 0.8, g.m_20189_(), st);
            ie.m_32010_(10);
            l.m_7967_(ie);
        }
    }

    private static CompoundTag write(Entry en) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("name", en.name());
        t.m_128347_("mult", en.lootMult());
        t.m_128365_("drops", writeDrops(en.drops()));
        t.m_128365_("hits", writeDrops(en.hitDrops()));
        return t;
    }

    private static ListTag writeDrops(List<ChaosEvent.Drop> drops) {
        ListTag l = new ListTag();
        for (ChaosEvent.Drop d : drops) {
            // Entries without an item are not saved, so they disappear after a reload.
            if (d == null || d.item == null) continue;
            CompoundTag o = new CompoundTag();
            o.m_128359_("item", d.item);
            o.m_128405_("min", d.minQty);
            o.m_128405_("max", d.maxQty);
            o.m_128347_("chance", d.chance);
            l.add(o);
        }
        return l;
    }

    private static Entry read(CompoundTag t) {
        // Type 10 selects compound entries; absent lists read back empty, an absent name as "" and
        // an absent mult as 0.
        return new Entry(readDrops(t.m_128437_("drops", 10)), readDrops(t.m_128437_("hits", 10)),
                t.m_128461_("name"), t.m_128459_("mult"));
    }

    private static List<ChaosEvent.Drop> readDrops(ListTag l) {
        List<ChaosEvent.Drop> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag o = l.m_128728_(i);
            ChaosEvent.Drop d = new ChaosEvent.Drop();
            d.item = o.m_128461_("item");
            d.minQty = o.m_128451_("min");
            d.maxQty = o.m_128451_("max");
            d.chance = o.m_128459_("chance");
            out.add(d);
        }
        return out;
    }
}
