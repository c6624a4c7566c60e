// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads SNBT: {key:value,...} compounds, [a,b] lists, [B;..] and [I;..] arrays, quoted strings
 * ("..." or '...', backslash escapes), numbers with the suffixes b, s, L, f, d (none: int, or
 * double with a dot), true/false as bytes, and other bare words as strings.
 */
public class TagParser {
    private static final Pattern DOUBLE_DOT = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag m_129359_(String p0) throws CommandSyntaxException {
        TagParser parser = new TagParser(p0);
        parser.skipSpace();
        if (!parser.peek('{')) {
            throw parser.error("Expected '{'");
        }
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.cursor < parser.text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String message) {
        int from = Math.max(0, cursor - 10);
        return new CommandSyntaxException(message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + text.substring(from, Math.min(cursor, text.length())) + "<--[HERE]");
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private boolean peek(char c) {
        return cursor < text.length() && text.charAt(cursor) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (!peek(c)) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpace();
        if (cursor >= text.length()) {
            throw error("Expected value");
        }
        char c = text.charAt(cursor);
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.m_129297_(readQuoted());
        }
        String word = readUnquoted();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return typed(word);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        while (!peek('}')) {
            skipSpace();
            String key = peek('"') || peek('\'') ? readQuoted() : readUnquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.m_128365_(key, readValue());
            if (!nextElement()) {
                break;
            }
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';') {
            return readArray(text.charAt(cursor));
        }
        ListTag list = new ListTag();
        skipSpace();
        while (!peek(']')) {
            Tag element = readValue();
            if (!list.isEmpty() && ValueTag.typeOf(list.get(0)) != ValueTag.typeOf(element)) {
                throw error("Can't insert a tag of another type into a list");
            }
            list.add(element);
            if (!nextElement()) {
                break;
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray(char kind) throws CommandSyntaxException {
        int wanted = kind == 'B' ? ValueTag.BYTE : kind == 'I' ? ValueTag.INT : -1;
        if (wanted < 0) {
            throw error("Invalid array type '" + kind + "'");
        }
        cursor += 2;
        List<Number> values = new ArrayList<>();
        skipSpace();
        while (!peek(']')) {
            Tag element = readValue();
            if (!(element instanceof ValueTag value) || value.type != wanted) {
                throw error("Can't insert " + element + " into a " + kind + " array");
            }
            values.add(value.number());
            if (!nextElement()) {
                break;
            }
        }
        expect(']');
        if (wanted == ValueTag.BYTE) {
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            return new ValueTag(ValueTag.BYTE_ARRAY, bytes);
        }
        return new ValueTag(ValueTag.INT_ARRAY, values.stream().mapToInt(Number::intValue).toArray());
    }

    /** After an element: consumes a comma and says whether another element follows. */
    private boolean nextElement() {
        skipSpace();
        if (peek(',')) {
            cursor++;
            skipSpace();
            return true;
        }
        return false;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            if (c == '\\') {
                if (cursor >= text.length()) {
                    break;
                }
                char escaped = text.charAt(cursor++);
                // Backslash and both quote characters may be escaped in either kind of string
                // here; Brigadier's reader, which Minecraft's parser uses, accepts only a
                // backslash or the string's own quote, so an escaped single quote inside a
                // double-quoted string fails there but reads here.
                if (escaped != '\\' && escaped != '"' && escaped != '\'') {
                    cursor--;
                    throw error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = cursor;
        while (cursor < text.length() && isWordChar(text.charAt(cursor))) {
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** A bare word as a number or boolean when it reads as one, else as a string. */
    private static Tag typed(String word) {
        try {
            if (FLOAT.matcher(word).matches()) {
                return new ValueTag(ValueTag.FLOAT, Float.parseFloat(word.substring(0, word.length() - 1)));
            }
            if (BYTE.matcher(word).matches()) {
                return new ValueTag(ValueTag.BYTE, Byte.parseByte(word.substring(0, word.length() - 1)));
            }
            if (LONG.matcher(word).matches()) {
                return new ValueTag(ValueTag.LONG, Long.parseLong(word.substring(0, word.length() - 1)));
            }
            if (SHORT.matcher(word).matches()) {
                return new ValueTag(ValueTag.SHORT, Short.parseShort(word.substring(0, word.length() - 1)));
            }
            if (INT.matcher(word).matches()) {
                return new ValueTag(ValueTag.INT, Integer.parseInt(word));
            }
            if (DOUBLE.matcher(word).matches()) {
                return new ValueTag(ValueTag.DOUBLE, Double.parseDouble(word.substring(0, word.length() - 1)));
            }
            if (DOUBLE_DOT.matcher(word).matches()) {
                return new ValueTag(ValueTag.DOUBLE, Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(word);
        }
        if (word.equalsIgnoreCase("true")) {
            return new ValueTag(ValueTag.BYTE, (byte) 1);
        }
        if (word.equalsIgnoreCase("false")) {
            return new ValueTag(ValueTag.BYTE, (byte) 0);
        }
        return StringTag.m_129297_(word);
    }
}
