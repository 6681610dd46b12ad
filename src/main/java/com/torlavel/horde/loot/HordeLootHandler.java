package com.torlavel.horde.loot;

import com.torlavel.horde.model.HordeEntity;
import com.torlavel.horde.model.LootEntry;
import com.torlavel.horde.spawn.MobRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Butin des hordes : à leur mort, les unités lâchent la table de butin de leur fiche
 * ({@link HordeEntity#lootTable}) et les boss celle enregistrée par {@link #registerBossLoot}.
 * Chances en % (0–100), quantités tirées entre {@code minQty} et {@code maxQty}.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class HordeLootHandler {
    private HordeLootHandler() {}

    /** Boss vivants → leur butin. */
    private static final Map<UUID, List<LootEntry>> BOSS_LOOT = new ConcurrentHashMap<>();

    /** Le butin que ce boss lâchera à sa mort. */
    public static void registerBossLoot(LivingEntity boss, List<LootEntry> loot) {
        if (boss == null || loot == null || loot.isEmpty()) return;
        BOSS_LOOT.put(boss.m_20148_(), new ArrayList<>(loot));
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        LivingEntity le = e.getEntity();
        if (le.m_9236_().f_46443_) return;
        List<LootEntry> loot = BOSS_LOOT.remove(le.m_20148_());
        if (loot == null) {
            HordeEntity t = MobRegistry.get(le.m_20148_());
            loot = t == null ? null : t.lootTable;
        }
        if (loot == null || loot.isEmpty()) return;
        RandomSource rng = le.m_217043_();
        for (LootEntry en : loot) {
            if (en == null || en.item == null) continue;
            // nextInt(100) gives 0..99: a chance of 100 always drops, 0 never.
            if (rng.m_188503_(100) >= en.chance) continue;
            int lo = Math.max(1, en.minQty), hi = Math.max(lo, en.maxQty);
            int n = lo == hi ? lo : lo + rng.m_188503_(hi - lo + 1);
            ItemStack st = LootItems.resolve(en.item, n);
            if (st.m_41619_()) continue;
            e.getDrops().add(new ItemEntity(le.m_9236_(), le.m_20185_(), le.m_20186_() + 0.3, le.m_20189_(), st));
        }
    }
}
