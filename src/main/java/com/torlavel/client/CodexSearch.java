package com.torlavel.client;

import com.torlavel.i18n.WSLang;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Codex searching: it scans the content of each page of the wiki (same data as the screen, i.e. CodexScreen.content) and returns the
 *  pages matching a query. Purely client-side; matching is without accents (NFD + strip
 *  diacritics) and case-insensitive — "etup" also finds "Étup", "impulsion" also finds "Impulsion". */
@OnlyIn(Dist.CLIENT)
public final class CodexSearch {
    private CodexSearch() {}

    /** A result: page index in CodexScreen.PAGES + title + a snippet (first extract that contains the query). */
    public record Hit(int page, String title, String snippet) {}

    /** Strips color codes and bracketed tags (replaced by a space), removes diacritics and lower-cases the text. */
    public static String normalize(String s) {
        // Color codes go first, then tags become a space so the words on either side stay apart;
        // for example "§aÉtup" gives "etup".
        String t = Normalizer.normalize(s.replaceAll("§.", "")
                .replaceAll("\\[[a-z]+(:[^\\]]*)?\\]", " "), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return t.toLowerCase(Locale.ROOT);
    }

    /** One page indexed: original title + list of cleaned lines (for the snippet) + normalized version (for matching). */
    private record PageIndex(String title, String normTitle, List<String> plain, List<String> norm) {}

    private static List<PageIndex> index = null;
    private static String indexLang = null;

    /** Lazy index (built once, rebuilt if the language changes). Lines cleaned: without line markers/formatting. */
    private static List<PageIndex> index() {
        // The language is detected through this translated title. The cached index is reused only
        // while that string is unchanged.
        String lang = WSLang.t("codex.title");
        if (index != null && lang.equals(indexLang)) return index;
        List<PageIndex> out = new ArrayList<>();
        for (String id : CodexScreen.PAGES) {
            String title = WSLang.t("codex." + id);
            List<String> plain = new ArrayList<>();
            List<String> norm = new ArrayList<>();
            // If reading a page's content throws, the page keeps the lines gathered so far and is
            // still listed and searchable by title.
            try {
                for (String l : CodexScreen.content(id)) {
                    // Order matters: key/cmd tags keep their argument ("[key:G]" becomes "G") and
                    // must be handled before the generic tag rule, which drops the whole tag.
                    String p = l.replaceAll("§.", "")
                            .replaceAll("\\[(row|tip|warn)\\]", "")
                            .replaceAll("\\[(key|cmd):([^\\]]*)\\]", "$2")
                            .replaceAll("\\[[a-z]+(:[^\\]]*)?\\]", "")
                            .replace("|", " · ")
                            .trim();
                    // Blank lines are skipped in both lists, so plain and norm stay parallel and
                    // share index j.
                    if (p.isEmpty()) continue;
                    plain.add(p);
                    norm.add(normalize(p));
                }
            } catch (Exception ignored) {}
            // Normalize the title as well (matching is on normalized text).
            out.add(new PageIndex(title, normalize(title), plain, norm));
        }
        indexLang = lang;
        return index = out;
    }

    /** Search: returns matches ordered by index. Title matches first,
     *  then body matches (with snippet). Query empty/too short (<2 chars) → empty list. */
    public static List<Hit> run(String query) {
        List<Hit> hits = new ArrayList<>();
        String q = normalize(query == null ? "" : query.trim());
        // The length check runs after normalization, so a lone accented letter like "é" counts as
        // one character and is rejected.
        if (q.length() < 2) return hits;
        List<PageIndex> idx = index();
        List<Hit> titleHits = new ArrayList<>();
        List<Hit> bodyHits = new ArrayList<>();
        for (int i = 0; i < idx.size(); i++) {
            PageIndex pg = idx.get(i);
            String snippet = null;
            for (int j = 0; j < pg.norm().size(); j++) {
                // The snippet is the first matching line, taken from the readable list at the same
                // index.
                if (pg.norm().get(j).contains(q)) { snippet = pg.plain().get(j); break; }
            }
            if (pg.normTitle().contains(q)) {
                titleHits.add(new Hit(i, pg.title(), snippet == null ? "" : snippet));
            } else if (snippet != null) {
                bodyHits.add(new Hit(i, pg.title(), snippet));
            }
        }
        // Title matches come before body matches, and each group stays in page order.
        hits.addAll(titleHits);
        hits.addAll(bodyHits);
        return hits;
    }
}
