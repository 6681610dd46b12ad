/*
 * Shows the server's exchange archives as a scrollable list of buttons on the left and the chosen
 * archive's details on the right, and sends an import request in copy or replace mode. m_7856_
 * rebuilds every button and label from scratch whenever the selection, the scroll position or the
 * entry list changes, while m_88315_ only paints the panel and the stored labels. open either
 * opens a new screen over the current one or refreshes the open instance, keeping the selection by
 * file name. Closing returns to the screen that was current when it was opened.
 */
package com.torlavel.client;

import com.torlavel.config.HordeArchive;
import com.torlavel.config.HordeExchange;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.HordeExchangePackets;
import com.torlavel.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Import de hordes : les archives du dossier d'échanges du serveur (à gauche), le détail de celle
 * choisie (à droite : type, auteur, contenu, mods manquants, avertissements, refus), et l'import
 * en copie ou en remplacement de la horde du même nom. Le serveur renvoie la liste après l'import.
 */
@OnlyIn(Dist.CLIENT)
public class HordeImportScreen extends Screen {

    /**
     * Height of one list row in pixels; buttons are one pixel shorter, which leaves a gap between
     * rows.
     */
    private static final int ROW_H = 14;

    /**
     * Screen restored by m_7379_; it may be null when nothing was open.
     */
    private final Screen parent;
    /**
     * open replaces this whole list on refresh, so sel must then be matched against the new list.
     */
    private List<HordeExchange.Entry> entries;
    /**
     * Index into entries of the chosen archive, or -1 for none; it is checked against the list
     * size before every use.
     */
    private int sel = -1;
    /**
     * Index of the first visible row; it is clamped in m_7856_, not where it is changed.
     */
    private int scroll = 0;
    private int left, top, W, H;
    /**
     * Text drawn each frame, stored as {x, y, text}; the list is filled during layout and cleared
     * at the start of each layout.
     */
    private final List<Object[]> labels = new ArrayList<>();

    public HordeImportScreen(Screen parent, List<HordeExchange.Entry> entries) {
        super(Component.m_237113_(WSLang.t("exchange.import.title")));
        this.parent = parent;
        // Copied, so later changes to the caller's list do not reach the screen.
        this.entries = new ArrayList<>(entries);
    }

