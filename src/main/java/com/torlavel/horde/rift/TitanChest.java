package com.torlavel.horde.rift;

import com.torlavel.TorlaVelMod;
import com.torlavel.horde.roulette.RouletteChestBlock;
import com.torlavel.horde.roulette.RouletteChestBlockEntity;
import com.torlavel.horde.roulette.RouletteChestConfig;
import com.torlavel.horde.roulette.RouletteChestManager;
import com.torlavel.horde.roulette.RouletteChestRegistry;
import com.torlavel.horde.roulette.RouletteReward;
import com.torlavel.i18n.WSLang;
import com.torlavel.item.RelicSets;
import com.torlavel.item.RiftRelics;
import com.torlavel.network.ShakePacket;
import com.torlavel.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Coffre du Titan : coffre roulette unique posé dans la faille. Il réutilise la
 * config roulette du même nom (rendu, interaction, clés, tirage = flux standard
 * des coffres roulette) et s'agrandit selon l'échelle de cette config.
 *
 * La jauge "Relique du Rift" augmente les chances légendaires tant qu'aucune
 * relique du Rift n'est tirée. Le coffre implose une fois toutes ses clés utilisées.
 *
 * Chorégraphie : faisceau au-dessus du point d'atterrissage, chute d'un display
 * du coffre, puis pose du vrai coffre et distribution des clés.
 */
public class TitanChest {

    /**
     * Must match the roulette config's chest name; isTitanChest and config() both look the config
     * up by it.
     */
    public static final String NAME = "Coffre du Titan";
    public static final String KEY = "Clé du Titan";

