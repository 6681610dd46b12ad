/*
 * Builds the operator-only "vocation" command tree, whose subcommands act on the player running
 * it. The role argument is checked by role(), which reports unknown ids and makes the subcommand
 * return 0. The info subcommand prints progress lines, and xp feeds experience into Vocations. The
 * buy, ultimate and reset subcommands return a Vocations.Result, which report() turns into either
 * a success message or a localized failure message. Role and talent suggestions come from the role
 * enum and from the configured talent tree of the role typed so far.
 */
package com.torlavel.horde.kingdom.vocation;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.torlavel.horde.kingdom.KingdomRoles;
import com.torlavel.horde.renaissance.RenaissanceStore;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class VocationCommand {
    private VocationCommand() {}

    public static ArgumentBuilder<CommandSourceStack, ?> build() {
        // Permission level 2 is required for every subcommand. The xp amount must be at least 1,
        // and the talent suggestions depend on the role argument parsed before them.
        return Commands.m_82127_("vocation").requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("info")
                .executes(ctx -> info(ctx, null))
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleIds(), b))
                    .executes(ctx -> info(ctx, StringArgumentType.getString(ctx, "role")))))
            .then(Commands.m_82127_("xp")
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleIds(), b))
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(1)).executes(VocationCommand::xp))))
            .then(Commands.m_82127_("buy")
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleIds(), b))
                    .then(Commands.m_82129_("talent", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(talentIds(c), b))
                        .executes(VocationCommand::buy))))
            .then(Commands.m_82127_("ultimate")
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleIds(), b))
                    .then(Commands.m_82129_("id", StringArgumentType.word()).executes(VocationCommand::ultimate))))
            .then(Commands.m_82127_("reset")
                .then(Commands.m_82129_("role", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(roleIds(), b))
                    .executes(VocationCommand::reset)));
    }

    private static List<String> roleIds() {
        List<String> l = new ArrayList<>();
        for (KingdomRoles.Role r : KingdomRoles.Role.values()) l.add(r.id);
        return l;
    }

    /**
     * Reads the role typed so far; an unknown role or a role with no configured tree yields no
     * suggestions rather than an error.
     */
    private static List<String> talentIds(CommandContext<CommandSourceStack> ctx) {
        List<String> l = new ArrayList<>();
        KingdomRoles.Role r = KingdomRoles.Role.byId(StringArgumentType.getString(ctx, "role"));
        VocationsConfig.RoleTree t = r == null ? null : VocationsConfig.tree(r.id);
        if (t != null) for (VocationsConfig.Branch b : t.branches())
            for (VocationsConfig.Talent tl : b.talents()) l.add(tl.id());
        return l;
    }

    /**
     * Sends the unknown-role message itself, so callers only need to return 0 on null.
     */
    private static KingdomRoles.Role role(CommandContext<CommandSourceStack> ctx) {
        KingdomRoles.Role r = KingdomRoles.Role.byId(StringArgumentType.getString(ctx, "role"));
        if (r == null) ctx.getSource().m_81352_(Component.m_237113_(WSLang.t("voc.cmd.unknown_role")));
        return r;
    }

    /**
     * With a null roleId, every role gets one summary line. With an id, only matching roles are
     * shown, and each also lists its branches with points, each talent's rank against its maximum,
     * and the available ultimates. An id that matches no role prints nothing but still returns 1.
     */
    private static int info(CommandContext<CommandSourceStack> ctx, String roleId) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        for (KingdomRoles.Role r : KingdomRoles.Role.values()) {
            // The match ignores case here, unlike role(), which goes through Role.byId.
            if (roleId != null && !r.id.equalsIgnoreCase(roleId)) continue;
            ctx.getSource().m_288197_(() -> Component.m_237113_(WSLang.t("voc.cmd.line",
                r.id, Vocations.level(p, r), VocationsConfig.maxLevel(),
                Vocations.xpIntoLevel(p, r), Vocations.xpForNext(p, r),
                Vocations.pointsFree(p, r), Vocations.pointsSpent(p, r),
                Vocations.ultimate(p, r).isEmpty() ? "-" : Vocations.ultimate(p, r))), false);
            if (roleId != null) {
                VocationsConfig.RoleTree tree = VocationsConfig.tree(r.id);
                // A role without a configured tree keeps its summary line but skips the detail.
                if (tree == null) continue;
                for (VocationsConfig.Branch b : tree.branches()) {
                    StringBuilder sb = new StringBuilder(b.id()).append(" (")
                        .append(Vocations.branchPoints(p, r, b.id())).append(") : ");
                    for (VocationsConfig.Talent t : b.talents())
                        sb.append(t.id()).append(' ').append(Vocations.rank(p, r, t.id()))
                          .append('/').append(t.ranks()).append("  ");
                    ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                }
                StringBuilder u = new StringBuilder(WSLang.t("voc.cmd.ultimates")).append(' ');
                for (VocationsConfig.Ultimate x : tree.ultimates()) u.append(x.id()).append("  ");
                ctx.getSource().m_288197_(() -> Component.m_237113_(u.toString()), false);
            }
        }
        return 1;
    }

    private static int xp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        KingdomRoles.Role r = role(ctx); if (r == null) return 0;
        ServerPlayer p = ctx.getSource().m_81375_();
        int n = IntegerArgumentType.getInteger(ctx, "n");
        // The summary reports the new level and the value Vocations.addXp returns, which may
        // differ from the requested n.
        int gained = Vocations.addXp(p, r, n);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            WSLang.t("voc.cmd.xp", n, r.id, Vocations.level(p, r), gained)), false);
        return 1;
    }

    private static int buy(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        KingdomRoles.Role r = role(ctx); if (r == null) return 0;
        ServerPlayer p = ctx.getSource().m_81375_();
        return report(ctx, Vocations.buyTalent(p, r, StringArgumentType.getString(ctx, "talent")));
    }

    private static int ultimate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        KingdomRoles.Role r = role(ctx); if (r == null) return 0;
        ServerPlayer p = ctx.getSource().m_81375_();
        return report(ctx, Vocations.chooseUltimate(p, r, StringArgumentType.getString(ctx, "id")));
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        KingdomRoles.Role r = role(ctx); if (r == null) return 0;
        ServerPlayer p = ctx.getSource().m_81375_();
        return report(ctx, Vocations.reset(p, r));
    }

    /**
     * Every outcome other than OK becomes a failure message and a result of 0. The message key is
     * "voc.res." followed by the result's constant name in lower case with a root locale, so each
     * Result constant needs a matching translation.
     */
    private static int report(CommandContext<CommandSourceStack> ctx, Vocations.Result res)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        if (res == Vocations.Result.OK) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                WSLang.t("voc.cmd.ok", RenaissanceStore.getPoints(p))), false);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_(
            WSLang.t("voc.res." + res.name().toLowerCase(java.util.Locale.ROOT))));
        return 0;
    }
}
