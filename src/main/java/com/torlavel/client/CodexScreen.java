package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Le Codex : le wiki du mod, une page par sujet. À gauche la liste des pages (ou, pendant une
 * recherche, les pages trouvées par {@link CodexSearch}) ; à droite la page ouverte, repliée et
 * défilante. Le texte d'une page vient de la langue ({@code codex.<id>.body}, une ligne par
 * paragraphe) avec quelques balises : {@code [tip]}, {@code [warn]}, {@code [row]} (colonnes
 * séparées par {@code |}), {@code [key:X]} et {@code [cmd:X]}.
 */
@OnlyIn(Dist.CLIENT)
public class CodexScreen extends Screen {

    /** Pages du Codex, dans l'ordre de la liste. */
    public static final String[] PAGES = {
            "start", "blessings", "renaissance", "vocations", "shrine", "kingdom", "objectives",
            "defenses", "treasury", "omens", "conquest", "rift"
    };

    private static final int LIST_W = 120;
    private static final int LINE_H = 10;

    private final Screen parent;
    private int page;
    private boolean searching;
    private EditBox search;
    private List<CodexSearch.Hit> hits = new ArrayList<>();
    private List<FormattedCharSequence> lines = new ArrayList<>();
    private int scroll;
    private int L, T, W, H;

    private CodexScreen(Screen parent, int page, boolean searching) {
        super(Component.m_237113_(WSLang.t("codex.title")));
        this.parent = parent;
        this.page = Math.max(0, Math.min(PAGES.length - 1, page));
        this.searching = searching;
    }

    /** Ouvre le Codex sur la page {@code id} (la première si elle est inconnue). */
    public static void openAt(Screen parent, String id) {
        int i = 0;
        for (int k = 0; k < PAGES.length; k++) if (PAGES[k].equals(id)) { i = k; break; }
        Minecraft.m_91087_().m_91152_(new CodexScreen(parent, i, false));
    }

    /** Ouvre le Codex avec le champ de recherche actif. */
    public static void openSearch(Screen parent) {
        Minecraft.m_91087_().m_91152_(new CodexScreen(parent, 0, true));
    }

    /** Lignes brutes d'une page (balises comprises), sans les lignes vides. */
    public static List<String> content(String id) {
        List<String> out = new ArrayList<>();
        for (String l : WSLang.t("codex." + id + ".body").split("\n")) if (!l.isBlank()) out.add(l);
        return out;
    }

    /** Une ligne balisée rendue en texte coloré. */
    static String render(String l) {
        String s = l;
        if (s.startsWith("[tip]")) s = "§a💡 " + s.substring(5).trim();
        else if (s.startsWith("[warn]")) s = "§c⚠ " + s.substring(6).trim();
        else if (s.startsWith("[row]")) s = s.substring(5).trim().replace("|", " §8·§r ");
        s = s.replaceAll("\\[(?!key:|cmd:)[a-z]+(:[^\\]]*)?\\]", "");
        return s.replaceAll("\\[key:([^\\]]*)\\]", "§e[$1]§r").replaceAll("\\[cmd:([^\\]]*)\\]", "§6$1§r");
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        W = Math.min(460, f_96543_ - 16);
        H = Math.min(300, f_96544_ - 16);
        L = (f_96543_ - W) / 2;
        T = (f_96544_ - H) / 2;
        String q = search != null ? search.m_94155_() : "";
        search = new EditBox(f_96547_, L + 8, T + 24, LIST_W, 14, Component.m_237113_(WSLang.t("codex.search")));
        search.m_94199_(48);
        search.m_94144_(q);
        search.m_94151_(s -> { hits = CodexSearch.run(s); searching = !s.isBlank(); });
        m_142416_(search);
        if (searching) m_264313_(search);
        rebuild();
    }

    private void rebuild() {
        lines = new ArrayList<>();
        int w = W - LIST_W - 36;
        for (String l : content(PAGES[page])) lines.addAll(f_96547_.m_92923_(Component.m_237113_(render(l)), w));
        scroll = 0;
    }

    private void open(int i) {
        page = Math.max(0, Math.min(PAGES.length - 1, i));
        rebuild();
    }

    /** Entrées de la colonne de gauche : pages trouvées pendant une recherche, sinon toutes. */
    private List<Integer> entries() {
        List<Integer> out = new ArrayList<>();
        if (searching) for (CodexSearch.Hit h : hits) out.add(h.page());
        else for (int i = 0; i < PAGES.length; i++) out.add(i);
        return out;
    }

    private int textTop() { return T + 30; }

    private int textBottom() { return T + H - 8; }

    private int maxScroll() {
        return Math.max(0, lines.size() * LINE_H - (textBottom() - textTop()));
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (btn == 0) {
            List<Integer> e = entries();
            for (int k = 0; k < e.size(); k++) {
                int y = T + 44 + k * 12;
                if (UiKit.in(mx, my, L + 8, y, LIST_W, 12)) { open(e.get(k)); return true; }
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * LINE_H * 2));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        UiKit.frame(g, L, T, L + W, T + H, UiKit.GOLD, 0xF0141018, UiKit.GOLD);
        g.m_280137_(f_96547_, "§6" + WSLang.t("codex.title"), L + W / 2, T + 8, 0xFFFFFFFF);
        List<Integer> e = entries();
        if (searching && e.isEmpty() && search != null && search.m_94155_().trim().length() >= 2)
            g.m_280056_(f_96547_, WSLang.t("codex.no_result"), L + 10, T + 46, 0xFF969CAF, false);
        for (int k = 0; k < e.size(); k++) {
            int i = e.get(k), y = T + 44 + k * 12;
            if (y > T + H - 12) break;
            boolean cur = i == page, hv = UiKit.in(mx, my, L + 8, y, LIST_W, 12);
            g.m_280056_(f_96547_, (cur ? "§f» " : hv ? "§e" : "§7") + WSLang.t("codex." + PAGES[i]), L + 10, y + 2, 0xFFFFFFFF, false);
        }
        int x = L + LIST_W + 24;
        g.m_280056_(f_96547_, "§l" + WSLang.t("codex." + PAGES[page]), x, T + 16, 0xFFE9C25A, false);
        g.m_280588_(x - 2, textTop(), L + W - 8, textBottom());
        int y = textTop() - scroll;
        for (FormattedCharSequence l : lines) {
            if (y + LINE_H >= textTop() && y <= textBottom()) g.m_280649_(f_96547_, l, x, y, 0xFFECE8DC, false);
            y += LINE_H;
        }
        g.m_280618_();
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
