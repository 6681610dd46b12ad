/*
 * Renders a container screen whose synced data holds a gauge, a size, a level, a total and a next
 * threshold. The background pass draws the panel, a progress bar and the slot frames. The bar
 * shows the current gauge in solid teal, and the menu's pending amount as a dimmer extension after
 * it. The label pass writes the title, the level, the next-threshold text, the gauge numbers and a
 * status line, and shrinks long strings through fit. The bar origin (8, 28 from the panel corner)
 * is repeated in both passes and in the hover box, so all three must change together.
 */
package com.torlavel.client;

import com.torlavel.horde.conquest.ConquestNookMenu;
import com.torlavel.i18n.WSLang;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ConquestNookScreen extends AbstractContainerScreen<ConquestNookMenu> {
    private static final int BG = 0xF0120E1A, EDGE = 0xFF6A3FA0, EDGE2 = 0xFF2A1A40;
    private static final int SLOT = 0xFF221A2E, SLOT_EDGE = 0xFF3A2C4E;
    private static final int GOLD = 0xFFE8C34A, TEXT = 0xFFE6E6EE, MUTED = 0xFF9A90B0;
    private static final int TEAL = 0xFF46E6DC, TEAL_DIM = 0x8846E6DC, BAR_BG = 0xFF0A0810;

    public ConquestNookScreen(ConquestNookMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The first two values are the panel width and height that every bound below is measured
        // from. 125 is the y of the inventory label.
        this.f_97726_ = 176; this.f_97727_ = 218; this.f_97731_ = 125;
    }

    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        g.m_280509_(x - 1, y - 1, x + f_97726_ + 1, y + f_97727_ + 1, EDGE);
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, EDGE2);
        g.m_280024_(x + 1, y + 1, x + f_97726_ - 1, y + f_97727_ - 1, BG, 0xF01A1426);

        // The size is floored at 1 so the divisions here and in the label pass can never divide by
        // zero.
        int size = Math.max(1, f_97732_.data.m_6413_(1));
        int gauge = f_97732_.data.m_6413_(0);
        int pend = f_97732_.pending();
        // 진행 bar
        int bx = x + 8, by = y + 28, bw = f_97726_ - 16, bh = 9;
        g.m_280509_(bx - 1, by - 1, bx + bw + 1, by + bh + 1, SLOT_EDGE);
        g.m_280509_(bx, by, bx + bw, by + bh, BAR_BG);
        // Both lengths are capped at the bar width. With width 160, gauge 30, pending 20 and size
        // 100, cur is 48 and after is 80, so the dim segment covers 48 to 80.
        int cur = Math.min(bw, gauge * bw / size);
        int after = Math.min(bw, (gauge + pend) * bw / size);
        if (after > cur) g.m_280509_(bx + cur, by, bx + after, by + bh, TEAL_DIM);  // 대기 중인 양
        g.m_280509_(bx, by, bx + cur, by + bh, TEAL);
        // Quarter marks fall at 40, 80 and 120 on a 160-wide bar.
        for (int q = 1; q < 4; q++)
            g.m_280509_(bx + bw * q / 4, by, bx + bw * q / 4 + 1, by + bh, 0x55000000);

        // 슬롯 — 앞 27칸은 다른 바탕색
        for (Slot s : f_97732_.f_38839_) {
            // The frame starts one pixel up and left of the slot position, so its 18-pixel square
            // encloses the 16-pixel item area.
            int sx = x + s.f_40220_ - 1, sy = y + s.f_40221_ - 1;
            g.m_280509_(sx, sy, sx + 18, sy + 18, SLOT_EDGE);
            g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17,
                    s.f_40219_ < 27 ? 0xFF2C1F3E : SLOT);
        }
        g.m_280509_(x + 8, y + 136 - 14, x + f_97726_ - 8, y + 136 - 13, 0x556A3FA0);
    }

    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {
        int size = Math.max(1, f_97732_.data.m_6413_(1));
        int gauge = f_97732_.data.m_6413_(0);
        int lv = Math.max(1, f_97732_.data.m_6413_(2));
        int pend = f_97732_.pending();
        int next = f_97732_.data.m_6413_(4);
        int total = f_97732_.data.m_6413_(3);

        String title = WSLang.t("conquest.nook.name");
        g.m_280056_(f_96547_, title, (f_97726_ - f_96547_.m_92895_(title)) / 2, 6, GOLD, true);

        String lvl = WSLang.t("conquest.nook.ui.level", lv);
        g.m_280056_(f_96547_, lvl, 8, 17, TEXT, false);
        // The text shows how far the next threshold is from total plus pending, clamped at zero.
        // For example, next 500, total 420 and pending 100 gives 0. A next of zero or less selects
        // the max text.
        String nx = next > 0 ? WSLang.t("conquest.nook.ui.next", Math.max(0, next - (total + pend)))
                             : WSLang.t("conquest.nook.ui.max");
        // The text is right-aligned at width minus 8. Its room is what the level string leaves,
        // minus 24. A 40-wide level string leaves 112.
        fit(g, nx, f_97726_ - 8, 17, f_97726_ - 24 - f_96547_.m_92895_(lvl), MUTED, true);

        // 게이지 수치 (대기 포함)
        String gl = (gauge + pend) + " / " + size;
        g.m_280056_(f_96547_, gl, (f_97726_ - f_96547_.m_92895_(gl)) / 2, 29, TEXT, true);

        // bar 아래 — 대기 / 기대 상태 한 줄
        int draws = (gauge + pend) / size;
        // With nothing pending the drop text is shown. Otherwise the draws text is shown once the
        // total reaches a full size, and the pending text before that.
        String info = pend <= 0 ? WSLang.t("conquest.nook.ui.drop")
                : draws > 0 ? WSLang.t("conquest.nook.ui.draws", pend, draws)
                            : WSLang.t("conquest.nook.ui.pending", pend);
        fit(g, info, 8, 40, f_97726_ - 16, draws > 0 ? TEAL : MUTED, false);

        // 하단 — 힌트 (보상은 hover 툴팁으로)
        fit(g, WSLang.t("conquest.nook.ui.hint"), 8, 109, f_97726_ - 16, MUTED, false);

        // 인벤 라벨
        g.m_280614_(f_96547_, f_169604_, 8, f_97731_, MUTED, false);
    }

    /** 주어진 폭에 들어가도록 글자를 줄여 그린다. */
    private void fit(GuiGraphics g, String s, int x, int y, int maxW, int color, boolean right) {
        int w = f_96547_.m_92895_(s);
        // The scale never drops below 0.7. With a width of 200 and a maxW of 100, k is 0.7.
        float k = w <= maxW ? 1f : Math.max(0.7f, (float) maxW / w);
        // Text that is still too wide at the minimum scale is trimmed to maxW / k before scaling.
        // In the example above that is 142 pixels, which renders at about 100.
        if (k < 1f && w * k > maxW) s = f_96547_.m_92834_(s, (int) (maxW / k));
        g.m_280168_().m_85836_();
        float px = right ? x - f_96547_.m_92895_(s) * k : x;
        // The (1 - k) * 4 offset moves shrunk text down so it stays vertically centred on the
        // line.
        g.m_280168_().m_252880_(px, y + (1f - k) * 4f, 0f);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280056_(f_96547_, s, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        m_280072_(g, mx, my);
        // 진행 bar 위 호버 — 보상 안내
        int bx = f_97735_ + 8, by = f_97736_ + 28;
        // The hover box spans the bar width and 11 rows from the bar top, a little taller than the
        // 9-row bar.
        if (mx >= bx && mx < bx + f_97726_ - 16 && my >= by && my < by + 11)
            g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(WSLang.t("conquest.nook.ui.rewards")), 200), mx, my);
    }
}
