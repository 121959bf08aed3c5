package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer for the stand-in server, so that it runs on the plain JDK.
 * Objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. The reader also takes
 * unquoted keys, because the client sends one (textTags) in the next-episode request.
 */
final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Parses a whole document. Throws IllegalArgumentException on anything else. */
    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.skipSpace();
        if (json.pos != text.length()) {
            throw json.error();
        }
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (i > 0) out.append(',');
                write(out, ((List<?>) value).get(i));
            }
            out.append(']');
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            out.append(((Double) value).longValue());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value == null) {
            out.append("null");
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) throw error();
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (next('}')) return map;
            do {
                skipSpace();
                String key = text.charAt(pos) == '"' ? string() : word();
                if (!next(':')) throw error();
                map.put(key, value());
            } while (next(','));
            if (!next('}')) throw error();
            return map;
        } else if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            if (next(']')) return list;
            do {
                list.add(value());
            } while (next(','));
            if (!next(']')) throw error();
            return list;
        } else if (c == '"') {
            return string();
        }
        String word = word();
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try {
                    // Number words go to Long.valueOf or Double.valueOf. A whole number beyond the
                    // long range is therefore an error here, and Double's own forms such as NaN,
                    // Infinity or 1d are read as numbers, whereas the JSON grammar puts no bound
                    // on number size and has none of those forms.
                    return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
                } catch (NumberFormatException e) {
                    throw error();
                }
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (pos < text.length() && text.charAt(pos) != '"') {
            char c = text.charAt(pos++);
            if (c == '\\') {
                char e = text.charAt(pos++);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                } else {
                    // An unknown escape such as \q gives the bare character here, whereas JSON
                    // allows only these five escapes plus quote, backslash, slash and u.
                    out.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
                }
            } else {
                out.append(c);
            }
        }
        if (pos >= text.length()) throw error();
        pos++;
        return out.toString();
    }

    /** A bare token: number, literal or unquoted key. */
    private String word() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "+-._".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        if (start == pos) throw error();
        return text.substring(start, pos);
    }

    private boolean next(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Bad JSON at " + pos);
    }
}
