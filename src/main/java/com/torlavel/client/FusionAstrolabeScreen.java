/*
 * Draws and drives a two-tab container screen over FusionAstrolabeMenu. The menu's tab() value
 * picks the layout: a fuse layout with two inputs in slots 0 and 1, a catalyst in slot 2 and a
 * result in slot 3, or a separate layout with a fused relic in slot 4 and outputs in slots 5 and
 * 6. check and canAct turn menu state and FusionRules tests into button availability, which then
 * drives the glow effects, the button sprite, the reason list and the click handler. The whole
 * panel is drawn under one factor, zoom, set in m_7856_: rendering multiplies by it and every
 * mouse handler divides by it, so the two must stay in step. Tab clicks are reported through
 * m_105208_ as ids 0 and 1, and action clicks as 2 and 3.
 */
package com.torlavel.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.torlavel.fusion.FusedRelic;
import com.torlavel.fusion.FusionAstrolabeMenu;
import com.torlavel.fusion.FusionCurios;
import com.torlavel.fusion.FusionRules;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Dual-mode Fusion Astrolabe client screen (fuse tab and separate tab). */
@OnlyIn(Dist.CLIENT)
public class FusionAstrolabeScreen extends AbstractContainerScreen<FusionAstrolabeMenu> {

    /**
     * Full-panel backgrounds, one per tab, each drawn at the 176x186 panel size from a 256x256
     * sheet.
     */
    private static final ResourceLocation BG_FUSE =
            new ResourceLocation("torlavel", "textures/gui/fusion_astrolabe_fuse.png");
    private static final ResourceLocation BG_SEP =
            new ResourceLocation("torlavel", "textures/gui/fusion_astrolabe_separate.png");
    /**
     * 256x128 sprite sheet: glow at (64,48) 72x72, pulse at (0,48) 34x34, catalyst marker at
     * (40,48), and button states in rows v 0, 15 and 30, with fuse art at u 0 and separate art at
     * u 56.
     */
    private static final ResourceLocation WIDGETS =
            new ResourceLocation("torlavel", "textures/gui/fusion_astrolabe_widgets.png");
    /**
     * Text colours as 0xRRGGBB; GOLD marks active or affordable items, MUTED inactive ones and KO
     * failures.
     */
    private static final int GOLD = 0xFFE28C;
    private static final int TEXT = 0xF0E8D6;
    private static final int MUTED = 0xA89EBE;
    private static final int TEAL = 0x46E6DC;
    private static final int OK = 0x6EE696;
    private static final int KO = 0xF05A5A;
    /**
     * Rectangles as {x, y, width, height} relative to the panel origin; in() tests them half-open,
     * so the 51-wide fuse tab covers x 10 to 60.
     */
    private static final int[] TAB_FUSE = {10, 9, 51, 12};
    private static final int[] TAB_SEP = {64, 9, 47, 12};
    private static final int[] BTN = {116, 78, 53, 15};
    /**
     * Extra factor that center applies on top of every caption scale, e.g. 0.8 becomes 0.88.
     */
    private static final float TXT = 1.1f;

    public FusionAstrolabeScreen(FusionAstrolabeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Panel size; m_7856_ uses it both to fit the zoom and to re-centre the panel.
        f_97726_ = 176; f_97727_ = 186;
    }

    /**
     * Tab 0 is fuse; any other value shows the separate layout.
     */
    private boolean fuseTab() { return f_97732_.tab() == 0; }

    /** -1 = nothing in the slots, 1 = ok, 0 = mismatch. */
    private int check(int i) {
        // Cases 0 to 2 need both inputs and give -1 otherwise. Case 3 and above test slot 2: the
        // result is 1 when the menu needs no catalyst or the item is one, and -1 only when one is
        // needed and the slot is empty.
        ItemStack a = f_97732_.item(0), b = f_97732_.item(1);
        boolean both = !a.m_41619_() && !b.m_41619_();
        return switch (i) {
            case 0 -> !both ? -1 : FusionRules.sameSlot(a, b, true) != null ? 1 : 0;
            case 1 -> !both ? -1 : FusionRules.different(a, b) ? 1 : 0;
            case 2 -> !both ? -1 : FusionRules.neverFused(a, b) ? 1 : 0;
            default -> f_97732_.catalystRequired() && !FusionRules.isCatalyst(f_97732_.item(2))
                    ? (f_97732_.item(2).m_41619_() ? -1 : 0) : 1;
        };
    }

