// Stand-in for Brigadier's input reader (not a class the mod names): a cursor over a typed command line.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.IntPredicate;

public class CommandReader {
    private final String input;
    private int cursor;

    public CommandReader(String input, int cursor) {
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** Reads the characters from the cursor on while they are allowed. */
    public String readWhile(IntPredicate allowed) {
        int start = cursor;
        while (cursor < input.length() && allowed.test(input.charAt(cursor))) {
            cursor++;
        }
        return input.substring(start, cursor);
    }

    /** A quoted string ("..." or '...', backslash escapes) or a single unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (cursor >= input.length() || input.charAt(cursor) != '"' && input.charAt(cursor) != '\'') {
            return readWhile(c -> c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                    || c == '_' || c == '-' || c == '.' || c == '+');
        }
        char quote = input.charAt(cursor++);
        StringBuilder out = new StringBuilder();
        while (cursor < input.length()) {
            char c = input.charAt(cursor++);
            if (c == '\\' && cursor < input.length()) {
                char escaped = input.charAt(cursor);
                if (escaped != '\\' && escaped != quote) {
                    throw error("Invalid escape sequence '" + escaped + "' in quoted string");
                }
                out.append(escaped);
                cursor++;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    /** A parse error at the cursor. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(describe(message, input, cursor));
    }

    /** The error text the player sees: the message, then the line up to where it went wrong. */
    public static String describe(String message, String input, int cursor) {
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - 10);
        return message + " at position " + at + ": " + (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }
}
