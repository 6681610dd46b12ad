package com.torlavel.client;

import com.torlavel.horde.benediction.BlessingEffects;
import com.torlavel.horde.benediction.BlessingSynergy;
import com.torlavel.horde.benediction.RogueUpgrade;
import com.torlavel.horde.benediction.RogueUpgradeRegistry;
import com.torlavel.i18n.WSLang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Récapitulatif : totaux des modificateurs (bonus d'attributs cumulés, synergies de famille,
 *  effets non-attribut) + liste de toutes les bénédictions possédées (avec cumul). */
@OnlyIn(Dist.CLIENT)
public class BlessingSummaryScreen extends Screen {

    /** Cumul par (Attribut, Opération) afin que deux bénédictions du même stat s'additionnent visuellement. */
    private record Key(Attribute attr, AttributeModifier.Operation op) {}

    /**
     * Maps an upgrade id to its owned count, which scales its modifiers.
     */
    private final Map<String, Integer> owned;
    private final Screen parent;
    /** Lignes pré-calculées dans {@link #compute}. */
    private final List<String> totals = new ArrayList<>();
    private final List<String> list = new ArrayList<>();

    /** Lignes calculées sans afficher l'écran : totaux, puis bénédictions. */
    public static List<List<String>> lines(Map<String, Integer> owned) {
        // A null parent is fine because the screen is never shown; the constructor fills both
        // lists at once.
        BlessingSummaryScreen s = new BlessingSummaryScreen(owned, null);
        return List.of(s.totals, s.list);
    }


    /** Index de la première ligne affichée (molette = défilement, 1 cran = 1 ligne). */
    private int scroll = 0;

    public BlessingSummaryScreen(Map<String, Integer> owned, Screen parent) {
        super(Component.m_237113_(WSLang.t("bless.mine_title")));
        this.owned = owned;
        this.parent = parent;
        compute();
    }

    private void compute() {
        // Insertion order keeps the totals in the order attributes first appear in owned.
        Map<Key, Double> sums = new LinkedHashMap<>();
        for (var e : owned.entrySet()) {
            var u = RogueUpgradeRegistry.get(e.getKey());
            // Unknown ids are skipped in both the list and the totals.
            if (u == null) continue;
            int lvl = e.getValue();
            list.add("\u00A7f" + u.name() + (lvl > 1 ? " \u00A77x" + lvl : ""));
            // An amount of 0.1 at level 3 adds 0.3, summed with any other blessing that has the
            // same attribute and operation.
            for (var m : u.modifiers()) sums.merge(new Key(m.attribute(), m.operation()), m.amount() * lvl, Double::sum);
        }
        for (var e : sums.entrySet())
            totals.add("\u00A7a" + BenedictionSelectionScreen.formatModifier(
                    new RogueUpgrade.AttributeMod(e.getKey().attr(), e.getValue(), e.getKey().op())));
        // Synergies de famille actives (palier > 0).
        for (var e : BlessingSynergy.compute(owned)) {
            if (e.tier() <= 0) continue;
            totals.add("\u00A7d" + WSLang.t("bless.mine_syn", WSLang.t("blessed.family." + e.family()), e.count(), e.tier()));
            totals.add("\u00A7d  " + BenedictionSelectionScreen.formatModifier(
                    new RogueUpgrade.AttributeMod(e.attr(), e.amount(), e.op())));
        }
        // Effets non-attribut : non couverts par les totaux ci-dessus, affichés via leur description textuelle.
        for (var fx : BlessingEffects.aggregate(owned))
            totals.add("\u00A7b" + BlessingEffects.describe(fx));
    }

    @Override
    protected void m_7856_() {
        this.m_142416_(Button.m_253074_(Component.m_237113_(WSLang.t("ui.fermer")), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 28, 80, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // One notch moves one line. The upper clamp happens in render, where the row count is
        // known.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, Component.m_237113_("\u00A7l" + WSLang.t("bless.mine_title")), this.f_96543_ / 2, 14, 0xFFFFFF);
        // Only an empty map shows this message. Ids missing from the registry still lead to empty
        // columns.
        if (owned.isEmpty()) {
            g.m_280653_(this.f_96547_, Component.m_237113_("\u00A77" + WSLang.t("bless.mine_none")), this.f_96543_ / 2, this.f_96544_ / 2, 0xAAAAAA);
            super.m_88315_(g, mx, my, pt);
            return;
        }
        int colW = Math.min(220, (this.f_96543_ - 40) / 2);
        int lx = this.f_96543_ / 2 - colW - 10, rx = this.f_96543_ / 2 + 10;
        g.m_280488_(this.f_96547_, "\u00A76" + WSLang.t("bless.mine_total"), lx, 34, 0xFFFFFF);
        g.m_280488_(this.f_96547_, "\u00A76" + WSLang.t("bless.mine_list"), rx, 34, 0xFFFFFF);
        // Les deux colonnes défilent ensemble tant que la plus longue a encore des lignes à montrer
        // (la plus courte reste simplement vide passé sa fin).
        int rowH = 9 + 2; // hauteur de ligne de la police + 2 px
        // Leaves room for the headers at y 34 and for the close button at the bottom.
        int avail = this.f_96544_ - 34 - 44;
        int rows = avail / rowH;
        // The longer column sets the limit, so 30 lines with 20 rows allow a scroll of up to 10.
        scroll = Math.min(scroll, Math.max(0, Math.max(totals.size(), list.size()) - rows));
        for (int row = 0; row < rows; row++) {
            int y = 48 + row * rowH;
            if (scroll + row < totals.size())
                g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(totals.get(scroll + row), colW), lx, y, 0xFFFFFF);
            if (scroll + row < list.size())
                g.m_280488_(this.f_96547_, this.f_96547_.m_92834_(list.get(scroll + row), colW), rx, y, 0xFFFFFF);
        }
        super.m_88315_(g, mx, my, pt);
    }
}