    private boolean creative() {
        // Null-guarded so it returns false before the client or its player exists.
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_();
    }

    /**
     * Creative players pay 0, so the points test in canAct passes even with zero points.
     */
    private int cost() { return creative() ? 0 : fuseTab() ? f_97732_.costFuse() : f_97732_.costSeparate(); }

    private boolean canAct() {
        // Gates shared by both tabs: Curios present, no job running, enough points.
        if (!FusionRules.curios() || f_97732_.busy() || f_97732_.points() < cost()) return false;
        if (fuseTab()) {
            // All four checks must give 1; creative waives only the catalyst check (i == 3), not
            // the input rules. The result slot 3 must then be empty.
            for (int i = 0; i < 4; i++) if (check(i) != 1 && !(i == 3 && creative())) return false;
            return f_97732_.item(3).m_41619_();
        }
        // Separating needs a fused relic in slot 4 and both output slots, 5 and 6, empty.
        return FusedRelic.isFused(f_97732_.item(4)) && f_97732_.item(5).m_41619_() && f_97732_.item(6).m_41619_();
    }

    // ===== background =====
    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;
        // The background is drawn at the panel origin; the overlays below are placed relative to
        // it.
        g.m_280163_(fuseTab() ? BG_FUSE : BG_SEP, x, y, 0, 0, f_97726_, f_97727_, 256, 256);
        RenderSystem.enableBlend();
        // centre of the result slot for the current tab
        int rx = fuseTab() ? 91 : 91, ry = fuseTab() ? 60 : 57;
        // Glow alpha swings between 0 and 0.9 with a period of about 754 ms (2π × 120).
        // Subtracting 36 centres the 72x72 sprite on (rx, ry).
        if (f_97732_.busy()) { // processing glow over the result slot
            float a = 0.45f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 120.0);
            RenderSystem.setShaderColor(1, 1, 1, a);
            g.m_280163_(WIDGETS, x + rx - 36, y + ry - 36, 64, 48, 72, 72, 256, 128);
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        // && binds tighter than ||, so the pulse shows whenever slot 3 holds an item, or when
        // fusion is possible and no job runs. Its alpha runs 0.6 to 1.0 over about 1885 ms.
        if (fuseTab()) {
            // pulse over the result slot while a result waits or a fusion is possible
            if (!f_97732_.item(3).m_41619_() || canAct() && !f_97732_.busy()) {
                float a = 0.6f + 0.4f * (float) Math.sin(System.currentTimeMillis() / 300.0);
                RenderSystem.setShaderColor(1, 1, 1, a);
                g.m_280163_(WIDGETS, x + 91 - 17, y + 60 - 17, 0, 48, 34, 34, 256, 128);
                RenderSystem.setShaderColor(1, 1, 1, 1);
            }
            // marker on the catalyst slot while it is empty
            if (f_97732_.item(2).m_41619_())
                g.m_280163_(WIDGETS, x + 83, y + 24, 40, 48, 16, 16, 256, 128);
        }
        // Blend is on only around these overlays, and the shader colour is reset to opaque after
        // each one, so later draws are unaffected.
        RenderSystem.disableBlend();
    }

    // ===== labels =====
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Coordinates here are panel-relative: BTN is drawn at its raw position, and in() tests it
        // after subtracting the panel origin.
        Font f = f_96547_;
        boolean fuse = fuseTab();
        // tab labels
        center(g, WSLang.t("gui.torlavel.fusion.tab_fuse"), ConquestHudKit.CINZEL,
                TAB_FUSE[0] + TAB_FUSE[2] / 2f, TAB_FUSE[1] + TAB_FUSE[3] / 2f, fuse ? GOLD : MUTED, 1f);
        // The active tab label is gold and the other muted. Each is centred on its rectangle, e.g.
        // the fuse label at (10 + 51/2, 9 + 12/2) = (35.5, 15).
        center(g, WSLang.t("gui.torlavel.fusion.tab_separate"), ConquestHudKit.CINZEL,
                TAB_SEP[0] + TAB_SEP[2] / 2f, TAB_SEP[1] + TAB_SEP[3] / 2f, fuse ? MUTED : GOLD, 1f);
        // The title is trimmed to 58 px at 0.88, the size center then draws it at (0.8 × TXT).
        center(g, fit(WSLang.t("gui.torlavel.fusion.title"), ConquestHudKit.CINZEL, 58f, 0.88000005f),
                ConquestHudKit.CINZEL, 143f, 10.5f, GOLD, 0.8f);

        // Without Curios only a warning replaces the tab content; the button is still drawn,
        // disabled because canAct fails.
        if (!FusionRules.curios()) {
            ConquestHudKit.drawMid(g, f, WSLang.t("gui.torlavel.fusion.need_curios"),
                    ConquestHudKit.INTER_BOLD, 116, 40, KO, false, 1.1f);
        } else if (fuse) {
            // slot captions
            center(g, WSLang.t("gui.torlavel.fusion.shape"), ConquestHudKit.CINZEL, 27, 58 - 0.5f, TEXT, 0.8f);
            center(g, WSLang.t("gui.torlavel.fusion.colours"), ConquestHudKit.CINZEL, 27, 92 - 0.5f, TEXT, 0.8f);
            center(g, WSLang.t("gui.torlavel.fusion.result"), ConquestHudKit.CINZEL, 91, 81 - 0.5f, GOLD, 0.8f);
            // preview of the fused name, word-wrapped
            ItemStack a = f_97732_.item(0), b = f_97732_.item(1);
            // With either input empty a placeholder is shown; otherwise FusedRelic.fusedName
            // builds the name from both display names.
            String preview = (a.m_41619_() || b.m_41619_()) ? "— + —" : FusedRelic.fusedName(
                    a.m_41786_().getString(), b.m_41786_().getString());
            drawWrapped(g, preview, 116f, 27f, 56f, TEAL);
            reasons(g, mx, my);
            costLine(g, 70f);
        } else {
            center(g, WSLang.t("gui.torlavel.fusion.result"), ConquestHudKit.CINZEL, 33, 78 - 0.5f, GOLD, 0.8f);
            reasons(g, mx, my);
            // Both explanation lines are trimmed to the 56 px column before being centred at x
            // 116.
            ConquestHudKit.drawMid(g, f, fit(WSLang.t("gui.torlavel.fusion.gives_back_1"), ConquestHudKit.INTER, 56f, 1.1f),
                    ConquestHudKit.INTER, 116f, 32f, TEXT, false, 1.1f);
            ConquestHudKit.drawMid(g, f, fit(WSLang.t("gui.torlavel.fusion.gives_back_2"), ConquestHudKit.INTER, 56f, 1.1f),
                    ConquestHudKit.INTER, 116f, 42f, TEXT, false, 1.1f);
            costLine(g, 64f);
        }

        // action button
        boolean on = canAct();
        // The hover highlight shows only when enabled. Sprite row v is 30 when disabled, 15 when
        // hovered and 0 otherwise, and u picks the fuse or separate art.
        boolean hover = on && in(mx, my, BTN);
        int bu = fuse ? 0 : 56, bv = !on ? 30 : hover ? 15 : 0;
        g.m_280163_(WIDGETS, BTN[0], BTN[1], bu, bv, BTN[2], BTN[3], 256, 128);
        center(g, WSLang.t(fuse ? "gui.torlavel.fusion.tab_fuse" : "gui.torlavel.fusion.tab_separate"),
                ConquestHudKit.CINZEL, BTN[0] + BTN[2] / 2f, BTN[1] + BTN[3] / 2f, on ? GOLD : MUTED, 1.15f);

        // enlarged previews of the fusion result / the relic to separate
        if (fuse && !f_97732_.item(3).m_41619_()) bigItem(g, f_97732_.item(3), 79, 48);
        // Enlarged copies drawn over the slots: the fuse result from slot 3, the relic to separate
        // from slot 4.
        if (!fuse && !f_97732_.item(4).m_41619_()) bigItem(g, f_97732_.item(4), 21, 45);
    }

    // The whole GUI is drawn scaled by `zoom`; mouse input is divided by the same factor.
    private float zoom = 1f;

    /**
     * Example: GUI scale 3 with a 640x360 scaled screen gives vanillaZoom 0.833 and fitInWidth
     * min(632/176, 352/186) = 1.89, so zoom is 0.833.
     */
    @Override
    protected void m_7856_() {
        // Aim for an effective scale of 2.5, no larger than the screen allows and never below 0.5.
        var window = f_96541_ != null ? f_96541_.m_91268_() : null;
        // Without a window the scale defaults to 2.0, giving vanillaZoom 1.25.
        double guiScale = window != null ? window.m_85449_() : 2.0;
        // Despite its name, this covers height as well as width, leaving 8 units of margin in
        // each.
        float fitInWidth = Math.min((float) (f_96543_ - 8) / f_97726_, (float) (f_96544_ - 8) / f_97727_);
        float vanillaZoom = (float) (2.5 / guiScale);
        float maxZoom = Math.min(vanillaZoom, fitInWidth);
        // The 0.5 floor is applied last, so it holds even where fitInWidth is smaller.
        zoom = Math.max(0.5f, maxZoom);
        // super.init() centres on the unzoomed screen; re-centre in zoomed coordinates.
        super.m_7856_();
        // The origin is in zoomed units, so the panel lands centred after the pose scale; in the
        // example, (640 / 0.833 − 176) / 2 = 296.
        f_97735_ = (int) ((f_96543_ / zoom - f_97726_) / 2f);
        f_97736_ = (int) ((f_96544_ / zoom - f_97727_) / 2f);
    }

    /**
     * Order matters: the background is drawn unscaled, then the pose is pushed and scaled for
     * slots, labels and the tooltip, then popped so nothing after is scaled.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // background is drawn before the zoom transform
        m_280273_(g);

        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(zoom, zoom, 1f);
        // The truncated zoomed mouse position is what hover tests, reasons and tooltips receive.
        int vmx = (int) (mx / zoom), vmy = (int) (my / zoom);
        super.m_88315_(g, vmx, vmy, pt);
        // hovered-slot tooltip, in the same zoomed frame
        m_280072_(g, vmx, vmy);
        g.m_280168_().m_85849_();
    }

    // Map mouse input into the zoomed frame.
    @Override public boolean m_6348_(double mx, double my, int b) { return super.m_6348_(mx / zoom, my / zoom, b); }
    /**
     * Drag deltas are divided too, so movement matches the zoomed frame; the scroll amount in the
     * next handler is left unscaled.
     */
    @Override public boolean m_7979_(double mx, double my, int b, double dx, double dy) { return super.m_7979_(mx / zoom, my / zoom, b, dx / zoom, dy / zoom); }
    @Override public boolean m_6050_(double mx, double my, double d) { return super.m_6050_(mx / zoom, my / zoom, d); }
    @Override public void m_94757_(double mx, double my) { super.m_94757_(mx / zoom, my / zoom); }
    @Override public boolean m_5953_(double mx, double my) { return super.m_5953_(mx / zoom, my / zoom); }

    /**
     * Draws the text on one line if it fits `wrapPx`, otherwise on two lines; each line
     * that is still too wide is cut with an ellipsis.
     */
    private void drawWrapped(GuiGraphics g, String text, float cx, float y, float wrapPx, int color) {
        // One fixed scale is used for both measuring and drawing, so the width checks match what
        // appears.
        float s = 1.045f;
        if (ConquestHudKit.width(f_96547_, text, ConquestHudKit.INTER_BOLD) * s <= wrapPx) {
            ConquestHudKit.drawMid(g, f_96547_, text, ConquestHudKit.INTER_BOLD, cx, y, color, false, s);
            return;
        }
        // Splitting on single spaces, so a double space yields an empty word that is joined back
        // in.
        String[] words = text.split(" ");
        // Pick the first word as kernel, then greedily append until full.
        StringBuilder line1 = new StringBuilder();
        int i = 0;
        // The first word is always taken, because the break needs a non-empty line1, so line1 may
        // exceed wrapPx and is trimmed below. If "Ember" fits but "Ember Moon" does not, line1 is
        // "Ember" and the loop stops at "Moon".
        for (; i < words.length; i++) {
            String cand = line1.length() == 0 ? words[i] : line1 + " " + words[i];
            if (ConquestHudKit.width(f_96547_, cand, ConquestHudKit.INTER_BOLD) * s > wrapPx && line1.length() > 0) break;
            line1 = new StringBuilder(cand);
        }
        StringBuilder line2 = new StringBuilder();
        for (; i < words.length; i++) line2.append(line2.length() == 0 ? "" : " ").append(words[i]);
        // Still too long (single word, very long): chop with ellipsis.
        line1 = new StringBuilder(fit(line1.toString(), ConquestHudKit.INTER_BOLD, wrapPx, s));
        // Two lines sit at y − 1 and y + 8; the one-line case uses y itself.
        ConquestHudKit.drawMid(g, f_96547_, line1.toString(), ConquestHudKit.INTER_BOLD, cx, y - 1f, color, false, s);
        if (line2.length() > 0) ConquestHudKit.drawMid(g, f_96547_, fit(line2.toString(), ConquestHudKit.INTER_BOLD, wrapPx, s),
                ConquestHudKit.INTER_BOLD, cx, y + 8f, color, false, s);
    }

    /** The "why can't I act" lines, drawn in the panel while the disabled button is hovered. */
    private void reasons(GuiGraphics g, int mx, int my) {
        // Nothing is listed while the button is usable or not hovered; mx and my arrive already
        // divided by zoom.
        if (!in(mx, my, BTN) || canAct()) return;
        List<String> why = new ArrayList<>();
        // While busy, no tab-specific reasons are added, but the points shortfall is still checked
        // afterwards.
        if (f_97732_.busy()) why.add("busy");
        else if (fuseTab()) {
            if (f_97732_.item(0).m_41619_() || f_97732_.item(1).m_41619_()) why.add("need_two");
            else {
                // A -1 result is not reported here, so only real mismatches appear.
                if (check(0) == 0) why.add("same_slot_ko");
                if (check(1) == 0) why.add("different_ko");
                if (check(2) == 0) why.add("never_fused_ko");
            }
            // The catalyst reason also covers a required but empty slot (-1).
            if (check(3) != 1 && !creative()) why.add("catalyst_ko");
            if (!f_97732_.item(3).m_41619_()) why.add("take_result");
        } else {
            if (!FusedRelic.isFused(f_97732_.item(4))) why.add("need_fused");
            if (!f_97732_.item(5).m_41619_() || !f_97732_.item(6).m_41619_())
                why.add("take_outputs");
        }
        if (f_97732_.points() < cost()) why.add("need_pr");
        // Lines start at y 44 (fuse) or 50 (separate) and step 8 until y passes 62 or 58, so fuse
        // shows at most three (44, 52, 60) and separate two (50, 58).
        float y = fuseTab() ? 44f : 50f;
        for (String k : why) {
            if (y > (fuseTab() ? 62 : 58)) break;
            // Each key is looked up under gui.torlavel.fusion.why, prefixed with a cross mark and
            // trimmed to 58 px.
            ConquestHudKit.drawMid(g, f_96547_,
                    fit("\u2716 " + WSLang.t("gui.torlavel.fusion.why." + k), ConquestHudKit.INTER, 58f, 0.85f),
                    ConquestHudKit.INTER, 116f, y, KO, false, 0.85f);
            y += 8f;
        }
    }

    /**
     * Pushes a pose, moves to (x, y) at z 100 and scales by 1.5, so a 16 px item covers 24 px; the
     * pop restores the pose.
     */
    private void bigItem(GuiGraphics g, ItemStack st, int x, int y) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 100);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280480_(st, 0, 0);
        g.m_280168_().m_85849_();
    }

    /**
     * The amount sits 3 units past the width drawMid returns for the label, but never left of x
     * 130, and turns red when points fall short.
     */
    private void costLine(GuiGraphics g, float y) {
        int c = cost();
        float w2 = ConquestHudKit.drawMid(g, f_96547_, WSLang.t("gui.torlavel.fusion.cost"),
                ConquestHudKit.INTER, 116, y, MUTED, false, 1.1f);
        ConquestHudKit.drawMid(g, f_96547_, c + " PR", ConquestHudKit.INTER_BOLD,
                Math.max(130, 116 + w2 + 3), y, f_97732_.points() < c ? KO : GOLD, false, 1.155f);
    }

    /** Scale multiplied by TXT, then the text is centred around `cx`. */
    private void center(GuiGraphics g, String s, ResourceLocation f, float cx, float midY, int color, float scale) {
        // The width is measured at the final scale, so subtracting half of it centres the text on
        // cx.
        scale *= TXT;
        float w = ConquestHudKit.width(f_96547_, s, f) * scale;
        ConquestHudKit.drawMid(g, f_96547_, s, f, cx - w / 2f, midY, color, false, scale);
    }

    /**
     * Each pass drops two characters and adds an ellipsis, replacing any earlier one: "Abcdef" →
     * "Abcd…" → "Abc…" → "Ab…", stopping at three characters even if still too wide.
     */
    private String fit(String s, ResourceLocation f, float max, float scale) {
        while (s.length() > 3 && ConquestHudKit.width(f_96547_, s, f) * scale > max) s = s.substring(0, s.length() - 2) + "…";
        return s;
    }

    /** Display name of a curio's first slot type, or "?". */
    private static String slotOf(ItemStack st) {
        // The generic "curio" entry is dropped, and the alphabetically first remaining slot is
        // named, so the choice does not depend on set order.
        if (!FusionRules.curios()) return "?";
        Set<String> s = FusionCurios.slots(st, true);
        s.remove("curio");
        return s.isEmpty() ? "?" : FusedRelic.slotName(s.stream().sorted().findFirst().get());
    }

    private boolean in(double mx, double my, int[] r) {
        // Converts to panel-relative coordinates before testing the half-open rectangle.
        double x = mx - f_97735_, y = my - f_97736_;
        return x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /**
     * Plays the interface click sound at pitch 1 when the client exists.
     */
    private void click() {
        if (f_96541_ != null) f_96541_.m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
    }

    /**
     * Only left clicks are handled here, and only when f_91072_ is present. A tab click updates
     * the menu's tab locally and also reports it.
     */
    @Override
    public boolean m_6375_(double rawX, double rawY, int button) {
        // Clicks are mapped into the zoomed frame, also for the vanilla handling below.
        double mx = rawX / zoom, my = rawY / zoom;
        if (button == 0 && f_96541_ != null && f_96541_.f_91072_ != null) {
            if (in(mx, my, TAB_FUSE) || in(mx, my, TAB_SEP)) {
                int t = in(mx, my, TAB_FUSE) ? 0 : 1;
                f_97732_.setTabLocal(t);
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, t);
                click();
                return true;
            }
            // canAct is re-checked, so a click on the disabled button falls through to the vanilla
            // handling.
            if (in(mx, my, BTN) && canAct()) {
                // button ids: 2 = fuse, 3 = separate
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, fuseTab() ? 2 : 3);
                click();
                return true;
            }
        }
        // The vanilla handling receives the divided coordinates, keeping slot hit tests aligned
        // with the zoomed drawing.
        return super.m_6375_(mx, my, button);
    }

}
