// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads tags written as text: {key: value, list: [1, 2], n: 3b, s: "text"}. */
public final class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[dD]?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fF]", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bB]");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[lL]");
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[sS]");
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        CompoundTag tag = p.compound();
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw CommandSyntaxException.error("Unexpected trailing data", p.reader);
        return tag;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Expected key", reader);
            }
            expect(':');
            tag.m_128365_(key, value());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.error("Expected value", reader);
        char c = reader.peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(reader.readQuotedString());
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        if (s.isEmpty()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error("Expected value", reader);
        }
        return typed(s);
    }

    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            // A short becomes an int tag here, unlike the game, which makes a short tag, so an int
            // array here also accepts values like 1s.
            if (SHORT.matcher(s).matches()) return IntTag.m_128679_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            // A suffix-free number without a point, such as 1e5, becomes a double here, while the
            // game reads it as text because its suffix-free double needs a point.
            if (DOUBLE.matcher(s).matches()) {
                char last = s.charAt(s.length() - 1);
                return DoubleTag.m_128500_(Double.parseDouble(last == 'd' || last == 'D' ? s.substring(0, s.length() - 1) : s));
            }
        } catch (NumberFormatException ignored) {
            // Out of range: read as text, as the game does.
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.m_128266_((byte) 1);
        if (s.equalsIgnoreCase("false")) return ByteTag.m_128266_((byte) 0);
        return StringTag.m_129297_(s);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Only the I; prefix is read as an array; the game also reads byte (B;) and long (L;)
        // arrays, which throw here at the semicolon.
        if (reader.canRead(2) && reader.peek(1) == ';' && reader.peek() == 'I') {
            reader.skip();
            reader.skip();
            List<Integer> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                Tag t = value();
                if (!(t instanceof IntTag i)) throw CommandSyntaxException.error("Can't insert into int array", reader);
                values.add(i.m_7047_());
                if (!separator()) break;
            }
            expect(']');
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            Tag t = value();
            if (!list.isEmpty() && list.get(0).m_7060_() != t.m_7060_()) {
                throw CommandSyntaxException.error("Can't insert a different tag type into a list", reader);
            }
            list.add(t);
            if (!separator()) break;
        }
        expect(']');
        return list;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.error("Expected '" + c + "'", reader);
        reader.skip();
    }
}
