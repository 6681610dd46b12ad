// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** A literal text or a translation key, a style and siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    static MutableComponent copyOf(Component c) {
        MutableComponent m = c instanceof MutableComponent mc ? new MutableComponent(mc.text, mc.key)
                : new MutableComponent(c.ownText(), null);
        m.style = c.m_7383_();
        m.siblings.addAll(c.m_6111_());
        return m;
    }

    static void flatten(Component c, Style parent, List<FormattedCharSequence> out) {
        Style s = merge(c.m_7383_(), parent);
        out.add(FormattedCharSequence.m_13714_(c.ownText(), s));
        for (Component sib : c.m_6111_()) flatten(sib, s, out);
    }

    /** The child's style, with what it leaves unset taken from the parent. */
    private static Style merge(Style child, Style parent) {
        if (child.equals(Style.f_131099_)) return parent;
        Style s = child;
        if (s.m_131135_() == null && parent.m_131135_() != null) s = s.m_131148_(parent.m_131135_());
        if (!s.m_131154_() && parent.m_131154_()) s = s.m_131136_(true);
        if (!s.m_131161_() && parent.m_131161_()) s = s.m_131155_(true);
        if (s.m_131182_() == null && parent.m_131182_() != null) s = s.m_131142_(parent.m_131182_());
        if (s.m_131186_() == null && parent.m_131186_() != null) s = s.m_131144_(parent.m_131186_());
        return s;
    }

    /** The translation key, null for a literal text. */
    String key() {
        return key;
    }

    @Override
    public String ownText() {
        return key == null ? text : key;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_6111_() {
        return siblings;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent m_130948_(Style s) {
        // Replaces the style outright, unlike the game, which lays the given style over the
        // current one and keeps what the given style leaves unset.
        return m_6270_(s);
    }

    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        return m_6270_(op.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting f) {
        return m_6270_(style.m_131157_(f));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        return m_6270_(style.m_131152_(formats));
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.text, text) && java.util.Objects.equals(m.key, key)
                && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
