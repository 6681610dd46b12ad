package com.torlavel.horde.conquest;

import com.torlavel.horde.difficulty.Difficulty;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * No Nightmare, durante a travessia, a comida não regenera vida: curas vindas
 * de {@link FoodData} são canceladas; as demais passam.
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestNightmare {
    private ConquestNightmare() {}

    /**
     * Default instance: frames expose class names only.
     */
    private static final StackWalker WALKER = StackWalker.getInstance();

    @SubscribeEvent
    public static void onHeal(LivingHealEvent e) {
        if (e.getEntity() instanceof ServerPlayer p
                && ConquestManager.phase() == ConquestManager.Phase.RUN
                && ConquestManager.difficulty == Difficulty.NIGHTMARE
                && ConquestManager.inDim(p)) {
            // o evento não diz a origem da cura: procura FoodData na pilha de chamadas
            boolean fromFood = WALKER.walk(s -> s.limit(24L)
                    .anyMatch(f -> f.getClassName().equals(FoodData.class.getName())));
            if (fromFood) {
                e.setCanceled(true);
            }
        }
    }
}
