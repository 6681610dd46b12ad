// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: keeps its text (at most maxLength chars, passing the filter); typing appends at the end. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private boolean editable = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Sets the text if the filter accepts it (cut to the max length), then tells the responder. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            if (responder != null) responder.accept(value);
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** Whether typing changes the text. */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** The grey text shown while the box is empty. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** Typed characters go to the end of the text while the box is focused and editable. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !f_93623_ || !editable || c < ' ' || c == 127 || c == '\u00a7') return false;
        String next = value + c;
        if (next.length() <= maxLength) m_94144_(next);
        return true;
    }

    /** Backspace removes the last character while the box is focused and editable. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_ || !editable) return false;
        if (keyCode == 259 && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93692_(true);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null) g.m_280614_(font, hint, m_252754_() + 4, y, 0x707070, true);
        else g.m_280488_(font, value, m_252754_() + 4, y, editable ? 0xE0E0E0 : 0x707070);
    }
}
