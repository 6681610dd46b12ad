/*
 * Turns a use of this item into one random relic drawn from every relic family except RIFT. The
 * use method draws the relic, consumes one cache unless the player's ability flag is set, and
 * places the reward. On a ServerLevel it then hands a copy to openFx, which stages a timed show
 * through ShowFx callbacks: a floating sealed box shakes, bursts, and releases the relic, which
 * hovers, spins and slides toward the player. On any other level the chat message is sent at once
 * instead of at the burst.
 */
package com.torlavel.item;

import com.torlavel.fx.ShowFx;
import com.torlavel.i18n.WSLang;
import com.torlavel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reliquaire scellé — ouvert à la <b>main</b> : dispense une
 * <b>reliquique aléatoire</b> (toutes familles, hors Faille) avec une petite
 * cérémonie — coffre FLOTTANT posé devant le joueur (il frémit avant
 * d'exploser), puis la <b>reliquique jaillit en vue item-view</b> (la même que
 * l'inventaire), slane au-dessus, et glisse vers le joueur.
 *
 * <p>Consomme un exemplaire par utilisation (sauf en créatif).
 */
public class RelicCacheItem extends Item {

    public RelicCacheItem(Properties props) {
        // The constructor adjusts the given properties with 16 and Rarity.EPIC before passing them
        // to Item.
        super(props.m_41487_(16).m_41497_(Rarity.EPIC));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When f_46443_ is set, the stack comes back unchanged, so no relic is rolled and nothing
        // is consumed on that side.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);

        // The pool is each family's item list joined together, so an item listed by two families
        // is twice as likely to be drawn.
        List<Item> pool = new ArrayList<>();
        for (RelicSets.Family f : RelicSets.Family.values()) {
            if (f == RelicSets.Family.RIFT) continue; // jamais via ce coffre
            pool.addAll(f.items());
        }
        // With an empty pool the stack is returned untouched and nothing is consumed.
        if (pool.isEmpty()) return InteractionResultHolder.m_19100_(stack);
        // The index is drawn from the level's random source with pool.size() as the bound, so
        // every pool entry has an equal chance.
        ItemStack relic = new ItemStack(pool.get(level.f_46441_.m_188503_(pool.size())));
        String relicName = relic.m_41786_().getString();

        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // If the cache just used was the last one, the relic goes back as the held result and
        // takes the emptied hand slot, so it is not added to the inventory.
        boolean wasLast = stack.m_41619_();
        // The display copy is made before insertion, so the show keeps the original stack even if
        // the inventory insert changes relic.
        ItemStack shown = relic.m_41777_();
        if (!wasLast && !player.m_150109_().m_36054_(relic)) player.m_36176_(relic, false);

        if (level instanceof ServerLevel sl) {
            openFx(sl, player, shown, relicName);
        } else {
            player.m_213846_(Component.m_237113_(WSLang.t("relic_cache.opened", relicName)));
        }
        return InteractionResultHolder.m_19096_(wasLast ? relic : stack);
    }

    private static void openFx(ServerLevel sl, Player p, ItemStack relic, String relicName) {
        // Devant le joueur, à hauteur du torse.
        Vec3 look = p.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, such as (0,0,0) for a
        // look of (0,-1,0), so the direction falls back to +Z instead of normalizing a zero
        // vector.
        horiz = horiz.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        // The anchor sits 1.4 blocks ahead of the eyes along the flattened look direction and 0.35
        // lower.
        Vec3 a = p.m_146892_().m_82549_(horiz.m_82490_(1.4)).m_82520_(0, -0.35, 0);

        ItemStack scelle = new ItemStack(ModItems.RELIQUAIRE_SCELLE.get());
        // Turns the player's yaw into a Y rotation that faces the display toward them, for example
        // yaw 90 gives 90 degrees, about 1.571 rad.
        float groundYaw = (float) Math.toRadians(180.0F - p.m_146908_());
        Quaternionf base = new Quaternionf().rotateY(groundYaw);

        // Le coffre poppe puis FRÉMIT avant d'exploser (tangage qui monte vite).
        Display.ItemDisplay box = ShowFx.item(sl, a.f_82479_, a.f_82480_, a.f_82481_, scelle, 0.7F, 24);
        ShowFx.animate(box, ShowFx.itemPose(new Vector3f(), base, 0.7F), 0);
        BlockPos sp = BlockPos.m_274446_(a);
        float[] jolts = {0.22F, -0.22F, 0.30F, -0.30F, 0.40F, -0.40F}; // rad
        // The six jolts run at ticks 1, 3, 5, 7, 9 and 11, each lasting 2 ticks, alternating roll
        // direction with growing amplitude, lifting 0.02 per step and raising the sound pitch from
        // 0.8 to 1.4, so the last one ends just as the burst at 13 starts.
        for (int i = 0; i < jolts.length; i++) {
            final int idx = i;
            ShowFx.later(1 + i * 2, () -> {
                ShowFx.animate(box, ShowFx.itemPose(new Vector3f(0, 0.02F * idx, 0),
                        new Quaternionf(base).rotateZ(jolts[idx]), 0.7F), 2);
                sl.m_5594_(null, sp, SoundEvents.f_144245_, SoundSource.PLAYERS, 0.8F, 0.8F + idx * 0.12F);
            });
        }

        // Poussière à la couleur de rareté de la reliquique ; BOUM au tick 13.
        Integer rc = relic.m_41791_().f_43022_.m_126665_();
        // Without a rarity colour the fallback 0xC86BFF is unpacked byte by byte into roughly
        // (0.78, 0.42, 1.0) for the dust.
        int rgbr = rc != null ? rc : 0xC86BFF;
        DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(((rgbr >> 16) & 0xFF) / 255f, ((rgbr >> 8) & 0xFF) / 255f, (rgbr & 0xFF) / 255f), 1.1F);
        // The chat message is sent here, so on a server it appears with the burst rather than when
        // the item is used.
        ShowFx.later(13, () -> {
            ShowFx.animate(box, ShowFx.itemPose(new Vector3f(0, 1.3F, 0),
                    new Quaternionf(base).rotateX(2.6F), 0.15F), 8); // vole en basculant
            sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, scelle),
                    a.f_82479_, a.f_82480_, a.f_82481_, 24, 0.15, 0.15, 0.15, 0.12);
            sl.m_8767_(ParticleTypes.f_123810_, a.f_82479_, a.f_82480_, a.f_82481_, 14, 0.1, 0.1, 0.1, 0.08);
            sl.m_5594_(null, sp, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 1.1F);
            sl.m_5594_(null, sp, SoundEvents.f_144050_, SoundSource.PLAYERS, 1.0F, 0.8F);
            sl.m_5594_(null, sp, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);

            p.m_213846_(Component.m_237113_(WSLang.t("relic_cache.opened", relicName)));

            // LA RELIQUIQUE : jaillit en vue item-view pleine échelle, slane au-dessus
            // puis vole vers le joueur.
            final float slate = 0.8F;
            // The relic display starts at scale 0.01, so it appears to grow to 0.8 while rising
            // 0.25 over 6 ticks.
            Display.ItemDisplay gem = ShowFx.item(sl, a.f_82479_, a.f_82480_, a.f_82481_, relic, 0.01F, 48);
            ShowFx.animate(gem, ShowFx.itemPose(new Vector3f(), base, 0.01F), 0);
            ShowFx.later(1, () -> ShowFx.animate(gem,
                    ShowFx.itemPose(new Vector3f(0, 0.25F, 0), base, slate), 6));

            // Each of the eight steps turns the relic a further third of a turn, 2.0943952 rad,
            // and bobs it by 0.06 times sin(step*0.9). It also places six dust points 60 degrees
            // apart on a 0.45 ring, with the ring offset by step radians so it shifts each time.
            for (int t = 0; t < 8; t++) {                 // lente rotation sur slane
                final int step = t;
                ShowFx.later(8 + t * 4, () -> {
                    float yaw = groundYaw + 2.0943952F * (step + 1);
                    ShowFx.animate(gem, ShowFx.itemPose(
                            new Vector3f(0, 0.25F + 0.06F * (float) Math.sin(step * 0.9), 0),
                            new Quaternionf().rotateY(yaw), slate), 4);
                    for (int k = 0; k < 6; k++) {         // anneau de dust autour
                        double ang = Math.PI * 2.0 * k / 6.0 + step;
                        sl.m_8767_(dust, a.f_82479_ + Math.cos(ang) * 0.45, a.f_82480_ + 0.25,
                                a.f_82481_ + Math.sin(ang) * 0.45, 1, 0, 0.05, 0, 0);
                    }
                });
            }
            // The last spin step at delay 36 animates for 4 ticks, so the slide starts at 41 once
            // it is done. Skipped when m_213877_ reports true for the player.
            ShowFx.later(41, () -> {                      // glisse dans la poitrine
                if (p.m_213877_()) return;
                // The offset from the anchor to one block above the player's feet is read at this
                // moment, so the relic heads toward where the player now stands.
                Vector3f toChest = new Vector3f(
                        (float) (p.m_20185_() - a.f_82479_), (float) (p.m_20186_() + 1.0 - a.f_82480_),
                        (float) (p.m_20189_() - a.f_82481_));
                ShowFx.animate(gem, ShowFx.itemPose(toChest, new Quaternionf().rotateY(groundYaw), 0.1F), 6);
                sl.m_5594_(null, p.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6F, 1.2F);
            });
        });
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_(WSLang.t("relic_cache.tip")).m_130940_(ChatFormatting.GRAY));
    }
}
