package com.torlavel.horde.conquest;

import com.torlavel.i18n.WSLang;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Objets de la Conquête dont le {@link Kind} choisit l'usage :
 * <ul>
 *   <li>SEAL ({@code conquest_seal}) : la monnaie des marchands, sans usage direct ;</li>
 *   <li>ANKH ({@code conquest_ankh}) : utilisé sur une stèle, relève son propriétaire tombé ;</li>
 *   <li>VIAL ({@code conquest_vial}) : +1 vie, à soi (clic droit) ou à un coéquipier (clic sur lui) ;</li>
 *   <li>RALLY ({@code conquest_rally_banner}) : plante l'étendard de ralliement sur le dessus d'un bloc ;</li>
 *   <li>BREACH ({@code conquest_breach_charge}) : charge posée contre un mur fêlé ;</li>
 *   <li>KEY ({@code conquest_guardian_key}) : ouvre le coffre du Gardien (géré au clic du coffre).</li>
 * </ul>
 * Chaque usage réussi consomme un exemplaire, sauf en créatif.
 */
public class ConquestItem extends Item {

    public enum Kind { SEAL, ANKH, VIAL, RALLY, BREACH, KEY }

    public final Kind kind;

    public ConquestItem(Kind kind) {
        super(new Item.Properties()
                .m_41487_(kind == Kind.SEAL ? 64 : 16)
                .m_41497_(kind == Kind.SEAL ? Rarity.COMMON
                        : kind == Kind.KEY || kind == Kind.ANKH ? Rarity.RARE : Rarity.UNCOMMON));
        this.kind = kind;
    }

    private static void consume(Player p, ItemStack st) {
        if (!p.m_150110_().f_35937_) st.m_41774_(1);
    }

    /** Usage sur un bloc : ankh (stèle), étendard (dessus d'un bloc), charge de brèche (mur fêlé). */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        if (kind != Kind.ANKH && kind != Kind.RALLY && kind != Kind.BREACH) return InteractionResult.PASS;
        Level level = ctx.m_43725_();
        // The client only reports success; every check runs on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(ctx.m_43723_() instanceof ServerPlayer sp)) return InteractionResult.PASS;
        BlockPos pos = ctx.m_8083_();
        boolean ok = switch (kind) {
            case ANKH -> {
                // A click beside the stele still finds it within 2 blocks.
                BlockPos s = ConquestLives.isStele(pos) ? pos : ConquestLives.steleNear(pos, 2);
                yield ConquestLives.ankh(sp, s != null ? s : pos);
            }
            case RALLY -> ConquestLives.rally(sp, pos, ctx.m_43719_());
            case BREACH -> ConquestRun.breach(sp, pos);
            default -> false;
        };
        if (!ok) return InteractionResult.FAIL;
        consume(sp, ctx.m_43722_());
        return InteractionResult.CONSUME;
    }

    /** Fiole : clic droit dans le vide, la vie va à soi-même. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player user, InteractionHand hand) {
        ItemStack self = user.m_21120_(hand);
        if (kind != Kind.VIAL) return InteractionResultHolder.m_19098_(self);
        if (level.f_46443_ || !(user instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(self);
        if (!ConquestLives.vial(sp, sp)) return InteractionResultHolder.m_19100_(self);
        consume(sp, self);
        return InteractionResultHolder.m_19096_(self);
    }

    /** Fiole : clic sur un coéquipier, la vie va à lui. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        if (kind != Kind.VIAL || !(target instanceof Player)) return InteractionResult.PASS;
        if (user.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(user instanceof ServerPlayer sp) || !(target instanceof ServerPlayer tp)) return InteractionResult.PASS;
        if (!ConquestLives.vial(sp, tp)) return InteractionResult.FAIL;
        consume(sp, stack);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The key and the ankh shimmer like enchanted items.
        return kind == Kind.KEY || kind == Kind.ANKH || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_(WSLang.t("conquest.item." + kind.name().toLowerCase(Locale.ROOT) + ".tip"))
                .m_130940_(ChatFormatting.GRAY));
    }
}
