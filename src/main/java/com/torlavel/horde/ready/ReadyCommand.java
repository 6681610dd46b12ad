package com.torlavel.horde.ready;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.torlavel.i18n.WSLang;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/** Sous-commande {@code ready} (lien cliquable de {@link ReadyManager#begin}) : bascule « prêt ». */
public final class ReadyCommand {

    private ReadyCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("ready")
                .executes(ctx -> {
                    ServerPlayer p;
                    try { p = ctx.getSource().m_81375_(); } catch (Exception e) { return 0; }
                    if (p.m_20194_() == null) return 0;
                    if (!ReadyManager.toggle(p, p.m_20194_().m_129921_())) {
                        p.m_5661_(WSLang.c("ready.none"), true);
                        return 0;
                    }
                    return 1;
                });
    }
}
