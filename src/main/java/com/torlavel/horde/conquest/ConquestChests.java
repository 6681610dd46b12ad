package com.torlavel.horde.conquest;

import com.torlavel.fx.ShowFx;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Tracked loot chests in the conquest. A right-click on a tracked chest opens the clicking
 * player's PRIVATE copy instead of the block's own inventory. The copy is built on the first
 * open and kept in {@link #OWN} until the chest is tracked again or everything is cleared.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestChests {

    private ConquestChests() {
    }

    /** chest pos → contents captured when the chest was tracked. */
    private static final Map<BlockPos, List<ItemStack>> TEMPLATE = new HashMap<>();

    /** How a pooled chest was filled, so each player's copy rolls fresh loot instead of copying
        the template. Chests tracked without a roll have no entry and copy the template. */
    private record Roll(ConquestLoot.Chest kind, int n, boolean doubled) {}

    private static final Map<BlockPos, Roll> ROLL = new HashMap<>();

    /** Chest pos → (player → their private copy). Dropped when the chest is tracked again and
        on {@link #clear()}. */
    private static final Map<BlockPos, Map<UUID, SimpleContainer>> OWN = new HashMap<>();

    private static final Random RNG = new Random();

    /** Tracks a chest whose per-player copies are rolled from the given recipe. */
    public static void track(Container chest, BlockPos pos, ConquestLoot.Chest kind, int n, boolean doubled) {
        // Positions are stored immutable so a mutable BlockPos passed in cannot change a map key
        // later.
        ROLL.put(pos.m_7949_(), new Roll(kind, n, doubled));
        track(chest, pos);
    }

    public static void track(Container chest, BlockPos pos) {
        List<ItemStack> seed = new ArrayList<>();
        // Each stack is copied, so later changes to the block's inventory leave the template as it
        // was.
        for (int i = 0; i < chest.m_6643_(); i++) seed.add(chest.m_8020_(i).m_41777_());
        TEMPLATE.put(pos.m_7949_(), seed);
        // Dropping the copies makes every player roll or copy afresh on their next open.
        OWN.remove(pos.m_7949_());
    }

    public static boolean tracked(BlockPos pos) {
        return TEMPLATE.containsKey(pos);
    }

    public static void clear() {
        TEMPLATE.clear();
        ROLL.clear();
        OWN.clear();
    }

    /** Tracked chests give off particles to nearby players who haven't opened their copy yet,
        so unraided chests are easy to spot. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TEMPLATE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129921_() % 15 != 0) return; // ~0.75 s cadence
        ServerLevel level = server.m_129880_(ConquestManager.DIM);
        if (level == null) return;
        for (BlockPos pos : TEMPLATE.keySet()) {
            Map<UUID, SimpleContainer> mine = OWN.get(pos);
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_()) continue;
                // Once a player has opened their own copy, the chest stops marking itself for them.
                if (mine != null && mine.containsKey(p.m_20148_())) continue;
                // Squared distance against 20 * 20, so only players within 20 blocks of the chest
                // centre see the particles.
                if (p.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 20 * 20) continue;
                level.m_8624_(p, ParticleTypes.f_175828_,
                        true, pos.m_123341_() + .5, pos.m_123342_() + 1.0, pos.m_123343_() + .5, 2, .3, .15, .3, 0);
                // One tick in three on average also adds a second particle.
                if (RNG.nextInt(3) == 0)
                    level.m_8624_(p, ParticleTypes.f_123810_,
                            true, pos.m_123341_() + .5, pos.m_123342_() + 1.1, pos.m_123343_() + .5, 1, .2, .1, .2, .005);
            }
        }
    }

    /** LOWEST priority: runs after the other listeners and leaves alone any click they
        already cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Runs after higher-priority listeners, such as the camp chest at HIGH, so a click they
        // cancelled is left alone.
        if (event.isCanceled()) return; // another listener took the click
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_5833_()) return;

        BlockPos pos = event.getPos();
        List<ItemStack> template = TEMPLATE.get(pos);
        if (template == null) return;

        // Sneaking with an item in the main hand passes the click through.
        if (player.m_6144_() && !player.m_21205_().m_41619_()) return;
        event.setCanceled(true);
        // Report the click as handled.
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // event fires per hand

        // Keyed by the immutable position, matching the keys written by track().
        Map<UUID, SimpleContainer> mine = OWN.computeIfAbsent(pos.m_7949_(), p -> new HashMap<>());
        SimpleContainer own = mine.get(player.m_20148_());
        if (own == null) {
            // Size the box to the template in whole rows, 27 to 54 slots.
            int size = Math.min(54, Math.max(27, (template.size() + 8) / 9 * 9));
            own = new SimpleContainer(size);
            Roll roll = ROLL.get(pos);
            if (roll != null) {
                // A fresh roll per player. A doubled roll keeps the first roll's stacks, fills
                // again and puts the kept stacks back into free slots.
                ConquestLoot.fill(own, roll.n(), roll.kind(), RNG);
                if (roll.doubled()) {
                    List<ItemStack> kept = new ArrayList<>();
                    for (int i = 0; i < size; i++)
                        if (!own.m_8020_(i).m_41619_()) kept.add(own.m_8020_(i).m_41777_());
                    ConquestLoot.fill(own, roll.n(), roll.kind(), RNG);
                    // Kept stacks that find no free slot are not added.
                    for (ItemStack r : kept)
                        for (int i = 0; i < size; i++)
                            if (own.m_8020_(i).m_41619_()) { own.m_6836_(i, r); break; }
                }
            } else {
                for (int i = 0; i < template.size() && i < size; i++)
                    own.m_6836_(i, template.get(i).m_41777_()); // fixed loot (no roll recipe)
            }
            // Fat loot: one extra rolled stack in the first free slot.
            if (ConquestStandards.fatLoot(player)) {
                ConquestFortress fort = ConquestRun.fortress();
                // Without a fortress the extra stack is rolled at tier 1.
                ItemStack sack = ConquestLoot.roll(ConquestLoot.tier(fort == null ? 1 : fort.n), RNG);
                // The loop ends once the stack is placed. If no slot is free, the extra stack is
                // not given.
                for (int i = 0; i < size && !sack.m_41619_(); i++)
                    if (own.m_8020_(i).m_41619_()) { own.m_6836_(i, sack); sack = ItemStack.f_41583_; }
            }
            // Stored only after filling, so each player's loot is built once and reopening shows
            // the same box.
            mine.put(player.m_20148_(), own);
        }
        SimpleContainer box = own;
        int rows = box.m_6643_() / 9;
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> rows > 3
                        ? ChestMenu.m_39246_(id, inv, box)
                        : ChestMenu.m_39237_(id, inv, box),
                WSLang.c("conquest.chest.mine")));

        // Animate the lid with block events, then close it again 30 ticks later.
        ServerLevel level = player.m_284548_();
        // The block is captured so the delayed close can check that the same block is still there.
        BlockState worn = level.m_8055_(pos);
        level.m_7696_(pos, worn.m_60734_(), 1, 1);   // lid open
        level.m_5594_(null, pos, SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.5F, 0.95F + RNG.nextFloat() * 0.1F);
        ShowFx.later(30, () -> {
            if (!level.m_8055_(pos).m_60713_(worn.m_60734_())) return; // the block was replaced
            level.m_7696_(pos, worn.m_60734_(), 1, 0);
            level.m_5594_(null, pos, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.5F, 0.95F + RNG.nextFloat() * 0.1F);
        });
    }
}
