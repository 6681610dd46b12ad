package com.torlavel.shrine;

import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModBlockEntities;
import com.torlavel.registry.ModEntities;
import com.torlavel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * État d'un Sanctuaire séraphin : sa foi (de -max à +max, dont découle le stade 0 pur … 4
 * corrompu), ses réserves de grâce (stades 0-1) et de souillure (stades 3-4) qui se remplissent
 * au fil du temps, et la corruption qui fait surgir des monstres aux stades 3-4. Sauvé en NBT ;
 * la foi est envoyée aux clients pour le rendu du stade.
 */
public class SeraphShrineBlockEntity extends BlockEntity {

    /** Étiquette des monstres nés de la corruption (comptés pour le plafond de vivants). */
    public static final String CORRUPTION_TAG = "torlavel_shrine_corruption";

    private int faith;
    private int lastDelta;
    private int grace, taint;
    /** Ticks accumulés vers la prochaine unité de réserve. */
    private int progress;
    /** Ticks accumulés vers la prochaine poussée de corruption. */
    private int corruptTimer;
    /** Faux tant qu'un Sanctuaire neuf n'a pas reçu sa foi de départ. */
    private boolean init;

    /** Les 14 valeurs du menu, dans l'ordre des accesseurs de {@link SeraphShrineMenu}. */
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int i) {
            int stage = getStage();
            return switch (i) {
                case 0 -> faith;
                case 1 -> lastDelta;
                case 2 -> stage;
                case 3 -> ShrineConfig.maxFaith();
                case 4 -> ShrineConfig.pure();
                case 5 -> ShrineConfig.calm();
                case 6 -> ShrineConfig.soiled();
                case 7 -> ShrineConfig.corrupted();
                case 8 -> grace;
                case 9 -> taint;
                case 10 -> progress / 20;
                case 11 -> ShrineConfig.intervalTicks(stage) / 20;
                case 12 -> ShrineConfig.stockCap();
                case 13 -> ShrineConfig.fusionCost();
                default -> 0;
            };
        }

        /** The server owns these values; writes from the menu are ignored. */
        @Override
        public void m_8050_(int i, int v) {}

        @Override
        public int m_6499_() { return 14; }
    };

    public SeraphShrineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SERAPH_SHRINE.get(), pos, state);
    }

    public ContainerData menuData() { return data; }

    public int getFaith() { return faith; }

    /** Stade 0 (pur) à 4 (corrompu), selon la foi. */
    public int getStage() { return ShrineConfig.stageOf(faith); }

    // ───────────────────────── registre ─────────────────────────

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) ShrineRegistry.add(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        ShrineRegistry.remove(this);
    }

    // ───────────────────────── foi ─────────────────────────

    /** Ajoute {@code delta} à la foi, bornée à ±max ; un changement de stade est montré et envoyé aux clients. */
    public void addFaith(int delta) {
        if (delta == 0) return;
        int max = ShrineConfig.maxFaith();
        int before = getStage();
        faith = Math.max(-max, Math.min(max, faith + delta));
        lastDelta = delta;
        int after = getStage();
        if (after != before) {
            // Production restarts from zero in the new stage.
            progress = 0;
            sync();
            if (f_58857_ != null) f_58857_.m_5594_(null, f_58858_, after < before
                    ? SoundEvents.f_144243_ : SoundEvents.f_12563_, SoundSource.BLOCKS, 1.0F, 0.8F);
        }
        m_6596_();
    }

    /** Effet d'une offrande : lumière pour la grâce, fumée pour la souillure. */
    public void offerFeedback(boolean pure) {
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        double x = f_58858_.m_123341_() + 0.5, y = f_58858_.m_123342_() + 1.5, z = f_58858_.m_123343_() + 0.5;
        if (pure) {
            sl.m_8767_(ParticleTypes.f_123748_, x, y, z, 16, 0.5, 0.6, 0.5, 0.05);
            sl.m_5594_(null, f_58858_, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.2F);
        } else {
            sl.m_8767_(ParticleTypes.f_123746_, x, y, z, 16, 0.5, 0.6, 0.5, 0.02);
            sl.m_5594_(null, f_58858_, SoundEvents.f_12563_, SoundSource.BLOCKS, 0.4F, 1.4F);
        }
    }

    // ───────────────────────── réserves ─────────────────────────

    /** La grâce se remplit aux stades 0-1, la souillure aux stades 3-4 ; rien au stade 2. */
    private static boolean producing(int stage) { return stage <= 1 || stage >= 3; }

    /** Avance la production de {@code ticks} (bonus des morts de la horde). */
    public void advance(int ticks) {
        int stage = getStage();
        if (ticks <= 0 || !producing(stage) || ShrineConfig.intervalTicks(stage) <= 0) return;
        progress += ticks;
        produce(stage);
        m_6596_();
    }

    private void produce(int stage) {
        int iv = ShrineConfig.intervalTicks(stage);
        if (iv <= 0) return;
        int cap = ShrineConfig.stockCap();
        while (progress >= iv) {
            int stock = stage <= 1 ? grace : taint;
            // A full reserve holds its progress at one interval until harvested.
            if (stock >= cap) { progress = iv; return; }
            progress -= iv;
            if (stage <= 1) grace++;
            else taint++;
        }
    }

    /** Récolte : les deux réserves vont au joueur en éclats. */
    public void harvest(ServerPlayer sp) {
        if (grace + taint <= 0) {
            sp.m_5661_(Component.m_237113_(WSLang.t("shrine.harvest_empty")), true);
            return;
        }
        give(sp, ModItems.GRACE_SHARD.get(), grace);
        give(sp, ModItems.TAINT_SHARD.get(), taint);
        sp.m_5661_(Component.m_237113_(WSLang.t("shrine.harvest_done", grace, taint)), true);
        grace = 0;
        taint = 0;
        m_6596_();
        sp.m_9236_().m_5594_(null, f_58858_, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private static void give(ServerPlayer sp, Item item, int n) {
        // Given in stacks of at most 64.
        while (n > 0) {
            int k = Math.min(64, n);
            ItemHandlerHelper.giveItemToPlayer(sp, new ItemStack(item, k));
            n -= k;
        }
    }

    // ───────────────────────── tick serveur ─────────────────────────

    public static void serverTick(Level level, BlockPos pos, BlockState state, SeraphShrineBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        if (!be.init) {
            // Un Sanctuaire neuf (posé ou généré) part au milieu d'un stade tiré au hasard.
            be.init = true;
            be.faith = ShrineConfig.defaultFaithOf(sl.f_46441_.m_188503_(5));
            be.sync();
            be.m_6596_();
        }
        int stage = be.getStage();
        if (producing(stage) && ShrineConfig.intervalTicks(stage) > 0) {
            be.progress++;
            be.produce(stage);
            // Saved once a second rather than every tick.
            if (sl.m_46467_() % 20 == 0) be.m_6596_();
        }
        be.corruption(sl, stage);
    }

    /** Aux stades 3-4, à chaque intervalle, des monstres surgissent autour si un joueur est proche. */
    private void corruption(ServerLevel sl, int stage) {
        int iv = ShrineConfig.corruptionInterval(stage);
        if (iv <= 0) { corruptTimer = 0; return; }
        if (++corruptTimer < iv) return;
        corruptTimer = 0;
        int range = ShrineConfig.corruptionPlayerRange();
        ServerPlayer target = null;
        double best = (double) range * range;
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_5833_() || p.m_7500_()) continue;
            double d = p.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_(), f_58858_.m_123343_() + 0.5);
            if (d <= best) { best = d; target = p; }
        }
        if (target == null) return;
        int alive = sl.m_6443_(Mob.class, new AABB(f_58858_).m_82400_(range),
                m -> m.m_6084_() && m.m_19880_().contains(CORRUPTION_TAG)).size();
        int room = ShrineConfig.corruptionMaxAlive() - alive;
        if (room <= 0) return;
        int min = ShrineConfig.corruptionMin(stage), max = ShrineConfig.corruptionMax(stage);
        int n = Math.min(room, min + sl.f_46441_.m_188503_(max - min + 1));
        boolean brute = sl.f_46441_.m_188500_() < ShrineConfig.bruteChance(stage);
        int rMin = ShrineConfig.corruptionRadiusMin(), rMax = ShrineConfig.corruptionRadiusMax();
        for (int i = 0; i < n; i++) {
            // The brute, if rolled, is the first of the group.
            EntityType<? extends Mob> type = brute && i == 0 ? ModEntities.STONE_BRUTE.get() : ModEntities.ROOTLING.get();
            Mob mob = type.m_20615_(sl);
            if (mob == null) continue;
            double a = sl.f_46441_.m_188500_() * Math.PI * 2;
            double r = rMin + sl.f_46441_.m_188500_() * (rMax - rMin);
            int x = f_58858_.m_123341_() + (int) Math.round(Math.cos(a) * r);
            int z = f_58858_.m_123343_() + (int) Math.round(Math.sin(a) * r);
            int y = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            mob.m_7678_(x + 0.5, y, z + 0.5, sl.f_46441_.m_188501_() * 360f, 0);
            mob.m_6518_(sl, sl.m_6436_(at), MobSpawnType.EVENT, null, null);
            mob.m_20049_(CORRUPTION_TAG);
            mob.m_6710_(target);
            sl.m_7967_(mob);
            sl.m_8767_(ParticleTypes.f_123746_, x + 0.5, y + 0.5, z + 0.5, 10, 0.3, 0.5, 0.3, 0.02);
        }
        target.m_5661_(Component.m_237113_(WSLang.t("shrine.corruption")), true);
    }

    // ───────────────────────── sauvegarde et synchro ─────────────────────────

    private void sync() {
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Faith", faith);
        tag.m_128405_("LastDelta", lastDelta);
        tag.m_128405_("Grace", grace);
        tag.m_128405_("Taint", taint);
        tag.m_128405_("Progress", progress);
        tag.m_128405_("CorruptTimer", corruptTimer);
        tag.m_128379_("Init", init);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        faith = tag.m_128451_("Faith");
        lastDelta = tag.m_128451_("LastDelta");
        grace = tag.m_128451_("Grace");
        taint = tag.m_128451_("Taint");
        progress = tag.m_128451_("Progress");
        corruptTimer = tag.m_128451_("CorruptTimer");
        init = tag.m_128471_("Init");
    }

    /** Les clients reçoivent la même chose que la sauvegarde (la foi fixe le stade dessiné). */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