    private static final String TAG = "ws_titan_chest";
    private static final DustParticleOptions TURQUOISE =
            new DustParticleOptions(new Vector3f(0.27F, 0.9F, 0.86F), 1.6F);
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.69F, 0.44F, 1.0F), 1.6F);

    // ---------------- état du coffre en place ----------------
    private static ServerLevel level;
    private static BlockPos pos;
    private static UUID hitbox;
    /**
     * Keys handed out for the current chest and not yet drawn. At zero, onDraw schedules no
     * implosion.
     */
    private static int keysOut = 0;
    /**
     * Server tick of the pending implosion, -1 when there is none.
     */
    private static long implodeAt = -1L;

    public static boolean isTitanChest(RouletteChestConfig c) {
        return c != null && NAME.equals(c.chestName());
    }

    public static RouletteChestConfig config() {
        return RouletteChestRegistry.getByChestName(NAME);
    }

    public static BlockPos pos() { return pos; }

    /** Item-relique du Rift ? */
    public static boolean isRiftRelic(String itemId) {
        if (itemId == null) return false;
        // Ids are trimmed before lookup, and matching is by item identity against the Rift family.
        Item it = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(itemId.trim()));
        for (Item r : RelicSets.Family.RIFT.items()) if (r == it) return true;
        return false;
    }

    // ---------------- réglage bonus ----------------

    /**
     * Bonus de rareté : la jauge convertit jusqu'à 90% du poids des non-légendaires en
     * poids additionnel réparti sur les légendaires. N'altère pas le total.
     */
    public static List<RouletteReward> adjust(RouletteChestConfig cfg, List<RouletteReward> in,
            ServerPlayer p) {
        int g = RiftRelics.gauge(p);
        // The input is returned as is for other chests, an empty gauge or an empty list. The
        // caller's list is never modified.
        if (!isTitanChest(cfg) || g <= 0 || in.isEmpty()) return in;
        double leg = 0, other = 0;
        int nLeg = 0;
        for (RouletteReward r : in) {
            if (r.rarity() == RouletteReward.Rarity.LEGENDARY) { leg += r.chance(); nLeg++; }
            else other += r.chance();
        }
        // With no legendaries there is nothing to boost, and other = 0 would divide by zero in f.
        if (nLeg == 0 || other <= 0) return in;
        double total = leg + other;
        // The gauge reads as a percentage of the whole weight. With leg = 10, other = 90 and gauge
        // 20: add = 20 and f = 70/90, so the legendaries share +20, the rest shrink to 70, and the
        // sum stays 100.
        double add = total * g / 100.0;
        // This cap keeps at least 10% of the non-legendary weight, so f never drops below 0.1.
        // With the same numbers, gauge 100 gives add = 81 and f = 0.1.
        add = Math.min(add, other * 0.9);
        double f = (other - add) / other;
        List<RouletteReward> out = new ArrayList<>();
        for (RouletteReward r : in) {
            double c = r.rarity() == RouletteReward.Rarity.LEGENDARY
                    ? r.chance() + add / nLeg : r.chance() * f;
            out.add(new RouletteReward(r.item(), r.minQty(), r.maxQty(), c, r.rarity(),
                    r.displayName()));
        }
        return out;
    }

    /** Tirage effectué : reset/monte la jauge ; implosion après la dernière clé. */
    public static void onDraw(ServerPlayer p, RouletteChestConfig cfg,
            List<RouletteReward> rolled, int keys, BlockPos at) {
        if (!isTitanChest(cfg)) return;
        boolean relic = false;
        for (RouletteReward r : rolled) if (isRiftRelic(r.item())) relic = true;
        int before = RiftRelics.gauge(p);
        if (relic) {
            RiftRelics.setGauge(p, 0);
            if (before > 0) p.m_213846_(Component.m_237113_(WSLang.t("titan_chest.gauge_reset")));
        } else {
            // The gauge grows by the number of rewards rolled, at least 1. It resets only when a
            // Rift relic comes out, and the reset message is sent only if the gauge was above
            // zero.
            RiftRelics.setGauge(p, before + Math.max(1, rolled.size()));
            p.m_213846_(Component.m_237113_(
                    WSLang.t("titan_chest.gauge_up", RiftRelics.gauge(p))));
        }
        // dernière clé du Titan utilisée → implosion du coffre après l'animation
        if (pos != null && pos.equals(at) && keysOut > 0) {
            keysOut = Math.max(0, keysOut - Math.max(1, keys));
            // Server ticks: an 8 s animation gives 8·20 + 80 = 240 ticks, and 5 s is the floor
            // (180 ticks). The tick handler still waits while the chest is busy.
            if (keysOut == 0) implodeAt = p.m_20194_().m_129921_()
                    + Math.max(5, cfg.animationDurationSeconds()) * 20L + 80L;
        }
    }

    // ---------------- clé ----------------

    public static ItemStack key() {
        RouletteChestConfig cfg = config();
        return cfg == null ? ItemStack.f_41583_ : RouletteChestManager.createKeyItem(cfg);
    }

    /** Donne une clé du Titan à chaque joueur de la liste. */
    public static void giveKeys(List<ServerPlayer> players) {
        for (ServerPlayer p : players) {
            // A new stack for each player.
            ItemStack k = key();
            // An empty stack (no Titan config) is skipped and not counted.
            if (k.m_41619_()) continue;
            ItemHandlerHelper.giveItemToPlayer(p, k);
            // onDraw counts this down to trigger the implosion. place resets it, so keys must be
            // given after place.
            keysOut++;
            int g = RiftRelics.gauge(p);
            p.m_213846_(Component.m_237113_(WSLang.t("titan_chest.key_received")
                    + (g > 0 ? " " + WSLang.t("titan_chest.gauge", g) : "")));
        }
    }

    // ---------------- géométrie ----------------

    /** Échelle réelle du coffre = celle de la config roulette. */
    public static double scale() {
        RouletteChestConfig cfg = config();
        return cfg == null ? 1.0 : RouletteChestManager.styleFor(cfg).scale;
    }

    // ---------------- placement ----------------

    /**
     * Pose le coffre au sol à {@code at} et enregistre le terminal (idle = même chemin
     * que les autres coffres, donc même rendu). Amorce la hitbox de grande taille.
     */
    public static boolean place(ServerLevel l, BlockPos at, Direction facing) {
        RouletteChestConfig cfg = config();
        if (cfg == null) {
            TorlaVelMod.LOGGER.warn("[Faille] Coffre du Titan introuvable dans les "
                    + "coffres roulette (supprimé ?).");
            return false;
        }
        // Removes any previous chest without the effect. This also zeroes keysOut and cancels a
        // pending implosion.
        remove(false);                                   // évite le doublon
        double s = scale();
        // dégage la zone occupée par le coffre agrandi
        int r = (int) Math.ceil((s - 1.0) / 2.0 + 0.01);
        for (BlockPos q : BlockPos.m_121940_(at.m_7918_(-r, 0, -r),
                at.m_7918_(r, (int) Math.ceil(s), r))) {
            // Flag 3 notifies neighbours and sends the change to clients.
            if (!l.m_8055_(q).m_60795_()) l.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
        }
        // bloc au pied du coffre s'il n'y a rien dessous
        if (l.m_8055_(at.m_7495_()).m_60795_()) {
            l.m_7731_(at.m_7495_(), Blocks.f_50723_.m_49966_(), 3);
        }
        l.m_7731_(at, ModBlocks.ROULETTE_CHEST.get().m_49966_()
                .m_61124_(RouletteChestBlock.FACING, facing), 3);
        if (l.m_7702_(at) instanceof RouletteChestBlockEntity be) {
            // nom custom + couleur/style de la config
            be.m_58638_(Component.m_237113_(cfg.chestName()));
            be.setColor(RouletteChestManager.colorFor(cfg));
            be.setStyle(RouletteChestManager.styleFor(cfg).toJson());
        }
        RouletteChestManager.registerIdle(at, cfg, l);   // rendu + ouverture = flux standard
        level = l;
        pos = at.m_7949_();
        implodeAt = -1L;
        // hitbox Interaction dimensionnée à la taille affichée (clic/dégâts = le coffre)
        Interaction hb = EntityType.f_271243_.m_20615_(l);
        if (hb != null) {
            // Centred on the block and standing on its floor, so onInteract floors its position
            // back to at.
            hb.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            CompoundTag t = hb.m_20240_(new CompoundTag());
            // A little wider than the model: s = 3 gives 2.8 blocks, s = 1 gives 1.0.
            t.m_128350_("width", (float) (0.9 * s + 0.1));
            t.m_128350_("height", (float) (0.9 * s + 0.1));
            t.m_128379_("response", false);
            hb.m_20258_(t);
            // The tag lets remove find hitboxes by area even when no UUID is stored for them.
            hb.m_20049_(TAG);
            if (l.m_7967_(hb)) hitbox = hb.m_20148_();
        }
        return true;
    }

    /** Retire le coffre et ses résidus. {@code implode} = effet d'implosion. */
    public static void remove(boolean implode) {
        ServerLevel l = level;
        BlockPos at = pos;
        if (l != null && at != null) {
            if (implode) implodeFx(l, at);
            RouletteChestManager.unregister(at);
            if (l.m_8055_(at).m_60734_() instanceof RouletteChestBlock) {
                l.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
            }
            if (hitbox != null) {
                Entity e = l.m_8791_(hitbox);
                if (e != null) e.m_146870_();
            }
            // Sweeps tagged Interaction entities within 8 blocks that the stored UUID does not
            // cover.
            for (Interaction i : l.m_6443_(Interaction.class,
                    new AABB(at).m_82400_(8.0), ii -> ii.m_19880_().contains(TAG))) {
                i.m_146870_();
            }
        }
        // Static state is cleared even when nothing was placed, so remove(false) also works as a
        // plain reset.
        level = null;
        pos = null;
        hitbox = null;
        keysOut = 0;
        implodeAt = -1L;
    }

    /** Effet d'implosion (particules + sons) au retrait du coffre. */
    private static void implodeFx(ServerLevel l, BlockPos at) {
        double s = scale();
        double x = at.m_123341_() + 0.5, y = at.m_123342_() + 0.45 * s, z = at.m_123343_() + 0.5;
        l.m_8767_(ParticleTypes.f_123789_, x, y, z, 160, 1.2 * s, 1.0 * s, 1.2 * s, 0.6);
        l.m_8767_(TURQUOISE, x, y, z, 90, 0.6 * s, 0.6 * s, 0.6 * s, 0.05);
        l.m_8767_(ParticleTypes.f_123810_, x, y, z, 60, 0.2, 0.2, 0.2, 0.35);
        l.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0, 0, 0, 0);
        l.m_5594_(null, at, SoundEvents.f_11738_, SoundSource.BLOCKS, 2.0F, 0.6F);
        l.m_5594_(null, at, SoundEvents.f_144050_, SoundSource.BLOCKS, 2.0F, 0.5F);
    }

    // ---------------- fin de run ----------------

    /** Fin de faille : annule la cinématique et fait imploser le coffre encore en place. */
    public static void clear(ServerLevel l) {
        // Cancelled first so land cannot place a new chest after this removal.
        Cinematic.cancel();                  // la cinématique n'a pas fini → rien ne spawn
        if (pos != null) remove(true);
    }

    // ======================================================================
    //  Hitbox : clic droit = ouverture, clic gauche = aperçu du loot
    // ======================================================================

    private static boolean ours(Entity e) {
        return e instanceof Interaction && e.m_19880_().contains(TAG);
    }

    @SubscribeEvent
    public void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!ours(e.getTarget())) return;
        // Cancelled on both sides so vanilla handling never runs and the client reports success.
        // Only the main-hand server call goes on, so one click opens the chest once.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getLevel().f_46443_ || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel l)) return;
        // The hitbox stands at the block centre, so flooring its position gives the chest block.
        BlockPos at = BlockPos.m_274561_(e.getTarget().m_20185_(), e.getTarget().m_20186_(),
                e.getTarget().m_20189_());
        RouletteChestConfig cfg = RouletteChestManager.getConfigAt(at);
        // Falls back to the Titan config if the manager no longer has this position registered.
        if (cfg == null) cfg = config();
        if (cfg != null) RouletteChestManager.tryOpenChest(sp, l, at, cfg, e.getItemStack());
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        if (!ours(e.getTarget())) return;
        // Cancelling keeps the hitbox from taking the hit; a left click only previews the loot.
        e.setCanceled(true);
        RouletteChestConfig cfg = config();
        if (e.getEntity() instanceof ServerPlayer sp && cfg != null)
            RouletteChestManager.showLoot(sp, cfg);
    }

    // ======================================================================
    //  Tick serveur : cinématique d'arrivée + implosion différée du coffre
    // ======================================================================

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        long now = e.getServer().m_129921_();
        Cinematic.tick(e.getServer(), now);
        // implodeAt > 0 means an implosion is scheduled; -1 means none.
        if (implodeAt > 0 && now >= implodeAt && pos != null) {
            // coffre occupé (animation en cours) : on ne le retire pas encore
            if (RouletteChestManager.isBusy(pos)) {
                implodeAt = now + 20L;       // re-tenter 1 s plus tard
                return;
            }
            remove(true);
        }
    }

    /** Test : cinématique de victoire, Titan fictif à 20 blocs, atterrissage à 5 blocs devant. */
    public static void testVictory(ServerPlayer p) {
        Vec3 look = p.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        BlockPos at = BlockPos.m_274561_(p.m_20185_() + look.f_82479_ * 5.0, p.m_20186_(),
                p.m_20189_() + look.f_82481_ * 5.0);
        Cinematic.start(p.m_284548_(),
                new double[]{p.m_20185_() + look.f_82479_ * 20.0, p.m_20186_(),
                        p.m_20189_() + look.f_82481_ * 20.0, 30.0}, at);
    }

    /** Test : pose le coffre à 4 blocs devant le joueur, tourné vers lui, et lui donne une clé. */
    public static boolean testPlace(ServerPlayer p) {
        Vec3 look = p.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        BlockPos at = BlockPos.m_274561_(p.m_20185_() + look.f_82479_ * 4.0, p.m_20186_(),
                p.m_20189_() + look.f_82481_ * 4.0);
        if (!place(p.m_284548_(), at, p.m_6350_().m_122424_())) return false;
        giveKeys(List.of(p));
        return true;
    }

    /** Lance la cinématique de victoire ({@code titan} = x, y, z, hauteur du Titan). */
    public static void startVictory(ServerLevel rd, double[] titan) {
        Cinematic.start(rd, titan);
    }

    static final class Cinematic {
        // Timings en ticks : fin des particules du Titan / début du faisceau, début de
        // chute, atterrissage. Hauteurs en blocs : chute du display, anneau au ciel.
        static final int BEAM = 40, DROP = 60, LAND = 140;
        static final int DROP_H = 30, SKY_H = 42;
        static ServerLevel l;
        static long t0 = -1;
        static double tx, ty, tz, th;       // position et hauteur du Titan
        static BlockPos at;                 // point d'atterrissage
        static Display.ItemDisplay disp;
        static boolean test = false;

        static void start(ServerLevel rd, double[] titan) { start(rd, titan, null); }

        /** {@code forced} : point d'atterrissage imposé (mode test, ignore l'état de la faille). */
        static void start(ServerLevel rd, double[] titan, BlockPos forced) {
            // Drops any display from a previous run before the new state is set.
            cancel();
            // Test runs ignore whether the rift is active (see tick).
            test = forced != null;
            l = rd;
            t0 = rd.m_7654_().m_129921_();
            tx = titan[0]; ty = titan[1]; tz = titan[2];
            // The Titan height is at least 10 blocks and sets the vertical spread of the summoning
            // particles.
            th = Math.max(10, titan[3]);
            at = forced != null ? forced : spot(rd);
        }

        /** Premier emplacement autour du centre de la faille ayant un sol sous lui. */
        static BlockPos spot(ServerLevel rd) {
            // Candidate offsets around the rift centre, one block above it, tried in order.
            int[][] cand = {{4, 0}, {-4, 0}, {4, 4}, {-4, 4}, {0, 5}, {6, 0}, {-6, 0}};
            for (int[] c : cand) {
                BlockPos p = RiftManager.CENTER.m_7918_(c[0], 1, c[1]);
                if (!rd.m_8055_(p.m_7495_()).m_60795_()) return p;
            }
            // Used even without ground; place then puts a block under the chest if nothing is
            // below.
            return RiftManager.CENTER.m_7918_(4, 1, 0);
        }

        static void cancel() {
            if (disp != null && !disp.m_213877_()) disp.m_146870_();
            disp = null;
            t0 = -1;
            l = null;
            at = null;
        }

        static void tick(MinecraftServer server, long now) {
            // t0 < 0 means no cinematic is running.
            if (t0 < 0 || l == null || at == null) return;
            if (!test && !RiftManager.isActive()) { cancel(); return; }   // plus de faille = plus de Titan
            long t = now - t0;
            double cx = at.m_123341_() + 0.5, cz = at.m_123343_() + 0.5, gy = at.m_123342_();
            double s = TitanChest.scale();

            // ---- convocation : particules autour du Titan, qui retombent ----
            if (t < BEAM && t % 2 == 0) {
                for (int i = 0; i < 6; i++) {
                    double a = l.f_46441_.m_188500_() * Math.PI * 2;
                    double r = l.f_46441_.m_188500_() * 5;
                    double h = l.f_46441_.m_188500_() * th;
                    // After their random height, the particles sink 0.6 block per tick.
                    double x = tx + Math.cos(a) * r, y = ty + h - t * 0.6, z = tz + Math.sin(a) * r;
                    l.m_8767_(i % 2 == 0 ? VIOLET : TURQUOISE, x, y, z, 3, 0.4, 0.4, 0.4, 0.0);
                    l.m_8767_(ParticleTypes.f_123760_, x, y, z, 6, 0.6, 0.6, 0.6, 0.4);
                }
                l.m_8767_(ParticleTypes.f_123789_, tx, ty - 10 - t, tz, 20, 4, 6, 4, 0.05);
                if (t == 0) l.m_5594_(null, BlockPos.m_274561_(tx, ty, tz),
                        SoundEvents.f_11738_, SoundSource.HOSTILE, 6.0F, 0.4F);
            }
            // ---- anneau au ciel et colonne au-dessus du point d'atterrissage ----
            if (t >= BEAM - 10 && t <= LAND + 10 && t % 2 == 0) {
                double sky = gy + SKY_H;
                for (int i = 0; i < 10; i++) {                // cercle tournoyant
                    double a = t * 0.25 + i * Math.PI / 5;
                    l.m_8767_(ParticleTypes.f_123789_, cx + Math.cos(a) * 3.5, sky,
                            cz + Math.sin(a) * 3.5, 2, 0.2, 0.2, 0.2, 0.02);
                }
                l.m_8767_(VIOLET, cx, sky, cz, 8, 1.5, 0.3, 1.5, 0.0);   // anneau d'arrivée
                // colonne jusqu'au sol dès le début du faisceau
                if (t >= BEAM) for (double y = gy; y < sky; y += 1.5) {
                    l.m_8767_(TURQUOISE, cx, y, cz, 1, 0.12, 0.30, 0.12, 0.0);
                    if (((int) y + t) % 6 == 0)
                        l.m_8767_(ParticleTypes.f_123810_, cx, y, cz, 1, 0.05, 0.30, 0.05, 0.01);
                }
                if (t == BEAM)
                    l.m_5594_(null, at, SoundEvents.f_11739_, SoundSource.BLOCKS, 4.0F, 0.6F);
            }
            // ---- chute du display, rotation par paliers de 10 ticks ----
            if (t == DROP) spawnDisplay(s);
            if (t > DROP && t < LAND) {
                // Ease-out fall over LAND - DROP = 80 ticks: h = 30·(1-u)². At t = 100 (u = 0.5)
                // the display sits 7.5 blocks above rest, and h reaches 0 at LAND.
                double u = (t - DROP) / (double) (LAND - DROP);
                double h = DROP_H * (1 - u) * (1 - u);
                double y = gy + 0.45 * s + h;
                for (int i = 0; i < 3; i++) {
                    double a = t * 0.35 + i * Math.PI * 2 / 3;
                    l.m_8767_(ParticleTypes.f_123760_, cx + Math.cos(a) * 1.4 * s,
                            y - 0.5, cz + Math.sin(a) * 1.4 * s, 3, 0.05, 0.05, 0.05, 0.1);
                }
                // (t - DROP) is already 10 at the first multiple, so the steps run k = 2..8 at t =
                // 70..130. Each step sets the height the particle ring reaches 10 ticks later, and
                // the 10-tick interpolation gets the display there on time. k = 8 gives height 0
                // exactly at LAND.
                if ((t - DROP) % 10 == 0) step((int) ((t - DROP) / 10) + 1, s);
            }
            if (t == LAND) land(s);
            // ---- onde plate au sol après l'atterrissage ----
            if (t > LAND && t <= LAND + 12 && t % 3 == 0) {
                double r = 1 + (t - LAND) * 0.45;
                for (int i = 0; i < 24; i++) {
                    double a = i * Math.PI / 12;
                    l.m_8767_(TURQUOISE, cx + Math.cos(a) * r, gy + 0.1, cz + Math.sin(a) * r,
                            1, 0.0, 0.05, 0.0, 0.0);
                }
            }
            // Ends 12 ticks after landing, once the ground wave is done.
            if (t > LAND + 12) t0 = -1;
        }

        /** Display de l'item-coffre, placé en hauteur au-dessus du point d'atterrissage. */
        static void spawnDisplay(double s) {
            RouletteChestConfig cfg = config();
            if (cfg == null) return;
            Display.ItemDisplay disp2 = EntityType.f_268643_.m_20615_(l);
            if (disp2 == null) return;
            disp2.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + 0.45 * s, at.m_123343_() + 0.5, 0f, 0f);
            CompoundTag t = disp2.m_20240_(new CompoundTag());
            // item du coffre (même apparence que le coffre roulette)
            ItemStack img = RouletteChestManager.createChestItem(cfg);
            t.m_128365_("item", img.m_41739_(new CompoundTag()));
            t.m_128359_("item_display", "none");
            // Starts at the fall height DROP_H with no rotation, matching h at u = 0.
            t.m_128365_("transformation", transform(DROP_H, 0f, s));
            CompoundTag br = new CompoundTag();
            // Full brightness so the display stays lit whatever the light at its position.
            br.m_128405_("sky", 15);
            br.m_128405_("block", 15);
            t.m_128365_("brightness", br);
            t.m_128350_("view_range", 4.0F);
            disp2.m_20258_(t);
            disp2.m_20049_(TAG);
            if (l.m_7967_(disp2)) disp = disp2;
        }

        /** Palier k (1..8) de la descente : hauteur décroissante, +90° par palier,
         *  interpolé sur 10 ticks. */
        static void step(int k, double s) {
            // Does nothing if the display failed to spawn or has been removed.
            if (disp == null || disp.m_213877_() || k > 8) return;
            double u = Math.min(1.0, k / 8.0);
            double h = DROP_H * (1 - u) * (1 - u);
            CompoundTag t = disp.m_20240_(new CompoundTag());
            t.m_128365_("transformation", transform(h, k * 90f, s));
            t.m_128405_("interpolation_duration", 10);
            t.m_128405_("start_interpolation", 0);
            disp.m_20258_(t);
        }

        static CompoundTag transform(double h, float yawDeg, double s) {
            Quaternionf q = new Quaternionf().rotateY((float) Math.toRadians(yawDeg));
            CompoundTag t = new CompoundTag();
            t.m_128365_("translation", floats(0, (float) h, 0));
            // JOML stores x, y, z, w, the order the tag's quaternion list uses.
            t.m_128365_("left_rotation", floats(q.x, q.y, q.z, q.w));
            t.m_128365_("scale", floats((float) s, (float) s, (float) s));
            // Identity quaternion: no second rotation.
            t.m_128365_("right_rotation", floats(0, 0, 0, 1));
            return t;
        }

        static ListTag floats(float... v) {
            ListTag l = new ListTag();
            for (float f : v) l.add(FloatTag.m_128566_(f));
            return l;
        }

        /** Atterrissage : retire le display, pose le vrai coffre, effets d'impact,
         *  titre de victoire et clés aux joueurs présents. */
        static void land(double s) {
            if (disp != null && !disp.m_213877_()) disp.m_146870_();
            disp = null;
            // Facing is fixed to SOUTH. If placing fails, no effects, titles or keys follow.
            if (!TitanChest.place(l, at, Direction.SOUTH)) return;
            double cx = at.m_123341_() + 0.5, cz = at.m_123343_() + 0.5;
            l.m_8767_(ParticleTypes.f_123813_, cx, at.m_123342_() + 0.3, cz, 3, 0.8, 0.1, 0.8, 0.0);
            l.m_8767_(ParticleTypes.f_123789_, cx, at.m_123342_() + 0.5, cz, 120, 1.5, 0.3, 1.5, 0.3);
            l.m_8767_(TURQUOISE, cx, at.m_123342_() + 0.3, cz, 60, 2.0, 0.1, 2.0, 0.0);
            l.m_5594_(null, at, SoundEvents.f_11736_, SoundSource.BLOCKS, 4.0F, 0.6F);
            l.m_5594_(null, at, SoundEvents.f_276532_, SoundSource.BLOCKS, 4.0F, 0.5F);
            l.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.BLOCKS, 1.5F, 0.5F); // l'impact
            List<ServerPlayer> present = new ArrayList<>(RiftManager.rewardPlayers(l));
            // When there are no reward players, every non-spectator player in the level gets the
            // title and a key.
            if (present.isEmpty()) for (ServerPlayer p : l.m_6907_()) if (!p.m_5833_()) present.add(p);
            for (ServerPlayer p : present) {
                ShakePacket.send(p, 20, 0.6f);    // secousse d'impact
                // Fade-in 10, stay 70, fade-out 20 ticks.
                p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
                p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                        Component.m_237113_(WSLang.t("titan_chest.victory_title"))
                                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
                p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                        Component.m_237113_(WSLang.t("titan_chest.victory_sub"))
                                .m_130940_(ChatFormatting.AQUA)));
            }
            // Keys come after place, which resets keysOut.
            TitanChest.giveKeys(present);
        }
    }
}
