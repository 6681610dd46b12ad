package com.torlavel.item;

import com.torlavel.fusion.FusedRelic;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Effets des reliques portées : où elles sont portées (emplacements Curios si Curios est chargé,
 * et la liste {@link RelicEquip}), leurs niveaux, et les attributs qu'elles donnent.
 *
 * <ul>
 *   <li>Une relique est portée <b>directement</b> (elle-même dans un emplacement), comme
 *       <b>composant</b> d'une relique fusionnée portée, ou comme <b>parente</b> d'une légendaire
 *       portée (au niveau {@link RelicFusions#parentLevel}).
 *   <li>{@link #level} additionne les exemplaires portés et les parentes ; {@link #uLevel} ne
 *       retient que le plus haut exemplaire porté (reliques uniques : pas de cumul).
 *   <li>Niveau d'un exemplaire : {@code RelicLevel} de son NBT (1 par défaut, {@value #MAX_LEVEL} au plus).
 * </ul>
 * Les lectures sont gardées 10 ticks par joueur ; {@link #forgetEquipped} les oublie.
 */
public final class RelicEffects {

    public static final String LEVEL_TAG = "RelicLevel";
    public static final int MAX_LEVEL = 4;
    /** Durée de validité (ticks du joueur) d'une lecture gardée. */
    private static final int CACHE_TICKS = 10;

    private RelicEffects() {}

    // =================================================================== Curios

    private static Boolean curios;

    /** Curios est-il chargé ? (les reliques se portent alors dans ses emplacements) */
    public static boolean curiosAvailable() {
        if (curios == null) curios = ModList.get().isLoaded("curios");
        return curios;
    }

    // =================================================================== niveaux

    /** Niveau d'un exemplaire (0 pour un stack vide). */
    public static int levelOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        CompoundTag t = stack.m_41783_();
        if (t == null || !t.m_128441_(LEVEL_TAG)) return 1;
        return Math.max(1, Math.min(MAX_LEVEL, t.m_128451_(LEVEL_TAG)));
    }

    /** Multiplicateur des effets au niveau {@code lvl} : ×1 au niveau 1, +0,5 par niveau ; 0 sans relique. */
    public static double mult(int lvl) {
        return lvl <= 0 ? 0.0 : 1.0 + 0.5 * (lvl - 1);
    }

    /** Chiffres romains (1 → I, 4 → IV, 9 → IX) ; « 0 » pour 0 ou moins. */
    public static String roman(int n) {
        if (n <= 0) return "0";
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(s[i]); n -= v[i]; }
        return sb.toString();
    }

    // =================================================================== reliques portées

    /** Lecture des reliques portées par un joueur. */
    private static final class Worn {
        final int tick;
        /** Niveaux des exemplaires portés (directs ou composants), additionnés. */
        final Map<Item, Integer> sum = new IdentityHashMap<>();
        /** Plus haut niveau d'un seul exemplaire porté. */
        final Map<Item, Integer> max = new IdentityHashMap<>();
        /** Niveaux donnés aux parentes par les légendaires portées. */
        final Map<Item, Integer> derived = new IdentityHashMap<>();
        /** Reliques elles-mêmes dans un emplacement. */
        final Set<Item> direct = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

        Worn(int tick) { this.tick = tick; }

        void add(ItemStack st, boolean isDirect) {
            if (st.m_41619_()) return;
            Item it = st.m_41720_();
            int l = levelOf(st);
            sum.merge(it, l, Integer::sum);
            max.merge(it, l, Math::max);
            if (isDirect) direct.add(it);
            RelicFusions.Fusion f = it instanceof LegendaryRelicItem ? RelicFusions.ofResult(it) : null;
            if (f != null) {
                int pl = RelicFusions.parentLevel(l);
                derived.merge(f.a().get(), pl, Integer::sum);
                derived.merge(f.b().get(), pl, Integer::sum);
            }
        }
    }

    // Côtés séparés : en solo, le joueur local et le joueur serveur ont le même UUID.
    private static final Map<UUID, Worn> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Worn> CLIENT = new ConcurrentHashMap<>();

    /** Oublie les lectures gardées du joueur (après un changement de ses reliques). */
    public static void forgetEquipped(UUID id) {
        if (id == null) return;
        SERVER.remove(id);
        CLIENT.remove(id);
    }

    /** Stacks portés : emplacements Curios (si chargé) puis la liste {@link RelicEquip}. */
    static List<ItemStack> wornStacks(Player p) {
        List<ItemStack> out = new ArrayList<>();
        if (curiosAvailable()) out.addAll(RelicCurios.stacks(p));
        out.addAll(RelicEquip.list(p));
        return out;
    }

    private static Worn read(Player p) {
        Worn w = new Worn(p.f_19797_);
        for (ItemStack st : wornStacks(p)) {
            if (FusedRelic.isFused(st)) {
                // Une fusionnée porte ses deux composants, chacun à son propre niveau.
                w.add(FusedRelic.shape(st), false);
                w.add(FusedRelic.colours(st), false);
            } else {
                w.add(st, true);
            }
        }
        return w;
    }

    private static Worn worn(Player p) {
        Map<UUID, Worn> cache = p.m_9236_() != null && p.m_9236_().f_46443_ ? CLIENT : SERVER;
        Worn w = cache.get(p.m_20148_());
        int age = w == null ? -1 : p.f_19797_ - w.tick;
        if (w == null || age < 0 || age >= CACHE_TICKS) {
            w = read(p);
            cache.put(p.m_20148_(), w);
        }
        return w;
    }

    /** Niveau cumulé de {@code item} porté (exemplaires + parentes de légendaires) ; 0 sinon. */
    public static int level(Player p, Item item) {
        if (p == null || item == null) return 0;
        Worn w = worn(p);
        return w.sum.getOrDefault(item, 0) + w.derived.getOrDefault(item, 0);
    }

    /** Niveau du meilleur exemplaire de {@code item} porté, sans cumul ni parentes ; 0 sinon. */
    public static int uLevel(Player p, Item item) {
        if (p == null || item == null) return 0;
        return worn(p).max.getOrDefault(item, 0);
    }

    /** {@code item} est-il lui-même dans un emplacement de relique (lecture fraîche) ? */
    public static boolean hasDirect(Player p, Item item) {
        if (p == null || item == null) return false;
        for (ItemStack st : wornStacks(p)) if (!FusedRelic.isFused(st) && st.m_41720_() == item) return true;
        return false;
    }

    /** {@code item} est-il porté, directement, dans une fusionnée ou comme parente d'une légendaire ? */
    public static boolean hasRelic(Player p, Item item) {
        return level(p, item) > 0;
    }

    /** Reliques portées physiquement (directes ou composants) ; {@code fresh} : sans la lecture gardée. */
    static Set<Item> physicallyWorn(Player p, boolean fresh) {
        return (fresh ? read(p) : worn(p)).sum.keySet();
    }

    /** Immobile : résistance au recul totale (≥ 1). */
    public static boolean immovable(LivingEntity e) {
        if (e == null) return false;
        AttributeInstance kb = e.m_21051_(Attributes.f_22278_);
        return kb != null && kb.m_22135_() >= 1.0;
    }

    // =================================================================== effets propres

    /** Bonus d'attribut d'une relique : {@code base × mult(niveau)}. */
    private record Bonus(String id, Supplier<Attribute> attr, double base, AttributeModifier.Operation op) {
        UUID uuid() { return UUID.nameUUIDFromBytes(("ws_relic|" + id).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    }

    private static final List<Bonus> BONUSES = List.of(
            new Bonus("scarabee_dore", () -> Attributes.f_22279_, 0.05, AttributeModifier.Operation.MULTIPLY_BASE),
            new Bonus("oeil_djinn", () -> Attributes.f_22286_, 1.0, AttributeModifier.Operation.ADDITION),
            new Bonus("sablier_ancien", () -> Attributes.f_22283_, 0.08, AttributeModifier.Operation.MULTIPLY_BASE),
            new Bonus("coeur_givre", () -> Attributes.f_22276_, 2.0, AttributeModifier.Operation.ADDITION),
            new Bonus("croc_glaciaire", () -> Attributes.f_22281_, 1.0, AttributeModifier.Operation.ADDITION),
            new Bonus("flocon_eternel", () -> Attributes.f_22284_, 2.0, AttributeModifier.Operation.ADDITION),
            new Bonus("grimoire_scelle", () -> Attributes.f_22285_, 1.0, AttributeModifier.Operation.ADDITION),
            new Bonus("prisme_astral", () -> Attributes.f_22276_, 0.05, AttributeModifier.Operation.MULTIPLY_TOTAL));

    /** Catalyseurs : +20 % × mult par niveau de l'Orbe arcanique. */
    public static final double ORB_CATALYST = 0.20;

    /** Relique du mod de cet identifiant (sans espace de noms), ou null si elle n'est pas enregistrée. */
    static Item item(String id) {
        ResourceLocation rl = new ResourceLocation("torlavel", id);
        if (!ForgeRegistries.ITEMS.containsKey(rl)) return null;
        Item it = ForgeRegistries.ITEMS.getValue(rl);
        return it == null || it == Items.f_41852_ ? null : it;
    }

    private static String id(Item it) {
        ResourceLocation rl = it == null ? null : ForgeRegistries.ITEMS.getKey(it);
        return rl == null || !"torlavel".equals(rl.m_135827_()) ? "" : rl.m_135815_();
    }

    /** Texte de l'effet propre de {@code item} au niveau {@code lvl} (« +5 % », « +2 »), ou "". */
    public static String bonusText(Item item, int lvl) {
        String id = id(item);
        double m = mult(Math.max(1, lvl));
        if ("orbe_arcanique".equals(id)) return "+" + RiftRelics.num(ORB_CATALYST * m * 100) + "%";
        for (Bonus b : BONUSES) {
            if (!b.id().equals(id)) continue;
            double v = b.base() * m;
            return b.op() == AttributeModifier.Operation.ADDITION
                    ? "+" + RiftRelics.num(v) : "+" + RiftRelics.num(v * 100) + "%";
        }
        return "";
    }

    /** Multiplicateur des dégâts infligés aux catalyseurs (Orbe arcanique, ensemble Arcanes (2)). */
    public static double catalystDamageMult(Player p) {
        if (p == null) return 1.0;
        Item orb = item("orbe_arcanique");
        double m = 1.0 + (orb == null ? 0.0 : ORB_CATALYST * mult(level(p, orb)));
        if (RelicSets.has(p, RelicSets.Family.ARCANE, 2)) m *= RelicSets.ARCANE_CATALYST;
        return m;
    }

    /** Pose ou retire un modificateur pour qu'il vaille {@code amount} (0 = retiré). */
    static void reconcile(Player p, Attribute attr, UUID id, String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance ai = p.m_21051_(attr);
        if (ai == null) return;
        AttributeModifier cur = ai.m_22111_(id);
        // Un modificateur ne change pas de valeur en place : retiré puis reposé.
        if (cur != null && (amount == 0 || Math.abs(cur.m_22218_() - amount) > 1e-6 || cur.m_22217_() != op)) {
            ai.m_22120_(id);
            cur = null;
        }
        if (amount != 0 && cur == null) ai.m_22118_(new AttributeModifier(id, name, amount, op));
    }

    /** Attributs des reliques portées et des ensembles, remis à jour. */
    public static void apply(ServerPlayer p) {
        for (Bonus b : BONUSES) {
            Item it = item(b.id());
            int l = it == null ? 0 : level(p, it);
            reconcile(p, b.attr().get(), b.uuid(), "ws_relic_" + b.id(), l > 0 ? b.base() * mult(l) : 0, b.op());
        }
        RelicSets.applyAttributes(p);
        // PV ramenés au maximum quand un bonus de PV est perdu.
        if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
    }

    // =================================================================== évènements

    /** Gestionnaire à instance (enregistré par le mod) : attributs, mort, déconnexion. */
    public static class Events {

        @SubscribeEvent
        public void onPlayerTick(TickEvent.PlayerTickEvent e) {
            // Joueurs serveur, une fois par seconde, en fin de tick.
            if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
            if (p.f_19797_ % 20 != 0) return;
            apply(p);
        }

        /** Les reliques équipées sans Curios suivent le joueur à la réapparition. */
        @SubscribeEvent
        public void onClone(PlayerEvent.Clone e) {
            CompoundTag from = e.getOriginal().getPersistentData();
            if (from.m_128441_(RelicEquip.TAG))
                e.getEntity().getPersistentData().m_128365_(RelicEquip.TAG, from.m_128423_(RelicEquip.TAG).m_6426_());
            forgetEquipped(e.getEntity().m_20148_());
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            forgetEquipped(e.getEntity().m_20148_());
        }
    }
}
