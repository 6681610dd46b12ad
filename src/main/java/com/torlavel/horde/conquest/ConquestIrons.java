package com.torlavel.horde.conquest;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.loot.LootItems;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Pont optionnel vers Iron's Spells 'n Spellbooks : écoles, mana, parchemins et grimoires de la
 * Conquête. Sans le mod, tout se replie : attributs absents (null), mana à 0, objets vides,
 * actions sans effet. Aucune dépendance de compilation : le mana passe par réflexion.
 */
public final class ConquestIrons {

    private ConquestIrons() {}

    public static final String MOD = "irons_spellbooks";

    /** École → sort de base (ordre d'affichage du panneau). */
    public static final Map<String, String> SCHOOLS;

    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("fire", "firebolt");
        m.put("ice", "icicle");
        m.put("lightning", "lightning_bolt");
        m.put("holy", "wisp");
        m.put("ender", "magic_missile");
        m.put("blood", "blood_slash");
        m.put("evocation", "fang_strike");
        m.put("nature", "poison_arrow");
        SCHOOLS = Collections.unmodifiableMap(m);
    }

    /** Sorts tirés pour les parchemins des bibliothèques et du mystique. */
    private static final String[] SCROLL_SPELLS = {
        "firebolt", "fireball", "fire_breath", "burning_dash", "blaze_storm",
        "icicle", "ray_of_frost", "cone_of_cold", "frost_step",
        "lightning_bolt", "lightning_lance", "chain_lightning", "electrocute",
        "heal", "greater_heal", "wisp", "fortify",
        "magic_missile", "teleport", "evasion", "counterspell",
        "blood_slash", "blood_step", "ray_of_siphoning", "heartstop",
        "fang_strike", "fang_ward", "summon_vex", "shield",
        "poison_arrow", "poison_splash", "acid_orb", "root"
    };

    /** Iron's Spells est-il chargé ? */
    public static boolean available() {
        return ModList.get() != null && ModList.get().isLoaded(MOD);
    }

    /** Les écoles proposées au panneau des bannières. */
    public static List<String> schools() {
        return new ArrayList<>(SCHOOLS.keySet());
    }

    /** Attribut {@code irons_spellbooks:<name>}, ou null s'il n'est pas enregistré. */
    public static Attribute attribute(String name) {
        if (name == null || name.isBlank()) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(name.contains(":") ? name : MOD + ":" + name);
        return rl == null ? null : ForgeRegistries.ATTRIBUTES.getValue(rl);
    }

    /* ───────────── mana (réflexion sur l'API du mod) ───────────── */

    private static Boolean api;
    private static Method getData, getMana, setMana, getCooldowns, clearCd, syncCd;

    private static boolean apiReady() {
        if (api != null) return api;
        api = false;
        if (!available()) return false;
        try {
            Class<?> md = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            getData = md.getMethod("getPlayerMagicData", LivingEntity.class);
            getMana = md.getMethod("getMana");
            setMana = md.getMethod("setMana", float.class);
            getCooldowns = md.getMethod("getPlayerCooldowns");
            Class<?> cd = getCooldowns.getReturnType();
            clearCd = cd.getMethod("clearCooldowns");
            try {
                syncCd = cd.getMethod("syncToPlayer", ServerPlayer.class);
            } catch (NoSuchMethodException e) {
                syncCd = null;
            }
            api = true;
        } catch (Exception e) {
            TorlaVelMod.LOGGER.warn("[Conquête] API d'Iron's Spells introuvable : mana et recharges ignorés ({})", e.toString());
        }
        return api;
    }

    private static Object data(Player p) throws Exception {
        return getData.invoke(null, p);
    }

    /** Mana actuel du joueur (0 sans Iron's Spells). */
    public static float mana(Player p) {
        if (p == null || !apiReady()) return 0f;
        try {
            Object d = data(p);
            return d == null ? 0f : ((Number) getMana.invoke(d)).floatValue();
        } catch (Exception e) {
            return 0f;
        }
    }

    /** Ajoute (ou retire, si négatif) du mana, borné entre 0 et le mana max. */
    public static void addMana(Player p, float amount) {
        if (p == null || !apiReady()) return;
        try {
            Object d = data(p);
            if (d == null) return;
            float cur = ((Number) getMana.invoke(d)).floatValue();
            float max = Float.MAX_VALUE;
            Attribute a = attribute("max_mana");
            AttributeInstance ai = a == null ? null : p.m_21051_(a);
            if (ai != null) max = (float) ai.m_22135_();
            setMana.invoke(d, Math.max(0f, Math.min(max, cur + amount)));
        } catch (Exception e) {
            TorlaVelMod.LOGGER.debug("[Conquête] Mana : {}", e.toString());
        }
    }

    /** Remet à zéro toutes les recharges de sorts du joueur. */
    public static void clearCooldowns(Player p) {
        if (p == null || !apiReady()) return;
        try {
            Object d = data(p);
            if (d == null) return;
            Object cd = getCooldowns.invoke(d);
            if (cd == null) return;
            clearCd.invoke(cd);
            if (syncCd != null && p instanceof ServerPlayer sp) syncCd.invoke(cd, sp);
        } catch (Exception e) {
            TorlaVelMod.LOGGER.debug("[Conquête] Recharges : {}", e.toString());
        }
    }

    /* ───────────── objets ───────────── */

    private static String spellId(String spell) {
        return spell.contains(":") ? spell : MOD + ":" + spell;
    }

    /** Conteneur de sorts au format du mod ({@code ISB_Spells}). */
    private static CompoundTag spells(int max, boolean book, String[] ids, int[] levels) {
        CompoundTag c = new CompoundTag();
        c.m_128405_("maxSpells", max);
        c.m_128379_("mustEquip", book);
        c.m_128379_("spellWheel", book);
        ListTag data = new ListTag();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null) continue;
            CompoundTag s = new CompoundTag();
            s.m_128359_("id", spellId(ids[i]));
            s.m_128405_("level", Math.max(1, levels[i]));
            s.m_128405_("index", data.size());
            s.m_128379_("locked", !book);
            data.add(s);
        }
        c.m_128365_("data", data);
        return c;
    }

    private static ItemStack scroll(String spell, int level) {
        if (!available()) return ItemStack.f_41583_;
        ItemStack st = LootItems.resolve(MOD + ":scroll", 1);
        if (st.m_41619_()) return st;
        st.m_41784_().m_128365_("ISB_Spells", spells(1, false, new String[]{spell}, new int[]{level}));
        return st;
    }

    /**
     * Grimoire de l'école {@code school1} (plus {@code school2} si donnée), garni du sort de chaque
     * école ({@link ConquestRules#mageSpell}). Vide sans Iron's Spells.
     */
    public static ItemStack spellbook(String school1, String school2) {
        if (!available()) return ItemStack.f_41583_;
        ItemStack st = LootItems.resolve(MOD + ":iron_spell_book", 1);
        if (st.m_41619_()) return st;
        String s1 = school1 != null && SCHOOLS.containsKey(school1) ? school1 : "fire";
        String s2 = school2 != null && SCHOOLS.containsKey(school2) && !school2.equals(s1) ? school2 : null;
        String[] ids = {ConquestRules.mageSpell(s1), s2 != null ? ConquestRules.mageSpell(s2) : null};
        st.m_41784_().m_128365_("ISB_Spells", spells(6, true, ids, new int[]{1, 1}));
        return st;
    }

    /** Potions de mana instantané (vide sans Iron's Spells). */
    public static ItemStack manaPotion(int n) {
        if (!available()) return ItemStack.f_41583_;
        return LootItems.resolve("minecraft:potion{Potion:\"" + MOD + ":instant_mana_two\"}", Math.max(1, n));
    }

    /** Parchemin de soin. */
    public static ItemStack healScroll() {
        return scroll("heal", 1);
    }

    /** Parchemin d'un sort tiré au hasard, de niveau 1 à 5 (les hauts niveaux sont rares). */
    public static ItemStack randomScroll(Random rng) {
        if (!available()) return ItemStack.f_41583_;
        String spell = SCROLL_SPELLS[rng.nextInt(SCROLL_SPELLS.length)];
        int r = rng.nextInt(100);
        // 50 % niveau 1, 28 % niveau 2, 14 % niveau 3, 6 % niveau 4, 2 % niveau 5.
        int level = r < 50 ? 1 : r < 78 ? 2 : r < 92 ? 3 : r < 98 ? 4 : 5;
        return scroll(spell, level);
    }

    /** Rareté d'un parchemin, de 0 (commun) à 4 (légendaire), lue sur le niveau de son sort. */
    public static int scrollRarity(ItemStack st) {
        if (st == null || st.m_41619_() || !st.m_41782_()) return 0;
        ListTag data = st.m_41783_().m_128469_("ISB_Spells").m_128437_("data", 10);
        if (data.isEmpty()) return 0;
        int level = data.m_128728_(0).m_128451_("level");
        return Math.max(0, Math.min(4, level - 1));
    }

    /**
     * Équipe le grimoire dans l'emplacement Curios « spellbook » s'il est libre ; sinon il va dans
     * l'inventaire (ou tombe au sol s'il est plein).
     */
    public static void equipBook(ServerPlayer p, ItemStack book) {
        if (p == null || book == null || book.m_41619_()) return;
        boolean[] done = {false};
        CuriosApi.getCuriosInventory(p).ifPresent(h -> h.getStacksHandler("spellbook").ifPresent(s -> {
            var stacks = s.getStacks();
            for (int i = 0; i < stacks.getSlots() && !done[0]; i++) {
                if (stacks.getStackInSlot(i).m_41619_()) {
                    stacks.setStackInSlot(i, book);
                    done[0] = true;
                }
            }
        }));
        if (done[0]) return;
        if (!p.m_150109_().m_36054_(book)) p.m_36176_(book, false);
    }
}
