package com.torlavel.horde;

import com.torlavel.TestHost;
import com.torlavel.horde.spawn.MobRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

/** Console steps of the horde tests: an altar placed on a stone floor, bound and launched; a wave killed. */
public final class HordeSteps {
    private HordeSteps() {}

    /** Places an altar at x 64 z, binds it to the bundled horde, clicks these confirm-screen buttons, then Launch. */
    public static void start(int x, int z, int... buttons) {
        var level = TestHost.host().server.m_129783_();
        for (int i = -20; i <= 20; i++)
            for (int k = -20; k <= 20; k++) level.m_7731_(new BlockPos(x + i, 63, z + k), Blocks.f_50069_.m_49966_(), 3);
        TestHost.run("place torlavel:altar_runic " + x + " 64 " + z);
        TestHost.run("useblock " + x + " 64 " + z);
        TestHost.run("click 0");
        for (int b : buttons) TestHost.run("click " + b);
        TestHost.run("click 10");
    }

    /** Kills, as the player, every unit of the horde. */
    public static void killAll() {
        for (var unit : MobRegistry.entries()) TestHost.run("kill " + unit.getKey());
    }
}
