/*
 * Draws alignment overlays on item slots through one decorator that is registered for every item.
 * render returns early unless the stack has an alignment and at least one upgrade. It then picks
 * one of three textures by upgrade count and adds more layers at two and three upgrades, all timed
 * by the wall clock. mode() reads the client option once and caches it: "off" turns everything
 * off, and "light" keeps only the base texture.
 */
package com.torlavel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.shrine.ShrineGear;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/** 装备槽位特效：按阵营与升华数（最多 3）在物品槽上叠加贴图。
 *  · 神装：亮度呼吸贴图；② 起加呼吸边框；③ 起加周期扫光
 *  · 怨装：透明度闪烁贴图；② 起加呼吸边框；③ 起加紫色偏移残影 */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShrineSlotFx {
    private ShrineSlotFx() {}

    private static final ResourceLocation[] CONSECRATED = frames("consecrated");
    private static final ResourceLocation[] PROFANED = frames("profaned");
    private static volatile String mode = null; // client_options.json 的 slotFx：off|light，其余按 full
    private static final int RING = 2;          // 边框厚度

    @SubscribeEvent
    public static void register(RegisterItemDecorationsEvent e) {
        // The same decorator is attached to every registered item, and render does the filtering
        // itself.
        IItemDecorator deco = ShrineSlotFx::render;
        for (Item item : ForgeRegistries.ITEMS) e.register(item, deco);
    }

    /** 沿 16x16 槽位外缘画一圈 RING 宽的边框。 */
    private static void ring(GuiGraphics g, int x, int y, int argb) {
        g.m_280509_(x, y, x + 16, y + RING, argb);                       // 上
        g.m_280509_(x, y + 16 - RING, x + 16, y + 16, argb);             // 下
        g.m_280509_(x, y + RING, x + RING, y + 16 - RING, argb);         // 左
        g.m_280509_(x + 16 - RING, y + RING, x + 16, y + 16 - RING, argb);// 右
    }

    private static String mode() {
        String m = mode;
        if (m != null) return m;
        m = "full"; // 默认全开
        // The file is read only while mode is unset. A missing file, bad JSON or a missing key all
        // leave "full", and once the result is cached, later edits to the file are not read.
        Path f = FMLPaths.CONFIGDIR.get().resolve("torlavel").resolve("client_options.json");
        try {
            if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                if (o.has("slotFx")) m = o.get("slotFx").getAsString().toLowerCase();
            }
        } catch (Exception ignored) {} // 读取失败时沿用默认
        mode = m;
        return m;
    }

    private static boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
        if (!stack.m_41782_()) return false;
        String align = ShrineGear.alignOf(stack);
        if (align == null) return false; // 未镀阵营不画
        // The count is capped at 3 so that n - 1 indexes the three-frame texture arrays.
        int n = Math.min(3, ShrineGear.upgradesOf(stack).size());
        if (n <= 0 || mode().equals("off")) return false;

        boolean cons = "consecrated".equals(align);
        // light is also on whenever f_91080_ is null, which drops the border, the ghost and the
        // sweep.
        boolean light = mode().equals("light") || Minecraft.m_91087_().f_91080_ == null;
        // t is in seconds, wraps every 100 s, and is shared by every pulse below.
        double t = (System.currentTimeMillis() % 100000) / 1000.0;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 200); // 抬到物品上方
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // ① 升华 ≥2：呼吸边框
        if (n >= 2 && !light) {
            // Alpha swings between 0.12 and 0.28, about 31 to 71 out of 255.
            float a = (float) (0.20 + 0.08 * Math.sin(t * (cons ? 2.2 : 3.0)));
            int col = cons ? 0xFFE08A : 0xB54BFF; // 金 / 紫
            ring(g, x, y, (Math.round(a * 255f) << 24) | col);
        }
        // ② 怨装 ③：周期性的紫色偏移残影（故障闪烁）
        if (!cons && n >= 3 && !light && ((long) (t * 12) % 12) < 3) {
            int dx = ((long) (t * 24) % 2 == 0) ? 1 : -1;
            int dy = ((long) (t * 17) % 2 == 0) ? 1 : 0;
            g.m_280246_(0.75f, 0.35f, 1.0f, 0.32f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, -50);
            g.m_280480_(stack, x + dx, y + dy);
            g.m_280168_().m_85849_();
            g.m_280246_(1f, 1f, 1f, 1f);
        }
        if (cons) {
            // bright ranges from 0.85 to 1.1, and after the clamp to 1 it dims the texture only
            // while it is below 1.
            float bright = (float) (0.975 + 0.125 * Math.sin(t * 3.0)); // 神装：轻微亮度呼吸
            float alpha = 1.0f;
            g.m_280246_(Math.min(1f, bright), Math.min(1f, bright), Math.min(1f, bright), alpha);
            // The 32×32 texture is drawn scaled into the 16×16 slot.
            g.m_280411_(CONSECRATED[n - 1], x, y, 16, 16, 0, 0, 32, 32, 32, 32);
        } else {
            // Alpha pulses between 0.6 and 1.0.
            g.m_280246_(1f, 1f, 1f, (float) (0.80 + 0.20 * Math.sin(t * 4.0)));
            g.m_280411_(PROFANED[n - 1], x, y, 16, 16, 0, 0, 32, 32, 32, 32);
        }
        g.m_280246_(1f, 1f, 1f, 1f);

        // ③ 神装 ③ 扫光：每 2.5s 中有 0.7s，一道 3px 宽的斜向亮线从左上扫到右下，只画在边框带上。
        if (cons && n >= 3 && !light) {
            double phase = t % 2.5;
            if (phase < 0.7) {
                double u = phase / 0.7; // 0→1
                // head runs from -9 to 25, so the 3-px line starts left of the slot and ends past
                // it. At u 0.5, head is 8: row 0 gets columns 8–10 and row 5 gets columns 3–5.
                double head = u * 34.0 - 9.0; // 亮线在第 0 行的起点列
                for (int row = 0; row < 16; row++) {
                    int x0 = (int) Math.round(head - row), x1 = x0 + 3;
                    x0 = Math.max(0, x0); x1 = Math.min(16, x1);
                    if (x1 <= x0) continue;
                    // The limits 2 and 14 match RING, so the sweep lights only the border band,
                    // and row 5's columns 3–5 draw nothing.
                    if (row < 2 || row >= 14) {
                        // 上下带：整行画
                        g.m_280509_(x + x0, y + row, x + x1, y + row + 1, 0x66FFFFFF);
                    } else {
                        // 侧边带：只画左右两条
                        int a0 = Math.max(x0, 0), a1 = Math.min(x1, 2);
                        if (a1 > a0) g.m_280509_(x + a0, y + row, x + a1, y + row + 1, 0x66FFFFFF);
                        int b0 = Math.max(x0, 14), b1 = Math.min(x1, 16);
                        if (b1 > b0) g.m_280509_(x + b0, y + row, x + b1, y + row + 1, 0x66FFFFFF);
                    }
                }
            }
        }
        RenderSystem.disableBlend();

        g.m_280168_().m_85849_();
        // Every path returns false.
        return false;
    }

    /**
     * Frame i is the texture for i + 1 upgrades.
     */
    private static ResourceLocation[] frames(String camp) {
        ResourceLocation[] r = new ResourceLocation[3];
        for (int i = 0; i < 3; i++) r[i] = new ResourceLocation("torlavel",
                "textures/gui/slot_fx/" + camp + "_" + (i + 1) + ".png");
        return r;
    }
}
