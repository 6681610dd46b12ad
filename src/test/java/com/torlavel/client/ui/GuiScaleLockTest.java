/*
 * Checks that opening a screen of this mod forces a window scale of 2, and that a screen from
 * another mod (othermod.OtherScreen) gets back the scale the player chose. After a mod screen is
 * closed, the player's scale returns only at the end of the next tick. The player's scale option
 * is set to 1 first, and the finally block sets it back to 0 and reapplies it, so later tests see
 * the default.
 */
package com.torlavel.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlavel.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import othermod.OtherScreen;

class GuiScaleLockTest {

    static class ModScreen extends Screen {
        ModScreen() {
            super(Component.m_237113_("torlavel"));
        }
    }

    @Test
    void modScreensDrawAtNormalScaleAndThePlayersScaleComesBack() {
        TestHost.host();
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(1);
        mc.m_5741_();
        assertEquals(1.0, mc.m_91268_().m_85449_());
        try {
            mc.m_91152_(new ModScreen());
            assertEquals(2.0, mc.m_91268_().m_85449_());
            mc.m_91152_(new OtherScreen());
            assertEquals(1.0, mc.m_91268_().m_85449_(), "another screen gets the player's scale back");

            mc.m_91152_(new ModScreen());
            mc.m_91152_(null);
            assertEquals(2.0, mc.m_91268_().m_85449_());
            TestHost.run("tick 1");
            assertEquals(1.0, mc.m_91268_().m_85449_(), "closing restores it at the end of the tick");
        } finally {
            mc.m_91152_(null);
            mc.f_91066_.m_231928_().m_231514_(0);
            mc.m_5741_();
        }
    }
}