    /** Ouvre l'écran avec ces archives, ou rafraîchit celui déjà ouvert (la sélection est gardée par fichier). */
    public static void open(List<HordeExchange.Entry> entries) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof HordeImportScreen s) {
            // Remember the file of the current selection, because indices can shift when a new
            // list arrives.
            String keep = s.sel >= 0 && s.sel < s.entries.size() ? s.entries.get(s.sel).file() : null;
            s.entries = new ArrayList<>(entries);
            s.sel = -1;
            // If the file is gone, sel stays -1 and the detail pane shows the hint; if several
            // entries share the file, the last one wins.
            for (int i = 0; keep != null && i < s.entries.size(); i++)
                if (s.entries.get(i).file().equals(keep)) s.sel = i;
            // Lay the screen out again with the new entries and selection.
            s.m_7856_();
            return;
        }
        // Otherwise open a new screen, with whatever screen is current as its parent.
        mc.m_91152_(new HordeImportScreen(mc.f_91080_, entries));
    }

    private int rows() {
        // Rows that fit between the header and the bottom buttons, never fewer than three; for
        // example, H = 280 gives (280 - 68) / 14 = 15 rows.
        return Math.max(3, (H - 40 - 28) / ROW_H);
    }

    private void label(int x, int y, String t) {
        // Boxed into an Object array and cast back in m_88315_.
        labels.add(new Object[]{x, y, t});
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // Labels are rebuilt along with the buttons on every layout, so without this clear each
        // refresh would draw them twice.
        labels.clear();
        // The panel is at most 460 × 280, keeps a 4-pixel margin in small windows, and is centred
        // below.
        W = Math.min(this.f_96543_ - 8, 460);
        H = Math.min(this.f_96544_ - 8, 280);
        left = (this.f_96543_ - W) / 2;
        top = (this.f_96544_ - H) / 2;
        int listW = 150;

        // Liste des archives.
        if (entries.isEmpty()) label(left + 8, top + 40, "§7" + WSLang.t("exchange.import.empty"));
        int vis = rows();
        // Clamp the scroll so the last page stays full: with 20 entries and 15 rows, scroll stays
        // within 0..5, and it is 0 when all entries fit.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - vis)));
        for (int i = 0; i < vis && i + scroll < entries.size(); i++) {
            // idx is captured per button, so each click selects its own entry.
            int idx = i + scroll;
            HordeExchange.Entry e = entries.get(idx);
            // A red cross marks a refused archive, a yellow warning a name conflict, and a green
            // dot anything else; a refusal takes precedence over a conflict.
            String mark = e.reject() != null ? "§c✘ " : e.conflict() ? "§e⚠ " : "§a● ";
            String text = (idx == sel ? "§l" : "") + mark + "§f" + e.name();
            // A click selects the entry and lays the screen out again, so the detail pane and the
            // bold marker update.
            this.m_142416_(Button.m_253074_(Component.m_237113_(text), b -> { sel = idx; m_7856_(); })
                    .m_252987_(left + 6, top + 36 + i * ROW_H, listW, ROW_H - 1).m_253136_());
        }

        // Détail de l'archive choisie.
        int x0 = left + listW + 14;
        // Top of the bottom button row; the warning list stops before reaching it.
        int by = top + H - 22;
        HordeExchange.Entry e = sel >= 0 && sel < entries.size() ? entries.get(sel) : null;
        if (e == null) {
            label(x0, top + 40, "§7" + WSLang.t("exchange.import.hint"));
        } else {
            int y = top + 36;
            label(x0, y, "§e§l" + e.name()); y += 12;
            label(x0, y, "§8" + e.file()); y += 12;
            // Type and author are tested with isEmpty directly, so they must not be null; the
            // description is null-checked first.
            if (!e.type().isEmpty()) { label(x0, y, "§7" + WSLang.t("exchange.import.type", e.type())); y += 11; }
            if (!e.author().isEmpty()) { label(x0, y, "§7" + WSLang.t("exchange.import.author", e.author())); y += 11; }
            if (e.description() != null && !e.description().isEmpty()) { label(x0, y, "§f" + e.description()); y += 11; }
            // Content counts are shown only for archives that were not refused.
            if (e.reject() == null) {
                label(x0, y, "§b" + WSLang.t("exchange.import.content", e.waves(), e.bosses(), e.entities(), e.skills(), e.chests()));
                y += 13;
            }
            if (e.reject() != null) { label(x0, y, "§c" + e.reject().text()); y += 12; }
            if (e.conflict()) { label(x0, y, "§e" + WSLang.t("exchange.import.conflict")); y += 12; }
            for (String m : e.missingMods()) { label(x0, y, "§6" + WSLang.t("exchange.import.missing_mod", m)); y += 11; }
            for (HordeArchive.Msg w : e.warnings()) {
                // When the next warning would come within 14 pixels of the buttons, an ellipsis
                // replaces the rest; the missing-mod lines above are not cut this way.
                if (y > by - 14) { label(x0, y, "§8…"); break; }
                label(x0, y, "§7• " + w.text());
                y += 11;
            }
            // ok is false for a refused archive and is written to f_93623_ on both import buttons.
            boolean ok = e.reject() == null;
            // Without a conflict this is the plain import button; with one it is labelled as a
            // copy and a replace button sits beside it. Either way it sends MODE_COPY.
            Button copy = Button.m_253074_(Component.m_237113_("§a" + WSLang.t(e.conflict()
                            ? "exchange.import.as_copy" : "exchange.import.do")),
                    b -> send(e, HordeExchange.MODE_COPY)).m_252987_(x0, by, 110, 16).m_253136_();
            copy.f_93623_ = ok;
            this.m_142416_(copy);
            // Replace is offered only when the entry reports a conflict.
            if (e.conflict()) {
                Button rep = Button.m_253074_(Component.m_237113_("§6" + WSLang.t("exchange.import.replace")),
                        b -> send(e, HordeExchange.MODE_REPLACE)).m_252987_(x0 + 114, by, 110, 16).m_253136_();
                rep.f_93623_ = ok;
                this.m_142416_(rep);
            }
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> m_7379_())
                .m_252987_(left + W - 66, by, 60, 16).m_253136_());
    }

    private void send(HordeExchange.Entry e, int mode) {
        // Only the archive's file name and the mode go to the server.
        NetworkHandler.CHANNEL.sendToServer(new HordeExchangePackets.DoImport(e.file(), mode));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel step moves one row; the upper bound is applied by the layout that follows.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        m_7856_();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280509_(left, top, left + W, top + H, 0xEE101018);
        g.m_280653_(this.f_96547_, Component.m_237113_("§l" + WSLang.t("exchange.import.title")), left + W / 2, top + 8, 0xFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237113_("§8" + WSLang.t("exchange.import.folder_hint")), left + W / 2, top + 20, 0xAAAAAA);
        // Every label is drawn in white; its colour comes from the section codes inside the text.
        for (Object[] l : labels) g.m_280488_(this.f_96547_, (String) l[2], (int) l[0], (int) l[1], 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen the importer was opened over.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
